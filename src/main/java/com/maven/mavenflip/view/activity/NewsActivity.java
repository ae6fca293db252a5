/*
 * Web screen that loads the news URL from resources through the inherited loadUrl. When the
 * open_news_as_default flag is set, it acts as a start screen: the action bar drops its home and
 * up controls, the index menu is shown with its logo item, and Back walks the web history before
 * leaving for NewsStandActivity. With the flag off, Back simply closes it.
 */
package com.maven.mavenflip.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.maven.mavenflip.R;

public class NewsActivity extends GenericWebActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean openNewsAsDefault = getResources().getBoolean(R.bool.open_news_as_default);
		
		// As a start screen there is no parent to go up to, so the home and up controls are turned
		// off.
		if (openNewsAsDefault) {
			final ActionBar actionBar = getSupportActionBar();
		
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
		
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
		
	
		
		String url = getString(R.string.urlNews);
		loadUrl(url);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // Home opens the newsstand and closes this screen, then still passes the item on to the
        // parent handler.
        case android.R.id.home:
        	Intent activity = new Intent(NewsActivity.this, NewsStandActivity.class);
    		startActivity(activity);
    		finish();
            return super.onOptionsItemSelected(item);
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// With the flag off, the parent's menu is used unchanged.
		boolean openNewsAsDefault = getResources().getBoolean(R.bool.open_news_as_default);
		if (openNewsAsDefault) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.index, menu);
			if(menu != null) {
				MenuItem menuLogo = menu.findItem(R.id.main_icon);
				if(menuLogo != null) {
					menuLogo.setVisible(true);
				}
			}
			return true;
        }
    
        return super.onCreateOptionsMenu(menu);
    }
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back is always consumed. If news is not the default, it closes this screen. If it is the
		 // default, it walks web history first and only opens the newsstand from the home URL.
		 if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			 boolean openNewsAsDefault = getResources().getBoolean(R.bool.open_news_as_default);
			 if (openNewsAsDefault) {
				 if (super.isHomeUrl()) {
					 Intent activity = new Intent(NewsActivity.this, NewsStandActivity.class);
					 startActivity(activity);
					 finish();
				 } else {
					 super.backPage();
				 }
			 } else {
				 finish();
			 }
	     	 	
			 return true;
	     }
		 // Keys other than Back keep the parent's handling.
		 return super.onKeyDown(keyCode, event);
	} 
	
}
