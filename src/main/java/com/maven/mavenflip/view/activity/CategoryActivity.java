/*
 * Screen for a single category: it reads the category id from the launching intent, shows the
 * category image and title, and lists that category's publishes in a grid where a tap opens the
 * publish by its code. The options menu follows the category list screen, using the help_category
 * string to decide whether help is offered. A language change is saved to the repository before
 * the activity restarts.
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
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.view.adapter.PublishAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;

public class CategoryActivity extends MavenFlipBaseActivity {
    private Repository datasource;
    private  GridView gridView;
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        viewBackground = findViewById(R.id.linearLayout);
        // Requires the launching intent to carry extras with the int id_cat; getInt returns 0 when
        // the key is absent.
        int categoryid = this.getIntent().getExtras().getInt("id_cat");
        datasource = App.getDatasourceReadonly();
        Category category = datasource.getCategory(categoryid);
        ArrayList<Publish> publishes = datasource.getAllPublishByCategory(categoryid);

        gridView = (GridView) findViewById(R.id.gridview1);
        gridView.setAdapter(new PublishAdapter(this, publishes));
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // The item comes from the adapter by position, so the publish opened is the one
                // drawn in that cell.
                Publish p = (Publish)parent.getItemAtPosition(position);
                openpublish(p.getCd());
            }
        });

        ImageView image = (ImageView) findViewById(R.id.imageView);
        // fit() waits until the ImageView has been measured and then scales the image to its size,
        // with centerCrop trimming the overflow.
        Picasso.get().load(category.getImage()).fit().centerCrop().into(image);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The action bar shows the category's title instead of the activity label.
        this.setTitle(category.getTitle());
    }

    /**
     * Empty: finishing a publish needs no handling on this screen.
     */
    protected void onFinishPublish(Bundle resultData) {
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

        // Login and logout are hidden permanently when login is off, because onPrepareOptionsMenu
        // leaves them alone in that case.
        if(!App.loginOn){
            MenuItem menuLogin = menu.findItem(R.id.menuLogin);
            menuLogin.setVisible(false);
            menuLogin = menu.findItem(R.id.menuLogout);
            menuLogin.setVisible(false);
        }

        if(!App.languageOn) {
            MenuItem menuLang = menu.findItem(R.id.menu_language);
            menuLang.setVisible(false);
        }

        MenuItem contactItem = menu.findItem(R.id.action_contact);
        contactItem.setVisible(true);

        // No help text for this screen hides the help entry.
        if (getResources().getString(R.string.help_category).isEmpty()) {
            MenuItem helpItem = menu.findItem(R.id.menu_help);
            helpItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        if(App.loginOn){
            MenuItem menuLogin = menu.findItem(R.id.menuLogin);
            MenuItem menuLogout = menu.findItem(R.id.menuLogout);
            // Exactly one of login or logout is visible, chosen afresh every time the menu is
            // prepared.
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

    @Override
    public void saveLanguage(String language) {
        // Stored as the LANGUAGE config value, after which the activity restarts through the
        // base-class helper.
        datasource.setConfig("LANGUAGE", language);
        restartActivity();
    }
}
