/*
 * Shows one gallery's pictures in a swipeable pager with a horizontal thumbnail strip. The gallery
 * id comes from the intent extras, and one picture list is read from the read-only repository and
 * given to both adapters. Tapping a thumbnail moves the pager to that position. An optional pic_id
 * extra opens the pager on that picture. The strip is hidden in landscape on small screens, and
 * hideorshow toggles it.
 */
package com.maven.mavenflip;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.adapter.GalleryAdapter;
import com.maven.mavenflip.adapter.GalleryThumbAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;

public class GalleryActivity extends MavenFlipBaseActivity {
	private int id_gallery;
	private int pic_id;
	private String cd;
	private String ed;
	private HorizontalListView horizontalListView;
	private ViewPager viewPager;
	private int deviceWidth;
	private int deviceHeight;
	private boolean landscape;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gallery);
		viewBackground = findViewById(R.id.linearLayout);

		this.viewPager = (ViewPager) findViewById(R.id.pagerGal);
		this.horizontalListView = (HorizontalListView) findViewById(R.id.gridViewGal);

		Bundle bundle = this.getIntent().getExtras();

		this.id_gallery = bundle.getInt("id_gallery");

		this.cd = bundle.getString("cd");
		this.ed = bundle.getString("ed");

		// Bundle.getInt returns 0 for a missing key, so an absent pic_id normally ends up as 0
		// here rather than -1; the check below skips both.
		try {
			this.pic_id = bundle.getInt("pic_id");
		} catch (Exception ex) {
			this.pic_id = -1;
		}

		Repository repository = App.getDatasourcereadonly();
		Gallery gallery = repository.getGallery(this.id_gallery);

		TextView titlegallery = (TextView) findViewById(R.id.title);
		titlegallery.setText(gallery.getTitle());

		ArrayList<Pic> pics = repository.getAllPic(this.id_gallery);

		GalleryAdapter galleryAdapter = new GalleryAdapter(this, pics, this.cd,
				this.ed);
		this.viewPager.setAdapter(galleryAdapter);

		// Must run before the width test below, which reads deviceWidth.
		setDisplayMetrics();
		int orientation = getResources().getConfiguration().orientation;
		Configuration config = getResources().getConfiguration();
		this.landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

		// deviceWidth is the shorter screen side in dp whatever the orientation. For example, a
		// 360x640 dp phone turned to landscape gives 360 < 400, so the strip is hidden.
		if (this.deviceWidth < 400 && landscape) {
			this.horizontalListView.setVisibility(View.GONE);
		}

		GalleryThumbAdapter galleryAdapterThumbs = new GalleryThumbAdapter(
				getApplicationContext(), pics, this.viewPager, this.cd, this.ed);

		horizontalListView.setAdapter(galleryAdapterThumbs);

		horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				Log.i("Click : ", " go to page" + position);
				viewPager.setCurrentItem(position);

			}


		});

		// to go to back view
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Only positive ids are looked up. Position 0 is the pager's default, so a result of 0
		// needs no jump.
		if (this.pic_id > 0) {
			int position = galleryAdapter.getPicIdPosition(pic_id);

			if (position > 0) {
				this.viewPager.setCurrentItem(position);
			}

		}

	}

	/**
	 * Turns pixel sizes into dp by dividing by density, then stores the shorter side as
	 * deviceWidth and the longer as deviceHeight. For example, 1920x1080 px at density 3 becomes
	 * 640 and 360, so deviceWidth is 360 and deviceHeight is 640 in either orientation.
	 */
	private void setDisplayMetrics() {
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		int dh = (int) (dm.heightPixels / dm.density);
		int dw = (int) (dm.widthPixels / dm.density);
		if (dw < dh) {
			this.deviceWidth = dw;
			this.deviceHeight = dh;
		} else {
			this.deviceWidth = dh;
			this.deviceHeight = dw;
		}

		System.err.println("--------------> dh : " + this.deviceHeight
				+ " | dw " + this.deviceWidth);

	}

	/**
	 * Switches the thumbnail strip between GONE and VISIBLE. A strip that is INVISIBLE counts as
	 * shown and becomes GONE.
	 */
	public void hideorshow() {
		if (this.horizontalListView.getVisibility() == View.GONE) {
			this.horizontalListView.setVisibility(View.VISIBLE);
		} else {
			this.horizontalListView.setVisibility(View.GONE);
		}

	}

}
