package com.maven.mavenflip.view.adapter;

import android.content.Context;

import com.maven.mavenflip.model.Category;

import java.util.ArrayList;

/**
 * The categories screen's grid: the rows of CategoryAdapter with each category's full image.
 */
public class CategoryListAdapter extends CategoryAdapter {

    public CategoryListAdapter(Context context, ArrayList<Category> categories) {
        super(context, categories);
    }

    @Override
    protected String image(Category category) {
        return category.getImage();
    }
}
