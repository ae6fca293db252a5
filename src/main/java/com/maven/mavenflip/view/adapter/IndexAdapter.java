/*
 * Fills a two-line list of an issue's sections, with the section title on top and its page number
 * underneath, using the platform's simple_list_item_2 row.
 */
package com.maven.mavenflip.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Index;

import java.util.ArrayList;

/**
 * The sections of an issue; an item's id is the page id where its section starts.
 */
public class IndexAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<Index> indexes;

    public IndexAdapter(Context ctx, ArrayList<Index> indexes) {
        this.ctx = ctx;
        this.indexes = indexes;
    }

    @Override
    public int getCount() {
        return indexes.size();
    }

    @Override
    public Object getItem(int position) {
        return indexes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return indexes.get(position).getPageId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // text2 shows the page string, a space and the section's page number, e.g. "<page> 12".
        Index index = indexes.get(position);
        View view = convertView;
        // A recycled row is reused as it is, because both of its lines are set again for every
        // position.
        if (view == null) {
            view = LayoutInflater.from(ctx).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(index.getTitle());
        ((TextView) view.findViewById(android.R.id.text2)).setText(ctx.getResources().getText(R.string.page) + " " + index.getNumberPage());
        return view;
    }
}
