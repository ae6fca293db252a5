/*
 * Binds each Issue of the list to a view_fav_page row, using only the issue's first page. The
 * thumbnail is loaded by Picasso from local storage, and the caption joins the edition number and
 * page number. A tap on the thumbnail calls openIssue on the hosting MavenFlipBaseActivity with
 * the issue's database id and that page's id, so the context must be that activity.
 */
package com.maven.mavenflip.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * The favourite pages strip of My downloads. Each item is an issue carrying its one favourite
 * page (Repository.getAllFavPage); the row shows the page's downloaded thumbnail
 * (filesDir/cd/ed/<pageId>THUMB) and edition/page numbers, and a tap on it opens the issue at that page.
 */
public class FavPagesAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Issue> issues;

    public FavPagesAdapter(Context context, ArrayList<Issue> issues) {
        this.context = context;
        this.issues = issues;
    }

    @Override
    public int getCount() {
        return issues.size();
    }

    @Override
    public Object getItem(int position) {
        return issues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_fav_page, parent, false);
        }
        final Issue issue = issues.get(position);
        // Each issue must carry at least one page; only the first is shown.
        final Page page = issue.getPages().get(0);

        ImageView thumbnail = convertView.findViewById(R.id.thumbnail);
        // Same folder layout as the downloads: files dir, then cd, then ed, then the page id with
        // a THUMB suffix.
        File file = new File(context.getFilesDir() + "/" + issue.getCd() + "/" + issue.getEd() + "/" + page.getPageId() + "THUMB");
        if (file.exists()) {
            // Decodes the thumbnail scaled to fit within 300 x 300 with its aspect ratio kept,
            // which keeps list memory low.
            Picasso.get().load(file).resize(300, 300).centerInside().into(thumbnail);
        } else {
            // With no file, a load still pending for this recycled row is cancelled and the image
            // cleared, so an earlier row's thumbnail cannot show up here late.
            Picasso.get().cancelRequest(thumbnail);
            thumbnail.setImageDrawable(null);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(issue.getTitulo());
        ((TextView) convertView.findViewById(R.id.ed_data)).setText("Ed. " + issue.getNumero() + " | "
                + context.getString(R.string.page) + " " + page.getPageNumber());

        // A new listener on each bind captures this row's issue and page, replacing the one a
        // recycled row held.
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MavenFlipBaseActivity) context).openIssue(issue.getDbId(), page.getPageId());
            }
        });
        return convertView;
    }
}
