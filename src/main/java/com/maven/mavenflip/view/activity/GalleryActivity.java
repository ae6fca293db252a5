/*
 * Full-screen picture gallery: a ViewPager shows the pictures of one gallery read from the
 * repository, and a horizontal thumbnail strip lets the user jump to a page. The gallery id, cd,
 * ed and an optional pic_id come from the intent extras, and pic_id selects the starting page. The
 * strip is hidden on narrow devices held in landscape, and hideorshow toggles it.
 */
package com.maven.mavenflip.view.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.view.adapter.GalleryAdapter;
import com.maven.mavenflip.view.adapter.GalleryThumbAdapter;

import java.util.ArrayList;

public class GalleryActivity extends MavenFlipBaseActivity {
    private ViewPager viewPager;
    private HorizontalListView horizontalListView;
    private String cd;
    private String ed;
    private int deviceWidth;
    private int deviceHeight;
    private int id_gallery;
    private boolean landscape;
    /**
     * -1 means no starting picture was requested; only values above zero are used.
     */
    private int pic_id = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        viewBackground = findViewById(R.id.linearLayout);

        viewPager = (ViewPager) findViewById(R.id.pagerGal);
        horizontalListView = (HorizontalListView) findViewById(
                R.id.gridViewGal);

        Bundle extras = this.getIntent().getExtras();
        id_gallery = extras.getInt("id_gallery");
        cd = extras.getString("cd");
        ed = extras.getString("ed");

        try{
            // Bundle.getInt returns 0 for a missing key, which the check below also treats as no
            // starting picture.
            pic_id = extras.getInt("pic_id");
        }catch(Exception e){
            pic_id = -1;
        }

        Repository datasource = App.getDatasourceReadonly();
        Gallery gallery = datasource.getGallery(id_gallery);
        TextView title = (TextView)this.findViewById(R.id.title);
        title.setText(gallery.getTitle());

        ArrayList<Pic> list = datasource.getAllPic(id_gallery);
        GalleryAdapter mAdapter = new GalleryAdapter(GalleryActivity.this, list, cd, ed);
        viewPager.setAdapter(mAdapter);

        setDisplayMetrics();


        int orient = getResources().getConfiguration().orientation;

        landscape = (orient == Configuration.ORIENTATION_LANDSCAPE);

        // Example: a device whose shorter side is 360 dp, held in landscape, loses the strip
        // because 360 is under 400.
        if (deviceWidth < 400 && orient == Configuration.ORIENTATION_LANDSCAPE) {

            horizontalListView.setVisibility(View.GONE);
        }

        horizontalListView.setAdapter(new GalleryThumbAdapter(getApplicationContext(), list, viewPager, cd, ed));

        horizontalListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Log.i("Click : ", " go to page" + position);

                // Each thumbnail position matches a pager page, since both adapters receive the
                // same list.
                viewPager.setCurrentItem(position);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        if(pic_id > 0){
            int pos = mAdapter.getPicIdPosition(pic_id);
            // Position 0 is the pager's initial page, so only later positions need a jump.
            if(pos > 0)
                viewPager.setCurrentItem(pos);
        }
    }

    /**
     * Converts both screen sides from pixels to dp and stores the shorter as deviceWidth and the
     * longer as deviceHeight, whatever the orientation. Example: 1080 x 2340 px at density 3 gives
     * 360 and 780 dp, so deviceWidth is 360.
     */
    private void setDisplayMetrics(){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dp = (int) (metrics.heightPixels / metrics.density);
        int dp1 = (int) (metrics.widthPixels  / metrics.density);
        if (dp1 < dp) {
            deviceWidth = dp1;
            deviceHeight = dp;
        }else {
            deviceWidth = dp;
            deviceHeight = dp1;
        }

        System.err.println("--------------> dh : " + deviceHeight + " | dw " + deviceWidth);
    }

    public void hideorshow() {
        // Flips the strip between GONE and VISIBLE, so it can also bring back a strip hidden at
        // creation.
        if (horizontalListView.getVisibility() == View.GONE) {
            horizontalListView.setVisibility(View.VISIBLE);
        } else {
            horizontalListView.setVisibility(View.GONE);
        }
    }
}
