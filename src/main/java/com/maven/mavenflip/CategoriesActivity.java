/*
 * Shows, in a grid, every category that has publications, read from the read-only repository.
 * Tapping a cell opens that category through the inherited openCategory. The action-bar menu is
 * built once with a search view, and items for features the App flags turn off are hidden: login,
 * language, contact and help. Before each display, the login and logout items are swapped to match
 * App.isLogin. Choosing a language saves it to config and restarts the activity.
 */
package com.maven.mavenflip;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.maven.mavenflip.adapter.CategoryListAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;

public class CategoriesActivity extends MavenFlipBaseActivity {

	private Repository datasource;
	/**
	 * Kept as a field so the click listener can turn a grid position into a category; positions
	 * line up because the adapter got this same list.
	 */
	ArrayList<Category> categories;
	private GridView gridView;

	protected void onFinishPublish(Bundle savedInstanceState){}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_categories);
		// Sets the inherited viewBackground to this layout's root container.
		viewBackground = findViewById(R.id.linearLayout);

		datasource =  App.getDatasourcereadonly();
		categories = datasource.getAllCategoryWithPublish();

		gridView = (GridView) findViewById(R.id.gridview1);			 
		gridView.setAdapter(new CategoryListAdapter(this, categories));

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Opens the tapped category
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				openCategory(categories.get(position).getCategoryId());
			}
		});

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.publish, menu);

		SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);

		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));


		// Uses the searchable configuration declared for this activity; the search item must carry
		// a SearchView action view or the cast above fails.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		// With login off, both items stay hidden for good, because onPrepareOptionsMenu also
		// checks loginOn before touching them.
		if( ! App.loginOn ){
			menu.findItem(R.id.menuLogin).setVisible(false);
			menu.findItem(R.id.menuLogout).setVisible(false);
		}
		if( ! App.languageOn){
			menu.findItem(R.id.menu_language).setVisible(false);
		}
		if (App.contactUrl != null && !App.contactUrl.isEmpty()) {
			menu.findItem(R.id.action_contact).setVisible(true);
		} else {
			menu.findItem(R.id.action_contact).setVisible(false);
		}
		// An empty help text for this screen means there is nothing to show, so the help item is
		// hidden.
		if(getResources().getString(R.string.help_categories).isEmpty()){
			menu.findItem(R.id.menu_help).setVisible(false);
		}
		return true;
	}


	/**
	 * Runs before every menu display, so the login and logout pair follows changes to App.isLogin
	 * made after the menu was first built.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if ( App.loginOn ){
			MenuItem subItem = menu.findItem(R.id.menuLogin);
			MenuItem subItemLogout = menu.findItem(R.id.menuLogout);
			if( App.isLogin ){
				subItemLogout.setVisible(true);
				subItem.setVisible(false);
			} else {
				subItemLogout.setVisible(false);
				subItem.setVisible(true);
			}
		}
		return true;
	}

	@Override
	public void saveLanguage(String id){
		// Saved under LANGUAGE, then the activity restarts so its texts load in the chosen
		// language.
		datasource.setConfig("LANGUAGE",id);
		restartActivity();
	}
}
