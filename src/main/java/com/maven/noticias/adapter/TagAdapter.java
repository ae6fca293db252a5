/*
 * Feeds a RecyclerView with rounded tag chips built from DrawerItem entries, each colored from the
 * item's own color strings and given larger padding when its id matches the stored selected id.
 * The constructor copies the initial list as given, while addAll appends only items that pass a
 * type and environment filter and then rebinds every row. Callers change the selection with
 * setItemSelectedId and must then call notifyDataSetChanged themselves so onBindViewHolder
 * reapplies the padding.
 */
package com.maven.noticias.adapter;

import android.content.Context;
import android.graphics.Color;
import androidx.core.content.ContextCompat;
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

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagsHolder> {

    private final LayoutInflater inflater;
    private final Context context;
    private final int normalPadding;
    private final int largePadding;
    /**
     * Compared against DrawerItem ids, not list positions, in onBindViewHolder; its default of 0
     * matches any item whose id is 0.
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
     * Any negative position falls back to the first item; a position at or past the size throws
     * from the list.
     */
    public DrawerItem getItem(int position) {

        if (position >= 0) {
            return drawerItems.get(position);
        } else {
            return drawerItems.get(0);
        }
    }

    /**
     * Linear scan returning the first item with that id, or null when none matches.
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

    public TagAdapter(Context context, List<DrawerItem> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        drawerItems = new ArrayList<>();
        drawerItems.addAll(data);

        // Converts 12 and 20 density-independent units to pixels, rounding up; at density 1.5 that
        // gives 18 and 30 pixels, at 2.75 it gives 33 and 55.
        float density = context.getResources().getDisplayMetrics().density;
        normalPadding = (int) Math.ceil(12 * density);
        largePadding = (int) Math.ceil(20 * density);
    }

    public void addAll(List<DrawerItem> data) {
        for (int i = 0; i < data.size(); i++) {
            DrawerItem drawerItem = data.get(i);
            // Keeps an item only if its type is not "A" and its environment is "T", "M" or "A";
            // other items are dropped without notice.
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
                inflate(R.layout.it_tags_rounded, parent, false);
        return new TagsHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TagsHolder holder, int position) {
        DrawerItem current = drawerItems.get(position);
        holder.tagName.setText(current.getName());

        // An absent or empty background color uses the neutral resource colors for both frame and
        // label.
        if (current.getBgcolor() == null || current.getBgcolor().equals("")) {
            holder.bg.setBackgroundColor(ContextCompat.getColor(context, R.color.tag_color_neutral));
            holder.tagName.setTextColor(ContextCompat.getColor(context, R.color.tag_text));
        } else {
            // Both strings must parse; if either fails, for instance a null or malformed text
            // color, the catch resets frame and label to neutral, overwriting a background that
            // was already applied.
            try {
                holder.bg.setBackgroundColor(Color.parseColor(current.getBgcolor()));
                holder.tagName.setTextColor(Color.parseColor(current.getColor()));
            } catch (Exception e) {
                e.printStackTrace();
                holder.bg.setBackgroundColor(ContextCompat.getColor(context, R.color.tag_color_neutral));
                holder.tagName.setTextColor(ContextCompat.getColor(context, R.color.tag_text));
            }
        }
        // Selection shows only through padding, large for the item whose id equals itemSelectedId
        // and normal for the rest, so a recycled view always gets one of the two reset.
        if (drawerItems.get(position).getId() == itemSelectedId) {
            holder.bg.setPadding(largePadding, largePadding, largePadding, largePadding);
        } else {
            holder.bg.setPadding(normalPadding, normalPadding, normalPadding, normalPadding);
        }
    }

    @Override
    public int getItemCount() {
        return drawerItems.size();
    }

    public class TagsHolder extends RecyclerView.ViewHolder {

        ScalableTextView tagName;
        FrameLayout bg;

        public TagsHolder(View itemView) {
            super(itemView);
            tagName = (ScalableTextView) itemView.findViewById(R.id.tag_name);
            bg = (FrameLayout) itemView.findViewById(R.id.tag_frame);
            MavenFlipApp.addTV(tagName);
        }


    }
}
