/*
 * Lists app menu entries for category filtering in a vertical RecyclerView. The menu comes from
 * the newest JSON kept in default shared preferences under menuJson, which Gson parses into
 * App.appMenu. When a menu is available, the progress bar is hidden and the list is shown. Later
 * menus arrive as EventMenuJson on the EventBus, on the main thread; each one reveals the list and
 * updates the adapter. The activity joins the bus in onCreate and leaves it in onDestroy.
 */
package com.maven.mavenflip;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.maven.mavenflip.adapter.CategoryFilterAdapter;
import com.maven.mavenflip.events.EventMenuJson;
import com.maven.mavenflip.model.AppMenu;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FilterCategoryActivity extends MavenFlipBaseActivity {

	private RecyclerView mRecycler;
	private CategoryFilterAdapter mAdapter;
	
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_category);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		findViews();

		mRecycler.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
		// The adapter receives whatever App.appMenu holds now, before the stored JSON below may
		// replace that field.
		mAdapter = new CategoryFilterAdapter(this,App.appMenu);
		
		//Pega o menu json mais atualizado
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String json = preferences.getString("menuJson","");
		// An empty string, the default when nothing is stored, skips parsing and keeps the current
		// App.appMenu.
		if( !json.isEmpty() ){
			Gson gson = new Gson();
			AppMenu[] mappList = gson.fromJson(json,AppMenu[].class);
			App.appMenu = new ArrayList<AppMenu>(Arrays.asList(mappList));
		}
		
		// With no menu yet, the progress bar stays up until an EventMenuJson arrives.
		if( App.appMenu != null){
			mAdapter.initMenu();
			if( progressBar != null){
				progressBar.setVisibility(View.GONE);
			}
			if( mRecycler != null ){
				mRecycler.setVisibility(View.VISIBLE);
			}
		}
		mRecycler.setAdapter(mAdapter);

		
		// Guarded because EventBus throws when a subscriber that is already registered registers
		// again.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

	}

	public void findViews() {
		mRecycler = (RecyclerView) findViewById(R.id.recycler);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * MAIN thread mode delivers the event on the UI thread, so the views can be changed here
	 * directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(EventMenuJson event) {
		// Events that arrive before the adapter exists are dropped.
		if (mAdapter != null) {
			if(progressBar != null ){
				progressBar.setVisibility(View.GONE);
			}
			if( mRecycler != null ){
				mRecycler.setVisibility(View.VISIBLE);
			}
			mAdapter.updateMenu(event.menuJson);
		}
	}

	@Override
	public void onDestroy() {
		// The finally block makes super.onDestroy run even if unregistering throws.
		try {
			EventBus.getDefault().unregister(this);
		} finally {
			super.onDestroy();
		}
	}
}
