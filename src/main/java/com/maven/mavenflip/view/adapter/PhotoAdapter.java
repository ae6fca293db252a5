/*
 * Shows a list of picture urls in a ViewPager, one full-size zoomable PhotoView per url loaded by
 * Picasso; each view is also the key object the pager tracks.
 */
package com.maven.mavenflip.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * An issue's preview pictures (urls), one zoomable picture per page.
 */
public class PhotoAdapter extends PagerAdapter {

    private Context ctx;
    private ArrayList<String> pics;

    public PhotoAdapter(Context ctx, ArrayList<String> pics) {
        this.ctx = ctx;
        this.pics = pics;
    }

    @Override
    public int getCount() {
        return pics.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(ctx);
        String url = pics.get(position);
        // A null or blank url leaves an empty page, so the page count still matches the list; urls
        // are trimmed first so surrounding spaces never reach Picasso.
        if (url != null && !url.trim().isEmpty()) {
            Picasso.get().load(url.trim()).into(photoView);
        }
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
