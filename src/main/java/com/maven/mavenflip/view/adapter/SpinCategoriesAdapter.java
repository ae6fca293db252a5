package com.maven.mavenflip.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.maven.mavenflip.model.Category;

import java.util.ArrayList;

/**
 * The newsstand's category spinner: each entry shows the category's title (the first and last
 * entries are the "categories" and "see more" items of getCategoryArray).
 */
public class SpinCategoriesAdapter extends ArrayAdapter<Category> {

    public SpinCategoriesAdapter(Context context, int resource, ArrayList<Category> categories) {
        super(context, resource, categories);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getTitle());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).getTitle());
        return view;
    }
}
