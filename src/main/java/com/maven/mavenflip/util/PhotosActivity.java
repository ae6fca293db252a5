/*
 * Shows a swipeable gallery of pictures passed in the launching intent. The "pics" extra is a
 * string list handed to PhotoAdapter, and the "position" extra is the page opened first.
 */
package com.maven.mavenflip.util;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.maven.mavenflip.R;
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;
import com.maven.mavenflip.view.adapter.PhotoAdapter;

import java.util.ArrayList;

public class PhotosActivity extends MavenFlipBaseActivity {

    private ViewPager viewPager;
    private ArrayList<String> pics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        viewBackground = findViewById(R.id.linearLayout);

        viewPager = (ViewPager) findViewById(R.id.pagerGal);
        // The intent must carry extras or the next line throws; a missing "position" gives 0, the
        // first page.
        Bundle extras = getIntent().getExtras();
        pics = extras.getStringArrayList("pics");
        int pos = extras.getInt("position");

        PhotoAdapter ca = new PhotoAdapter(getApplicationContext(), pics);
        viewPager.setAdapter(ca);
        viewPager.setCurrentItem(pos);

        // This needs the activity theme to provide a support action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
