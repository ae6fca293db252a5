/*
 * Builds the newsstand home screen from the shared read-only Repository. It holds three horizontal
 * lists (categories, news issues and publications), a category spinner, an optional banner web
 * view and one action-bar tab per configured filter. Selecting a tab calls updateContent, which
 * rebuilds all three adapters for the whole catalogue or for one tab's id. While
 * App.loadingPublishs or App.loadingIssues is set, a Timer polls and refreshes the current tab on
 * the UI thread. The activity also binds the in-app billing service into App.mService and forwards
 * push callbacks to PushGCMUtil, registering in onCreate and unregistering in onDestroy.
 */
package com.maven.mavenflip;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import co.mobiwise.fastgcm.GCMListener;

import com.android.vending.billing.IInAppBillingService;
import com.devsmart.android.ui.HorizontalListView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.maven.common.push.PushGCMUtil;
import com.maven.mavenflip.adapter.CategoryAdapter;
import com.maven.mavenflip.adapter.IssueAdapter;
import com.maven.mavenflip.adapter.PublishAdapter;
import com.maven.mavenflip.adapter.SpinCategoriesAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class NewsStandActivity extends MavenFlipBaseActivity implements
		IssueAdapter.CustomListListener ,GCMListener{
	private LinearLayout progressBarCenter;
	private Repository datasource;
	private GridView gridView;
	private HorizontalListView gridCategories, gridNews, gridPublishs;
	private Timer timer;
	private Spinner spinnerCategories;
	/**
	 * capTabs holds tab titles and capId the matching filter ids by index, so capId needs at least
	 * as many entries as capTabs and in the same order.
	 */
	private String[] capTabs, capId;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	AtomicInteger msgId = new AtomicInteger();
	SharedPreferences prefs;
	Context context;
	
	String regid;
	ActionBar aB;
	private WebView webView;

	static final String TAG = "GCMDemo";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		datasource = App.getDatasourcereadonly();

		// Paired with unregisterListener in onDestroy.
		PushGCMUtil.registerListener(this);
		
		Log.d("maven gcm", "Newsstand on create ");

		// setPackage makes the bind intent explicit, which recent Android versions require for
		// bindService; the result reaches App.mService through mServiceConn.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

		
		// When jumpNewsStand is "true" in any letter case, the publication screen is started and
		// no layout is set here; onResume then finishes this activity, so the newsstand itself
		// never shows.
		if (getResources().getString(R.string.jumpNewsStand).equalsIgnoreCase(
				"true")) {
			Intent intent = new Intent(this, PublishActivity.class);
			startActivity(intent);
		} else {

			// requestWindowFeature must come before setContentView or the platform throws.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setProgressBarIndeterminateVisibility(true);			
			setContentView(R.layout.activity_newsstand);
			viewBackground = findViewById(R.id.activity_view);
			
			gridCategories = (HorizontalListView) findViewById(R.id.gridCategories);
			gridNews = (HorizontalListView) findViewById(R.id.gridNews);
			gridPublishs = (HorizontalListView) findViewById(R.id.gridPublishs);
			spinnerCategories = (Spinner) findViewById(R.id.spinnerCategories);
			progressBarCenter = (LinearLayout) findViewById(R.id.progressCenter);

			// The initial content matches updateContent(0): all categories that have publications,
			// all news issues and at most 20 publications.
			gridCategories.setAdapter(new CategoryAdapter(this, datasource
					.getAllCategoryWithPublish()));
			gridNews.setAdapter(new IssueAdapter(this, datasource.getAllNewsIssues()));			
			gridPublishs.setAdapter(new PublishAdapter(this, datasource
					.getPublishsLimit(20)));

			spinnerCategories.setAdapter(new SpinCategoriesAdapter(this,
					android.R.layout.simple_spinner_item, datasource
							.getCategoryArray(6)));

			spinnerCategories.setSelection(0);

			spinnerCategories
					.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> arg0, View v,
								int position, long id) {
							// Ids below 0 do nothing, ids above 0 open that category and id 0
							// opens the full category list; for example, picking id 7 calls
							// openCategory(7).
							if (((Category) arg0.getItemAtPosition(position))
									.getCategoryId() > -1) {
								if (((Category) arg0
										.getItemAtPosition(position))
										.getCategoryId() > 0) {
									NewsStandActivity.this.openCategory(((Category) arg0
											.getItemAtPosition(position))
											.getCategoryId());
								} else {
									NewsStandActivity.this.openCategories(null);
								}
								// Resetting to entry 0 after each action means a later pick of the
								// same entry is still a change, so the listener fires again.
								spinnerCategories.setSelection(0);
							}
						}

						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
			
			/* webView */
			webView = (WebView) findViewById(R.id.webView);
			// The banner view is set up only when urlBannerNewsStand is non-empty; load errors
			// appear as a short toast carrying the web view's description.
			if (!getResources().getString(R.string.urlBannerNewsStand).equals("")) {
				
				webView.setWebViewClient(new WebViewClient() {

					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						Toast.makeText(getApplicationContext(),
								"Oh no! " + description, Toast.LENGTH_SHORT)
								.show();
					}
				});
				
				webView.loadUrl(getResources().getString(R.string.urlBannerNewsStand));
				webView.setVisibility(View.VISIBLE);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setBackgroundColor(Color.TRANSPARENT);
			}
			

			// If publications are still loading, polling starts after 100 ms. Otherwise the
			// progress indicators are hidden only when both the category and publication lists
			// have items, and they stay visible when either list is empty.
			if (App.loadingPublishs) {
				timer = new Timer();
				timer.schedule(new UpdateTimePublishsTask(), 100);
			} else {
				if (gridCategories.getAdapter().getCount() == 0
						|| gridPublishs.getAdapter().getCount() == 0) {
				} else {
					setProgressBarIndeterminateVisibility(false);
					progressBarCenter.setVisibility(View.INVISIBLE);
				}
			}

			// Tapping a category opens it by its category id, and tapping a publication opens it
			// by its code.
			gridCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int pos, long id) {
					NewsStandActivity.this.openCategory(
							((Category) parent.getItemAtPosition(pos)).getCategoryId());
				}
			});

			gridPublishs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int pos, long id) {
					NewsStandActivity.this.openpublish(
							((Publish) parent.getItemAtPosition(pos)).getCd());
				}
			});
			
			aB = getSupportActionBar();

			// Adding the first tab selects it and calls onTabSelected, so content is reloaded
			// through updateContent as the tabs are built.
			aB.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_TABS);

			ActionBar.TabListener tabListener = new ActionBar.TabListener() {

				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					updateContent(tab.getPosition());
				}

				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}

				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			};
			capTabs = getResources().getStringArray(R.array.tabs_tit);
			capId = getResources().getStringArray(R.array.tabs_id);

			// Each tab's position is the index that updateContent uses into capId.
			for (int i = 0; i < capTabs.length; i++) {
				aB.addTab(aB.newTab().setText(capTabs[i]).setTabListener(
						tabListener));
			}
			
			// Runs last, once the views, adapters and tabs exist.
			tratarOpenPush();

		}
	
	}

	/**
	 * Replaces the adapters instead of updating them. Position 0 shows everything, and any other
	 * position filters by capId[position]; for example, tab 2 queries getAllNewsIssues(capId[2])
	 * and getPublishsLimit(20, capId[2]).
	 */
	private void updateContent(int position) {

		if (position == 0) {
			gridCategories.setAdapter(new CategoryAdapter(this, datasource
					.getAllCategoryWithPublish()));
			gridNews.setAdapter(new IssueAdapter(this, datasource
					.getAllNewsIssues()));
			gridPublishs.setAdapter(new PublishAdapter(this, datasource
					.getPublishsLimit(20)));
		} else {
			gridCategories.setAdapter(new CategoryAdapter(this,
					datasource.getAllCategoryWithPublish(capId[position])));
			gridNews.setAdapter(new IssueAdapter(this, datasource
					.getAllNewsIssues(capId[position])));
			gridPublishs.setAdapter(new PublishAdapter(this, datasource
					.getPublishsLimit(20, capId[position])));
		}

	}

	/**
	 * Falls back to tab 0 when the action bar or its selected tab is missing, so timer refreshes
	 * always get a valid position.
	 */
	private int selectedTabPosition() {
		if (aB != null && aB.getSelectedTab() != null) {
			return aB.getSelectedTab().getPosition();
		}
		return 0;
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		// In the jump case gridNews was never assigned, so this branch finishes without touching
		// any view.
		if (getResources().getString(R.string.jumpNewsStand).equalsIgnoreCase(
				"true")) {
			
			finish();
			
		} else {
			IssueAdapter adapter = (IssueAdapter) gridNews.getAdapter();
			
			// Invalidates the issue list so it is redrawn from the adapter's data each time the
			// screen returns.
			adapter.notifyDataSetInvalidated();
			
			// Content is queried again only while a background load is still running; otherwise
			// the adapters built earlier are kept.
			if ((App.loadingPublishs || App.loadingIssues) && aB != null && aB.getSelectedTab()!= null) {
				updateContent(aB.getSelectedTab().getPosition());
			}
			
			App.onResume();
		}
		
		
	}
	
	/**
	 * App.mService is shared through App: it is set when the billing service connects and cleared
	 * on disconnect, so code reading it must handle null.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("maven gcm", "onServiceDisConnected");
			App.mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, 
				IBinder service) {
			Log.d("maven gcm", "onServiceConnected");
			App.mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling and nulling the timer makes any UI-thread runnable still queued return early,
		// so nothing is scheduled on a cancelled Timer, which would throw IllegalStateException.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		 PushGCMUtil.unregisterListener(this);
		 if (mServiceConn != null) {
			 unbindService(mServiceConn);
		    }		        
	}

	/**
	 * Runs on the Timer thread, so the refresh is posted to the UI thread. It refreshes the
	 * selected tab and repeats every 10 s while App.loadingIssues is true, then stops once it
	 * turns false.
	 */
	class UpdateTimeNewsTask extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					if (timer == null) {
						return;
					}
					updateContent(selectedTabPosition());
					
					if (App.loadingIssues) {
						timer.schedule(new UpdateTimeNewsTask(), 10000);
					}
				}
			});
		}
	}

	/**
	 * Polls every 100 ms until App.loadingPublishs turns false. It then refreshes the selected
	 * tab, hides both progress indicators and hands off to UpdateTimeNewsTask after 3 s. A
	 * TimerTask can be scheduled only once, hence a new task for each step.
	 */
	class UpdateTimePublishsTask extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					if (timer == null) {
						return;
					}
					if (!App.loadingPublishs) {
						updateContent(selectedTabPosition());
						
						timer.schedule(new UpdateTimeNewsTask(), 3000);
						setProgressBarIndeterminateVisibility(false);
						progressBarCenter.setVisibility(View.INVISIBLE);
						
					} else {
						timer.schedule(new UpdateTimePublishsTask(), 100);
					}
				}
			});
		}
	}
	


	@Override
	protected void onStart() {
		super.onStart();
		// The logo view can be absent because the jump case sets no layout; a logo held in
		// App.logo takes priority over the bundled drawable.
		ImageView logo = (ImageView) findViewById(R.id.logo);
		if (logo != null) {
			if (App.logo != null)
				logo.setImageDrawable(App.logo);
			else
				logo.setImageResource(R.drawable.logo);
		}


	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Items are shown or hidden from App feature flags and resources, and each findItem result is
	 * used without a null check, so R.menu.publish must contain every id referenced here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.publish, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// The search view, when present, is tied to this activity's searchable configuration.
		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(menu.findItem(R.id.search));

		if (searchView != null) {
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
		}

		if (App.loginOn == false) {
			MenuItem itemL = menu.findItem(R.id.menuLogin);
			itemL.setVisible(false);
			MenuItem itemLO = menu.findItem(R.id.menuLogout);
			itemLO.setVisible(false);
		}
		
		if (App.languageOn == false) {
			MenuItem itemL = menu.findItem(R.id.menu_language);
			itemL.setVisible(false);
		}
		
		if (App.newsOn == false) {
		MenuItem itemL = menu.findItem(R.id.menu_news);
		
			itemL.setVisible(false);
		}
		
		if (App.aboutOn == false) {
			MenuItem itemL = menu.findItem(R.id.menu_sobre);
			
				itemL.setVisible(false);
			}
		
		// Contact shows only when App.contactUrl is non-null and non-empty.
		if (App.contactUrl == null || App.contactUrl.isEmpty()) {
		MenuItem itemL = menu.findItem(R.id.action_contact);
			 itemL.setVisible(false);
		}else{
			MenuItem itemL = menu.findItem(R.id.action_contact);
			 itemL.setVisible(true);			
		}
		
		if (App.appRelatedOn) {
			MenuItem itemL = menu.findItem(R.id.menuAppRelated);
			
				itemL.setVisible(true);
		}else{
			MenuItem itemL = menu.findItem(R.id.menuAppRelated);
			
				itemL.setVisible(false);			
		}
		
		// Help is hidden when help_NewsStand is empty.
		if(getResources().getString(R.string.help_NewsStand).isEmpty()){
			MenuItem itemL = menu.findItem(R.id.menu_help);
			
			itemL.setVisible(false);
		}

		return true;
	}
	
	/**
	 * Called before each display of the menu, so login and logout swap as App.isLogin changes;
	 * with loginOn false, both stay hidden as set in onCreateOptionsMenu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (App.loginOn) {

			MenuItem loginItem = menu.findItem(R.id.menuLogin);
			MenuItem logoutItem = menu.findItem(R.id.menuLogout);

			if (App.isLogin) {
				logoutItem.setVisible(true);
				loginItem.setVisible(false);
			} else {
				logoutItem.setVisible(false);
				loginItem.setVisible(true);
			}
		}

		return true;
	}	


	/**
	 * Stores the choice under the LANGUAGE config key, then calls restartActivity.
	 */
	@Override
	public void saveLanguage(String language) {
		datasource.setConfig("LANGUAGE", language);
		restartActivity();
	}

	@Override
	public void onButtonClick(Issue issue) {
	}

	@Override
	public void onFavClick(Issue issue) {
	}
	
	@Override
	public void onIssueClick(Issue issue) {
	}
	
	/**
	 * Push callbacks go straight to PushGCMUtil.
	 */
	@Override
	public void onDeviceRegisted(String aRegistrationId){
		PushGCMUtil.onDeviceRegisted(aRegistrationId);
	}
	
	@Override
	public void onMessage(String message, Bundle msgExtras){
		PushGCMUtil.onMessage(message, msgExtras);
	}

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("PUSH MAVENFLIP", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	private String getRegistrationId() {

		String registrationId = datasource.getConfig("GCM_ID");

		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}

		return registrationId;
	}

	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		}else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			
		}
	}
	
	private void handleRegistration(Context context, Intent intent) {
		String registration = intent.getStringExtra("registration_id");
		if (intent.getStringExtra("error") != null) {
		} else if (intent.getStringExtra("unregistered") != null) {
		} else if (registration != null) {
		}
	}


	@Override
	public void onPlayServiceError() {
		PushGCMUtil.onPlayServiceError();
	}
}
