/*
 * Feeds a gallery's thumbnail strip from the same local picture files the gallery pager reads,
 * dimming every cell except the one at the pager's current item. The pager is only read, never
 * moved, so the mark follows the pager only when the strip redraws its cells.
 */
package com.maven.mavenflip.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Pic;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * The thumbnail strip under a gallery; the picture shown in the pager is marked.
 */
public class GalleryThumbAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<Pic> pics;
    private ViewPager pager;
    private String cd;
    private String ed;

    public GalleryThumbAdapter(Context ctx, ArrayList<Pic> pics, ViewPager pager, String cd, String ed) {
        this.ctx = ctx;
        this.pics = pics;
        this.pager = pager;
        this.cd = cd;
        this.ed = ed;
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
        // The picture's database id also serves as the row id.
        return pics.get(position).getDbId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(ctx).inflate(R.layout.view_thumb, parent, false);
        }
        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        File file = new File(ctx.getFilesDir() + "/" + cd + "/" + ed + "/p/" + pics.get(position).getDbId());
        // centerInside keeps the aspect ratio within 300x300, e.g. a 1200x800 picture becomes
        // 300x200.
        Picasso.get().load(file).resize(300, 300).centerInside().into(thumbnail);
        // The alpha is fixed when the cell is bound, so a recycled cell gets it set again on every
        // call.
        thumbnail.setAlpha(pager.getCurrentItem() == position ? 1f : 0.6f);
        // The page number view of view_thumb is hidden because a gallery picture cell shows no
        // number.
        view.findViewById(R.id.pageNumberTextView).setVisibility(View.GONE);
        return view;
    }
}
