/*
 * Shows the user's downloaded issues, favourite issues, favourite pages and post-its from the
 * read-only repository, each in a horizontal list that is replaced by a placeholder text when
 * empty. The "content" intent extra selects a downloads-only or a favourites-only layout. A Timer
 * refreshes the downloads adapter on the UI thread every three seconds. It starts when an issue
 * has download status 10 or 20, or when onIssueFinish runs. onPause cancels that timer, and
 * onResume rebuilds the other lists and restarts polling. The class also handles the delete
 * context menu, opening or queuing an issue, and the login and language menu items.
 */
package com.maven.mavenflip.view.activity;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.view.adapter.FavPagesAdapter;
import com.maven.mavenflip.view.adapter.IssueAdapter;
import com.maven.mavenflip.view.adapter.PostItAdapter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MyDownloadsActivity extends MavenFlipBaseActivity {
	
	private HorizontalListView gridFavorities, gridFavoritiesPages, gridMyDownloads, gridPostits;
	private TextView textFavorities, textFavoritiesPages, textMyDownloads, textPostits;
	/**
	 * Polling timer; null means none is running, which startUpdate checks so it does not start a
	 * second one.
	 */
	private Timer autoupdate;
	private Repository datasource;
	/**
	 * Set once polling has started, so onResume knows to restart it after onPause cancelled the
	 * timer.
	 */
	private boolean indownload;
	private boolean downloadPage = false;
	private boolean favoritePage = false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_download);
		viewBackground = findViewById(R.id.linearLayout);
		
		String content = super.getIntent().getStringExtra("content");
		  
		 // Any other value, or no extra at all, leaves both flags false and both areas visible.
		 if ("downloads".equals(content)) {
			 downloadPage = true;
		 } else if ("favorites".equals(content)) {
			 favoritePage = true;
			 super.setTitle(getResources().getString(R.string.my_favorites));
		 }
		
        datasource = App.getDatasourceReadonly();
        ArrayList<Issue> myDownloads = datasource.getAllIssueDownloads();
        ArrayList<Issue> favorities = datasource.getAllFavIssues();
        ArrayList<Issue> favoritiesPages = datasource.getAllFavPage();
        ArrayList<Issue> postits = datasource.getAllPostIts();

       
        // One issue with status 10 or 20 is enough to start polling, so the loop stops at the
        // first match.
        for (Issue i : myDownloads) {
        	
        	if( i.getDownloadStatus() == 10 || i.getDownloadStatus() == 20) {
        		startUpdate();
                break;
        	}
		}
        
        gridMyDownloads = (HorizontalListView)findViewById(R.id.gridMyDownloads);  
        gridFavorities = (HorizontalListView)findViewById(R.id.gridFavorities);
        gridFavoritiesPages = (HorizontalListView)findViewById(R.id.gridFavoritiesPages);
        gridPostits = (HorizontalListView)findViewById(R.id.gridPostits);
        
        textMyDownloads = (TextView)findViewById(R.id.textMyDownloads);
        textFavorities = (TextView)findViewById(R.id.textFavorities);
        textFavoritiesPages = (TextView)findViewById(R.id.textPageFavority);
        textPostits = (TextView) findViewById(R.id.textPostits);
        

        gridMyDownloads.setAdapter(new IssueAdapter(this, myDownloads));  
        if (gridMyDownloads.getAdapter().getCount() == 0) {
        	gridMyDownloads.setVisibility(View.GONE);
        	textMyDownloads.setVisibility(View.VISIBLE);
        }
        
        gridFavorities.setAdapter(new IssueAdapter(this, favorities)); 
        gridFavoritiesPages.setAdapter(new FavPagesAdapter(this, favoritiesPages));
        
       
    	// Post-its are switched on by a string resource equal to "true" in any letter case.
    	// Otherwise the whole post-it area is hidden.
    	String postitOn =  getResources().getString(R.string.postit);
        if (postitOn.equalsIgnoreCase("true")) {
        	 gridPostits.setAdapter(new PostItAdapter(this, postits));
        	 if (gridPostits.getAdapter().getCount() == 0) {
             	gridPostits.setVisibility(View.GONE);
             	textPostits.setVisibility(View.VISIBLE);
             }
        } else {
        	gridPostits.setVisibility(View.GONE);
        	LinearLayout areaPostIt = (LinearLayout) findViewById(R.id.areaPostIt);
        	areaPostIt.setVisibility(View.GONE);
        }
       
       
        
       
        if (gridFavorities.getAdapter().getCount() == 0) {
        	gridFavorities.setVisibility(View.GONE);
        	textFavorities.setVisibility(View.VISIBLE);
        }
        if (gridFavoritiesPages.getAdapter().getCount() == 0) {
        	gridFavoritiesPages.setVisibility(View.GONE);
        	textFavoritiesPages.setVisibility(View.VISIBLE);
        }
        
        // Traced through both checks: "downloads" hides favourites and shows downloads.
        // "favorites" shows favourites and then hides downloads. Neither value leaves both areas
        // visible.
        if (downloadPage) {
        	findViewById(R.id.my_favorite_area).setVisibility(View.GONE);
        	findViewById(R.id.my_dowloads_area).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.my_favorite_area).setVisibility(View.VISIBLE);
        }
        if (favoritePage) {
        	findViewById(R.id.my_favorite_area).setVisibility(View.VISIBLE);
        	findViewById(R.id.my_dowloads_area).setVisibility(View.GONE);
        } else {
        	findViewById(R.id.my_dowloads_area).setVisibility(View.VISIBLE);
        }
        // The subscriber area stays hidden when the user is logged in or the login feature is off.
        if (App.isLogin || !App.loginOn) {
    		findViewById(R.id.AreaAssinante).setVisibility(View.GONE);
    	}
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
	}
	
	
	/**
	 * Re-reads favourites, favourite pages and post-its and rebuilds their adapters, while the
	 * downloads list is left to the polling timer and the delete action. Unlike onCreate,
	 * visibility is set both ways here, so a list that was empty and now has items appears again.
	 * Post-its are skipped when the feature is off, so the area stays hidden from onCreate.
	 */
	public void updateAllGrids() {
		
		ArrayList<Issue> favorities = datasource.getAllFavIssues();
		ArrayList<Issue> favoritiesPages = datasource.getAllFavPage();
		ArrayList<Issue> postits = datasource.getAllPostIts();
    	
		gridFavorities.setAdapter(new IssueAdapter(this, favorities)); 
		gridFavorities.invalidate();
		gridFavorities.setVisibility(favorities.isEmpty() ? View.GONE : View.VISIBLE);
		textFavorities.setVisibility(favorities.isEmpty() ? View.VISIBLE : View.GONE);
    	String porstitOn =  getResources().getString(R.string.postit);
        if (porstitOn.equalsIgnoreCase("true")) {
        	gridPostits.setAdapter(new PostItAdapter(MyDownloadsActivity.this, postits));
        	gridPostits.setVisibility(postits.isEmpty() ? View.GONE : View.VISIBLE);
        	textPostits.setVisibility(postits.isEmpty() ? View.VISIBLE : View.GONE);
        }
        
        gridFavoritiesPages.setAdapter(new FavPagesAdapter(this, favoritiesPages));
        gridFavoritiesPages.invalidate();
        gridFavoritiesPages.setVisibility(favoritiesPages.isEmpty() ? View.GONE : View.VISIBLE);
        textFavoritiesPages.setVisibility(favoritiesPages.isEmpty() ? View.VISIBLE : View.GONE);
        
        
        // login area
        if(!App.isLogin && App.loginOn) {
        	findViewById(R.id.AreaAssinante).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.AreaAssinante).setVisibility(View.GONE);
        }
        
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context, menu);

        // The menu info is built by hand with position and id 0. Only targetView carries meaning,
        // because onContextItemSelected reads the pressed view's tag from it.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(v, 0, 0);
        info.targetView = v;
        super.onCreateContextMenu(menu, v, info);
    }
	 
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		 AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		 switch (item.getItemId()) {
		  
		  case R.id.delete:
			  // The pressed view's tag holds the issue id, and the null check guards only the
			  // delete call on the next line. The downloads adapter then reloads its issues in
			  // every case.
			  if ((Integer)info.targetView.getTag() != null)
			  App.deleteIssue((Integer)info.targetView.getTag());		  		  		
			  datasource.getAllIssueDownloads();
			  ((IssueAdapter)gridMyDownloads.getAdapter()).updateAllIssues();
			  return true;
		    
		  default:
		    return super.onContextItemSelected(item);
		  }
	}
	
	

	/**
	 * Replaces the downloads adapter and starts a new polling timer, cancelling any earlier one.
	 */
	public void onIssueFinish(ArrayList<Issue> issues) {
		gridMyDownloads.setAdapter(new IssueAdapter(this, issues));				
		if (autoupdate != null) {
			autoupdate.cancel();
		}
		autoupdate = new Timer();
		indownload = true;
		autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000L, 3000L);
		
	}
	
	@Override
	public void openViewIssue(int dbId) {
		
		Issue issue = datasource.getIssue(dbId);
		
		// With no stored pages, the issue is queued with the downloader controller instead of
		// being opened.
		if (datasource.getAllPage(issue.getDbId(), false).isEmpty()) {
			// download issue
			App.getDownloaderController().addIssueForDownload(issue.getDbId());
		} else {
			// Opening needs status 30 or more than a fifth of the download done. The float cast
			// avoids integer division: 3 of 10 gives 0.3 and opens, while 2 of 10 gives exactly
			// 0.2 and does nothing. When neither condition holds, the call has no effect.
			if (issue.getDownloadStatus() == 30
					||  (float) issue.getDownloadActual() / issue.getDownloadMax() > 0.2) {
				openViewActivity(issue.getDbId(), issue.getDownloadStatus(), 0, issue.getBuy());
			}
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mydownload, menu);
				
		// With the login feature off, both login items are hidden once here, and
		// onPrepareOptionsMenu leaves them alone.
		if (!App.loginOn) {
			if(menu.findItem(R.id.menuLogin) != null) {
				menu.findItem(R.id.menuLogin).setVisible(false);
			}
			if(menu.findItem(R.id.menuLogout) != null) {
				menu.findItem(R.id.menuLogout).setVisible(false);
			} 
		}
		
		if (!App.languageOn) {
			if(menu.findItem(R.id.menu_language) != null) {
				menu.findItem(R.id.menu_language).setVisible(false);
			}
		}
		
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Runs each time the menu is shown, so the visible login or logout item follows the
		// current login state.
		if(App.loginOn) {
			MenuItem menuLogin = menu.findItem(R.id.menuLogin);
			MenuItem menuLogout = menu.findItem(R.id.menuLogout);
			if (App.isLogin) {
				if(menuLogout != null) {
					menuLogout.setVisible(true);
				}
				if(menuLogin != null) {
					menuLogin.setVisible(false);
				}
			} else {
				if(menuLogout != null) {
					menuLogout.setVisible(false);
				}
				if(menuLogin != null) {
					menuLogin.setVisible(true);
				}
			}
		}
		
		return true;
	}
	
	
	protected void onFinishPublish(Bundle bundle) {
		
	}
	
	@Override
	public void openLogin(View view) {
		super.openLogin();	
	}
	
	/**
	 * Schedules the first refresh after 2 seconds and then one every 3 seconds at a fixed rate.
	 * The null check keeps one timer at most.
	 */
	private void startUpdate() {
		if (autoupdate == null) {
			autoupdate = new Timer();
			autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000L, 3000L);
			indownload =true;
		}
	}
	
	/**
	 * Also runs right after onCreate, so the lists built there are rebuilt once more at once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateAllGrids();
		if (indownload) {
			startUpdate();
		}
	}
	
	/**
	 * The timer is cancelled and cleared so startUpdate can create a new one on resume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (autoupdate != null) {
			autoupdate.cancel();
			autoupdate = null;
		}
	}
	
	public void onThumbFinishDownload() {
		
	}

	
	


	/**
	 * Runs on the Timer's background thread, so the adapter refresh is posted to the UI thread,
	 * where views may be changed.
	 */
	class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((IssueAdapter)gridMyDownloads.getAdapter()).updateIssues();
				}
			});
            
        }
    }
	
	/**
	 * Posts the rebuild to the UI thread, so callers on other threads can trigger it.
	 */
	@Override
	public void updateLogin() {
		runOnUiThread(new Runnable() { 
             @Override
             public void run() { 
            	 updateAllGrids();
             } 
        });	
		
	}


	
	/**
	 * Reports the mode chosen by the content extra; both getters returning false means the
	 * combined layout.
	 */
	public boolean isDownloadPage() {
		return downloadPage;
	}


	public boolean isFavoritePage() {
		return favoritePage;
	}

	
}
