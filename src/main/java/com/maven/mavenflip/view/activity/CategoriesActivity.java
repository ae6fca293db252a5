/*
 * Grid screen listing the categories that have publishes, read once from the repository at
 * creation, where tapping a cell opens that category. Its options menu inflates the shared publish
 * menu, wires search to this activity, and hides the login, logout, language or help entries
 * according to App flags and the help_categories string. onPrepareOptionsMenu switches between
 * login and logout each time the menu is shown.
 */
package com.maven.mavenflip.view.activity;

import android.app.SearchManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.view.adapter.CategoryListAdapter;

import java.util.ArrayList;

public class CategoriesActivity extends MavenFlipBaseActivity {
    private Repository datasource;
    /**
     * Kept as a field because the click listener maps the tapped position back into the same list
     * the adapter shows.
     */
    ArrayList<Category> categories;
    private GridView gridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);

        viewBackground = findViewById(R.id.linearLayout);
        datasource = App.getDatasourceReadonly();
        categories = datasource.getAllCategoryWithPublish();

        gridView = (GridView) findViewById(R.id.gridview1);
        gridView.setAdapter(new CategoryListAdapter(this, categories));
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                openCategory(categories.get(position).getCategoryId());
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Left empty: this screen takes no action when a publish finishes.
     */
    protected void onFinishPublish(Bundle resultData) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.publish, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) this.getSystemService(this.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // With login disabled both entries stay hidden for good, since onPrepareOptionsMenu only
        // touches them when loginOn is true.
        if(!App.loginOn){
            MenuItem menuLogin = menu.findItem(R.id.menuLogin);
            menuLogin.setVisible(false);
            menuLogin = menu.findItem(R.id.menuLogout);
            menuLogin.setVisible(false);
        }
        if(!App.languageOn) {
            MenuItem menuLanguage = menu.findItem(R.id.menu_language);
            menuLanguage.setVisible(false);
        }

        MenuItem contactItem = menu.findItem(R.id.action_contact);
        contactItem.setVisible(true);

        // An empty help text for this screen means there is nothing to show, so the help entry is
        // hidden.
        if (getResources().getString(R.string.help_categories).isEmpty()) {
            MenuItem helpItem = menu.findItem(R.id.menu_help);
            helpItem.setVisible(false);
        }

        return true;
    }

    @Override
    public void saveLanguage(String language) {
        // The chosen language is stored as the LANGUAGE config value before the base class
        // restarts the activity.
        datasource.setConfig("LANGUAGE", language);
        restartActivity();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Runs each time the menu is shown, so a login or logout made elsewhere is reflected:
        // exactly one of the two entries is visible, logout when App.isLogin is true.
        if(App.loginOn){
            MenuItem menuLogin = menu.findItem(R.id.menuLogin);
            MenuItem menuLogout = menu.findItem(R.id.menuLogout);
            if(App.isLogin){
                menuLogout.setVisible(true);
                menuLogin.setVisible(false);
            }else{
                menuLogout.setVisible(false);
                menuLogin.setVisible(true);
            }
        }

        return true;
    }
}
