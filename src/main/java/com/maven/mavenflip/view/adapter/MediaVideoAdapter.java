/*
 * Builds one row per video of an edition from the view_media_pic layout. Each row shows the
 * video's label, an empty title, the page number, and an icon read from local storage, with a play
 * button as fallback. Rows are recycled, so every view in them is set on each call.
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
import com.maven.mavenflip.model.Video;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the videos of one edition; a video's icon was downloaded to filesDir/cd/ed/iconv/.
 */
public class MediaVideoAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<Video> videos;
    private String cd;
    private String ed;

    public MediaVideoAdapter(Context ctx, ArrayList<Video> videos, String cd, String ed) {
        this.ctx = ctx;
        this.videos = videos;
        this.cd = cd;
        this.ed = ed;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Video video = videos.get(position);

        // A recycled row is reused; its title is set to empty below so no text from an earlier use
        // remains.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(this.ctx).inflate(R.layout.view_media_pic, parent, false);
        }

        ((TextView) view.findViewById(R.id.titleGallery)).setText(video.getLabel());
        ((TextView) view.findViewById(R.id.title)).setText("");
        ((TextView) view.findViewById(R.id.page)).setText(this.ctx.getResources().getText(R.string.page) + " " + video.getNrPage());

        ImageView img = (ImageView) view.findViewById(R.id.thumbnail);
        String icon = video.getIcon();
        // A null or empty icon has no file, so the drawable play button is shown instead.
        if (icon != null && !icon.isEmpty()) {
            // The icon file is named by the icon string's hashCode, which can be negative and then
            // begins with a minus sign.
            Picasso.get().load(new File(this.ctx.getFilesDir() + "/" + this.cd + "/" + this.ed + "/iconv/" + icon.hashCode())).into(img);
        } else {
            img.setImageResource(R.drawable.bt_play);
        }
        return view;
    }
}
