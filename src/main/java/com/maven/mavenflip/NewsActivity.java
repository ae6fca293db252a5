/*
 * Shows the news site in a web view and changes how it behaves depending on the
 * open_news_as_default flag. When the flag is set, this is the start screen. It has no home or up
 * button, it shows the index menu, and Back steps through web history until the home URL, then
 * opens the newsstand. When the flag is off, the home item opens the newsstand and Back simply
 * closes this screen.
 */
package com.maven.mavenflip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

public class NewsActivity extends GenericWebActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// As the start screen, the action bar keeps only its title, so there is no home or up
		// button to leave from.
		if (getResources().getBoolean(R.bool.open_news_as_default)){
			ActionBar aB = getSupportActionBar();
			aB.setHomeButtonEnabled(false);
			aB.setDisplayShowHomeEnabled(false);
			aB.setDisplayShowTitleEnabled(true);
			aB.setDisplayUseLogoEnabled(false);
			aB.setDisplayHomeAsUpEnabled(false);			
		}
				
		loadUrl(getString(R.string.urlNews));
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		// Home opens the newsstand and finishes this screen, and the item is then still handed to
		// the superclass.
		case android.R.id.home:
			Intent intent = new Intent(this, NewsStandActivity.class);
			startActivity(intent);			
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (getResources().getBoolean(R.bool.open_news_as_default) == true){
			getMenuInflater().inflate(R.menu.index, menu);
		
			if (menu != null) {
				MenuItem itemW = menu.findItem(R.id.main_icon);
				if (itemW != null) {				
					itemW.setVisible(true);
				}
			}
		
			return true;
		}else{
			return super.onCreateOptionsMenu(menu);			
		}
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here; when open_news_as_default is off it closes this screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			
			if (getResources().getBoolean(R.bool.open_news_as_default)){
				// At the home URL there is no page left to go back to, so Back switches to the
				// newsstand; on any other page it goes back one page.
				if (isHomeUrl()){
					Intent intent = new Intent(this, NewsStandActivity.class);
					startActivity(intent);
					finish();
				}else{
					backPage();
				}
			} else {
				finish();
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
