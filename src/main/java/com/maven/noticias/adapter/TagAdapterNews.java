/*
 * Feeds a RecyclerView with newspaper-style tag labels from DrawerItem entries, marking the one
 * whose id equals the stored selected id through the frame's selected state and a darker label
 * color. The list handling matches the rounded tag adapter: the constructor copies the initial
 * items as given, addAll appends only items passing a type and environment filter and rebinds
 * everything, and a selection change needs an explicit notifyDataSetChanged from the caller.
 * Background and text colors carried by the items are not applied by this adapter.
 */
package com.maven.noticias.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import br.com.csergipe.R;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.noticias.model.DrawerItem;
import com.maven.noticias.util.ScalableTextView;

import java.util.ArrayList;
import java.util.List;

public class TagAdapterNews extends RecyclerView.Adapter<TagAdapterNews.TagsHolder> {

    private final LayoutInflater inflater;
    private final Context context;
    private final int normalPadding;
    private final int largePadding;
    /**
     * Holds a DrawerItem id, not a position; with its default of 0 an item whose id is 0 shows as
     * selected.
     */
    private int itemSelectedId;

    private final List<DrawerItem> drawerItems;

    public int getItemSelectedId() {
        return itemSelectedId;
    }

    public void setItemSelectedId(int position) {
        this.itemSelectedId = position;
    }

    /**
     * Negative positions resolve to the first item; positions beyond the list throw.
     */
    public DrawerItem getItem(int position) {

        if (position >= 0) {
            return drawerItems.get(position);
        } else {
            return drawerItems.get(0);
        }
    }

    /**
     * Returns the first item carrying that id, or null if none does.
     */
    public DrawerItem getItemById(int id) {
        for (int i = 0; i < drawerItems.size(); i++) {
            DrawerItem drawerItem = drawerItems.get(i);
            if (drawerItem.getId() == id) {
                return drawerItem;
            }
        }
        return null;
    }

    public TagAdapterNews(Context context, List<DrawerItem> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        drawerItems = new ArrayList<>();
        drawerItems.addAll(data);

        float density = context.getResources().getDisplayMetrics().density;
        normalPadding = (int) Math.ceil(12 * density);
        largePadding = (int) Math.ceil(20 * density);
    }

    public void addAll(List<DrawerItem> data) {
        for (int i = 0; i < data.size(); i++) {
            DrawerItem drawerItem = data.get(i);
            // Items of type "A" are excluded, and of the rest only environments "T", "M" and "A"
            // are kept.
            if (!drawerItem.getType().equals("A")) {
                if (drawerItem.getEnvironment().equals("T") || drawerItem.getEnvironment().equals("M") || drawerItem.getEnvironment().equals("A")) {
                    drawerItems.add(drawerItem);
                }
            }

        }
        notifyDataSetChanged();
    }

    @Override
    public TagsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.it_tags_newspaper, parent, false);
        return new TagsHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TagsHolder holder, int position) {
        DrawerItem current = drawerItems.get(position);
        holder.tagName.setText(current.getName());

        if (current.getBgcolor() != null) {
            current.getBgcolor().equals("");
        }
        // Both branches set the selected flag and the text color, so a recycled view never keeps
        // the previous row's look.
        if (drawerItems.get(position).getId() == itemSelectedId) {
            holder.bg.setSelected(true);
            holder.tagName.setTextColor(context.getResources().getColor(R.color.black_shadow));
        } else {
            holder.bg.setSelected(false);
            holder.tagName.setTextColor(context.getResources().getColor(R.color.tag_color_neutral));
        }
    }

    @Override
    public int getItemCount() {
        return drawerItems.size();
    }

    public class TagsHolder extends RecyclerView.ViewHolder {

        ScalableTextView tagName;
        FrameLayout bg;

        /**
         * The row layout must contain a tag_name ScalableTextView and a tag_frame FrameLayout, or
         * these casts fail.
         */
        public TagsHolder(View itemView) {
            super(itemView);
            tagName = (ScalableTextView) itemView.findViewById(R.id.tag_name);
            bg = (FrameLayout) itemView.findViewById(R.id.tag_frame);
            MavenFlipApp.addTV(tagName);
        }


    }
}
