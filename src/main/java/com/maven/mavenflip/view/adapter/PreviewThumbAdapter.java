/*
 * Feeds a list or gallery widget with one thumbnail view per preview picture URL, and reuses
 * recycled views. The item at each position is its URL string, and the position also serves as its
 * id. Each image loads asynchronously through Picasso into the view's thumbnail.
 */
package com.maven.mavenflip.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.maven.mavenflip.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The strip of an issue's preview pictures (urls) on the detail screen.
 */
public class PreviewThumbAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<String> pics;

    public PreviewThumbAdapter(Context ctx, ArrayList<String> pics) {
        this.ctx = ctx;
        this.pics = pics;
    }

    @Override
    public int getCount() {
        return pics.size();
    }

    @Override
    public Object getItem(int position) {
        return pics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(ctx).inflate(R.layout.view_thumb, parent, false);
        }
        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        // The URL is trimmed first, so an entry of only spaces counts as empty.
        String url = pics.get(position).trim();
        if (!url.isEmpty()) {
            // Scales the image to fit within 300 by 300 pixels and keeps its aspect ratio.
            Picasso.get().load(url).resize(300, 300).centerInside().into(thumbnail);
        } else {
            // Cancelling the pending load and clearing the drawable keeps a recycled view from
            // later showing the picture of the position it held before.
            Picasso.get().cancelRequest(thumbnail);
            thumbnail.setImageDrawable(null);
        }
        // The layout's page-number label is hidden on every preview thumbnail.
        view.findViewById(R.id.pageNumberTextView).setVisibility(View.GONE);
        return view;
    }
}
