/*
 * Pages a gallery's pictures in a ViewPager, one full-size PhotoView per picture, loaded by
 * Picasso from the issue's local files under the cd and ed folders. Each page view is both the
 * view added to the container and the key object the pager holds, so instantiateItem, destroyItem
 * and isViewFromObject match pages by identity. getPicIdPosition turns a picture id into the page
 * to open.
 */
package com.maven.mavenflip.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.view.activity.GalleryActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The pictures of a gallery, one zoomable picture per page, read from filesDir/cd/ed/p/<dbId>. A
 * tap shows or hides the gallery's thumbnail strip.
 */
public class GalleryAdapter extends PagerAdapter {

    private Context ctx;
    private ArrayList<Pic> pics;
    private String cd;
    private String ed;

    public GalleryAdapter(Context ctx, ArrayList<Pic> pics, String cd, String ed) {
        this.ctx = ctx;
        this.pics = pics;
        this.cd = cd;
        this.ed = ed;
    }

    /** The position of the picture with this id, -1 when the gallery has none. */
    public int getPicIdPosition(int picId) {
        // Scans in list order, so with duplicate ids the first match wins, e.g. ids [7, 9, 7] and
        // picId 7 give 0.
        for (int i = 0; i < pics.size(); i++) {
            if (pics.get(i).getDbId() == picId) return i;
        }
        return -1;
    }

    @Override
    public int getCount() {
        return pics.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(ctx);
        // The file is named after the picture's database id, with no extension.
        File file = new File(ctx.getFilesDir() + "/" + cd + "/" + ed + "/p/" + pics.get(position).getDbId());
        Picasso.get().load(file).into(photoView);
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                // Taps reach the thumbnail strip only when the adapter was built with a
                // GalleryActivity; in any other context they do nothing.
                if (ctx instanceof GalleryActivity) ((GalleryActivity) ctx).hideorshow();
            }
        });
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
