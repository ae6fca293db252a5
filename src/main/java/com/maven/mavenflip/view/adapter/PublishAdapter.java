/*
 * Binds each publication's title and cover into a recycled view for grid or strip widgets. The
 * Publish object itself is the item, and its position is its id. updatePublishs swaps in a new
 * list and redraws, and it is the only way to change what is shown after construction.
 */
package com.maven.mavenflip.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Publish;

import java.util.ArrayList;

/**
 * Cover and title of each publication, for the publication grids and the newsstand strip; the
 * item is the Publish, whose cd opens its issue list.
 */
public class PublishAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Publish> publishs;

    public PublishAdapter(Context context, ArrayList<Publish> publishs) {
        this.context = context;
        this.publishs = publishs;
    }

    @Override
    public int getCount() {
        return publishs.size();
    }

    @Override
    public Object getItem(int position) {
        return publishs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_publish, parent, false);
        }
        // Title and cover are set on every bind, so a recycled view never keeps the previous
        // publication's text.
        Publish publish = publishs.get(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(publish.getTitulo());
        // Glide loads the cover asynchronously, scaled to fit inside the thumbnail, tied to the
        // adapter's context.
        Glide.with(context).load(publish.getCapa()).fitCenter().into((ImageView) convertView.findViewById(R.id.thumbnail));
        return convertView;
    }

    /**
     * Replaces the list reference rather than copying into it, then notifies the widget so it
     * requeries getCount and getView.
     */
    public void updatePublishs(ArrayList<Publish> publishs) {
        this.publishs = publishs;
        notifyDataSetChanged();
    }
}
