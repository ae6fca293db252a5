/*
 * Lists saved post-its using the view_media_pic row, where each row is an Issue carrying one page
 * and that page's post-it. A row shows the edition number, the note's text, the page number and
 * the page's local thumbnail, and a tap passes the issue id and page id to the hosting activity's
 * openIssue.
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
 * The post-its the reader left on pages (Repository.getAllPostIts: one issue with one page and its
 * post-it per row). A tap opens the issue at that page.
 */
public class PostItAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<Issue> postits;

    public PostItAdapter(Context ctx, ArrayList<Issue> postits) {
        this.ctx = ctx;
        this.postits = postits;
    }

    @Override
    public int getCount() {
        return postits.size();
    }

    @Override
    public Object getItem(int position) {
        return postits.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the issue's database id, so rows of the same issue report the same id.
        return postits.get(position).getDbId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Issue issue = postits.get(position);
        // Each row holds one page with one post-it, so index 0 of each list is the note to show.
        final Page page = issue.getPages().get(0);

        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(ctx).inflate(R.layout.view_media_pic, parent, false);
        }
        ((TextView) view.findViewById(R.id.titleGallery)).setText("Ed. " + issue.getNumero());
        ((TextView) view.findViewById(R.id.title)).setText(page.getPostIt().get(0).getText());
        ((TextView) view.findViewById(R.id.page)).setText(ctx.getResources().getText(R.string.page) + " " + page.getPageNumber());

        // The thumbnail is the page's THUMB file in the issue's local folder, not a network image.
        File thumb = new File(ctx.getFilesDir() + "/" + issue.getCd() + "/" + issue.getEd() + "/" + page.getPageId() + "THUMB");
        Picasso.get().load(thumb).into((ImageView) view.findViewById(R.id.thumbnail));

        // The context must be a MavenFlipBaseActivity, because the click casts it to open the
        // issue at the note's page.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MavenFlipBaseActivity) ctx).openIssue(issue.getDbId(), page.getPageId());
            }
        });
        return view;
    }
}
