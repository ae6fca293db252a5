/*
 * Shows the app menu as a vertical list of categories. At creation, a menu cached as JSON under
 * menuJson in the default shared preferences replaces App.appMenu. If a menu is then present, the
 * adapter is initialised and the list replaces the progress bar; otherwise the spinner stays until
 * an EventMenuJson event arrives on the EventBus with fresh menu data.
 */
package com.maven.mavenflip.view.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.maven.mavenflip.R;
import com.maven.mavenflip.events.EventMenuJson;
import com.maven.mavenflip.model.AppMenu;
import com.maven.mavenflip.view.adapter.CategoryFilterAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FilterCategoryActivity extends MavenFlipBaseActivity {

    private CategoryFilterAdapter mAdapter;
    private RecyclerView mRecycler;
    private ProgressBar progressBar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_filter_category);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViews();
        mRecycler.setLayoutManager(new LinearLayoutManager(FilterCategoryActivity.this, RecyclerView.VERTICAL, false));
        // The adapter receives App.appMenu as it stands before the cached JSON below is applied.
        mAdapter = new CategoryFilterAdapter(FilterCategoryActivity.this, App.appMenu);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String menuJson = sharedPreferences.getString("menuJson", "");
        if (!menuJson.isEmpty()) {
            Gson gson = new Gson();
            // Gson parses the stored JSON as an array of AppMenu, which is then copied into a
            // mutable ArrayList.
            AppMenu[] menuArray = gson.fromJson(menuJson, AppMenu[].class);
            App.appMenu = new ArrayList<>(Arrays.asList(menuArray));
        }
        if (App.appMenu != null) {
            mAdapter.initMenu();
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (mRecycler != null) {
                mRecycler.setVisibility(View.VISIBLE);
            }
        }

        mRecycler.setAdapter(mAdapter);
        // The check avoids registering twice, which EventBus rejects with an exception.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    public void findViews() {
        mRecycler = findViewById(R.id.recycler);
        progressBar = findViewById(R.id.progress_bar);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Delivered on the main thread, so the views can be changed directly; events that arrive
     * before the adapter exists are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMenuJson eventObject) {
        if (mAdapter != null){
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (mRecycler != null) {
                mRecycler.setVisibility(View.VISIBLE);
            }
            mAdapter.updateMenu(eventObject.menuJson);
        }
    }

    @Override
    public void onDestroy() {
        // The finally block makes sure super.onDestroy runs even if unregistering throws.
        try {
            EventBus.getDefault().unregister(this);
        } finally {
            super.onDestroy();
        }
    }

}
