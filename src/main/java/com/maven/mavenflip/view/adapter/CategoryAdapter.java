/*
 * Binds each Category to a recycled view_category row, with its title as text and an image URL,
 * chosen by the overridable image method, loaded by Glide with a centre crop. Subclasses change
 * only which image is shown. The list passed in is held, not copied, so a caller that changes it
 * must call notifyDataSetChanged.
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
import com.maven.mavenflip.model.Category;

import java.util.ArrayList;

/**
 * Thumbnail and title of each category, for the newsstand's category strip; the item is the
 * Category, whose categoryId opens that category.
 */
public class CategoryAdapter extends BaseAdapter {
    protected Context context;
    protected ArrayList<Category> categories;

    public CategoryAdapter(Context context, ArrayList<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; every bind sets both title and image, so no earlier
        // category's content remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_category, parent, false);
        }
        Category category = categories.get(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(category.getTitle());
        Glide.with(context).load(image(category)).centerCrop().into((ImageView) convertView.findViewById(R.id.thumbnail));
        return convertView;
    }

    /** The strip shows the small picture. */
    protected String image(Category category) {
        return category.getThumb();
    }
}
