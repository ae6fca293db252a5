/*
 * Shows one category. The category id comes from the launching intent's id_cat extra. The category
 * record and its publications are read from the read-only repository. Publications fill a grid,
 * and a tap opens one by its code through openpublish. The header image is loaded with Picasso
 * from the category image, and the screen title is set to the category title. Menu handling works
 * as on the categories screen but checks the help_category text.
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
import android.widget.ImageView;

import com.maven.mavenflip.adapter.PublishAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;

public class CategoryActivity extends MavenFlipBaseActivity {

	
	private Repository datasource;
	private GridView gridView;
	private Timer timer;
	
	protected void onFinishPublish(Bundle savedInstanceState){}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		viewBackground = findViewById(R.id.linearLayout);
		
		
		 // The intent must carry extras; with none, getExtras returns null and this line throws,
		 // and an absent id_cat reads as 0.
		 int categoryId = getIntent().getExtras().getInt("id_cat");
		 
		 datasource =  App.getDatasourcereadonly();
		 // The category record feeds both the header image and the title set further down.
		 Category category = datasource.getCategory(categoryId);
		 ArrayList<Publish> publishs = datasource.getAllPublishByCategory(categoryId);
		 
		 gridView = (GridView) findViewById(R.id.gridview1);			 
		 gridView.setAdapter(new PublishAdapter(this, publishs));
		 
		 gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    // Opens the tapped publication
			    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			        // The Publish is taken from the adapter at the tapped position, so the code
			        // opened is always the one shown in that cell.
			        int id_pub = ((Publish) parent.getItemAtPosition(position)).getCd();
			        openpublish(id_pub);
			    }
			});
		 
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		// fit() sizes the image to the ImageView and centerCrop() fills it fully, trimming
		// whatever overflows.
		Picasso.with(this).load(category.getImage()).fit().centerCrop().into(imageView);
		
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setTitle(category.getTitle());
	}
	
	 @Override
		public boolean onCreateOptionsMenu(final Menu menu) {
		    // Inflate the menu items for use in the action bar
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.publish, menu);

		    SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);

		    SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));

		
		    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

			// With login off, both items stay hidden, because onPrepareOptionsMenu skips them
			// under the same flag.
			if( ! App.loginOn ){
				menu.findItem(R.id.menuLogin).setVisible(false);
				menu.findItem(R.id.menuLogout).setVisible(false);
			}
			if( ! App.languageOn){
				menu.findItem(R.id.menu_language).setVisible(false);
			}
			// The contact item appears only when a non-empty contact URL is set; null or empty
			// hides it.
			if (App.contactUrl != null && !App.contactUrl.isEmpty()) {
				menu.findItem(R.id.action_contact).setVisible(true);
			} else {
				menu.findItem(R.id.action_contact).setVisible(false);
			}
			// An empty help text for this screen hides the help item.
			if(getResources().getString(R.string.help_category).isEmpty()){
				menu.findItem(R.id.menu_help).setVisible(false);
			}

			return true;
		}
	 
	 
	 
	 /**
	  * Called before each menu display, so the visible item follows the current App.isLogin:
	  * logged in shows logout, otherwise login.
	  */
	 public boolean onPrepareOptionsMenu(Menu menu) {
		    if (  App.loginOn ){
		    MenuItem subItem = menu.findItem(R.id.menuLogin);
		    MenuItem subItemLogout = menu.findItem(R.id.menuLogout);
		    
		     if( App.isLogin){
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
			// Saved under LANGUAGE, then the activity restarts so its texts reload in that
			// language.
			datasource.setConfig("LANGUAGE",id);
			restartActivity();
	}
	 
}
