/*
 * Shows issues matching a search intent in a grid backed by IssueAdapter, or all downloaded issues
 * when launched without one. The query, App.selectedCategoriesFilter and the search-type spinner
 * feed the same Repository search calls from onCreate, the spinner listener, onNewIntent and
 * onResume, and each call rebuilds the grid adapter. Tapping an issue opens it, starts its
 * download, shows a purchase dialog or asks for login. While downloads run, a Timer in autoupdate
 * refreshes progress every three seconds; onPause stops it and onResume restarts it. Purchases
 * return to onActivityResult under request code 1001.
 */
package com.maven.mavenflip;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.maven.mavenflip.adapter.IssueAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.AppMenu;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchableActivity extends MavenFlipBaseActivity  {
    private GridView gridView1;
    private Repository datasource;
    private Spinner spinnerSearch;
    /**
     * Search text from the last ACTION_SEARCH intent. It stays null when the activity was opened
     * without one, and onResume then lists all downloaded issues instead of searching.
     */
    private String query;
    /**
     * Progress refresh timer. Null means no refresh is scheduled, and startUpdate relies on that
     * to avoid scheduling a second one.
     */
    private Timer autoupdate;
    private View view;
    private TextView cancelCategorySearch;
    private TextView categorySearch;
    /**
     * Set once a refresh has been started, so onResume can restart the timer that onPause
     * cancelled.
     */
    private boolean indownload = false;
    /**
     * Grid cell last tapped through the onNewIntent click listener; openViewIssue switches its
     * progress bar and label to the downloading state.
     */
    private View selectView;

	protected void onFinishPublish(Bundle b) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_search);
       viewBackground = findViewById(R.id.linearLayout);
      cancelCategorySearch = (TextView)findViewById(R.id.cancel_category_search);
      categorySearch = (TextView)findViewById(R.id.category_search);
      datasource = App.getDatasourcereadonly();
      // The filter list is reset on every creation, so an empty list later means no category was
      // active when the search began.
      App.selectedCategoriesFilter = new ArrayList<Integer>();

      // Get the intent, verify the action and get the query
      Intent intent = getIntent();

      ArrayList<Issue> list;

      if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
         query = intent.getStringExtra(SearchManager.QUERY);

            // A currentCategoryIdFilter of -1 means no category filter: the plain search runs and
            // selectedCategoriesFilter stays empty.
            if(App.currentCategoryIdFilter==-1){
               // The search is limited to App.lastcd only when the jumpPublish string resource is
               // not "true" (case-insensitive) and lastcd is non-empty; otherwise an empty string
               // is passed. The query is passed as both the text and the search type, since no
               // spinner choice exists yet.
               if(!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")){
                  list = datasource.searchInIssues(query, query, App.lastcd);

               } else {
                  list = datasource.searchInIssues(query, query, "");
               }
            } else {
               // Collects the chosen category plus two levels of its subcategories. For example,
               // category 5 with children 6 and 7, where 7 has child 8, gives [5, 6, 7, 8]; deeper
               // levels are not added.
               App.selectedCategoriesFilter.add(App.currentCategoryIdFilter);
               AppMenu am = App.findAppMenuById(App.currentCategoryIdFilter);
               if(am!=null && am.filhos!=null){
                  for(AppMenu am2: am.filhos){
                     App.selectedCategoriesFilter.add(am2.id);
                     if(am2.filhos!=null){
                        for(AppMenu am3: am2.filhos){
                           App.selectedCategoriesFilter.add(am3.id);
                        }
                     }
                  }
               }

               if(!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")){
                  list = datasource.searchInIssuesByCategory(query, query, App.lastcd, App.currentCategoryIdFilter, App.selectedCategoriesFilter);

               } else {
                  list = datasource.searchInIssuesByCategory(query, query, "", App.currentCategoryIdFilter, App.selectedCategoriesFilter);
               }
            }
      } else
      {
         // Without a search intent the grid shows the downloaded issues.
         list = datasource.getAllIssueDownloads();

      }

       // start the progress refresh if any issue is still downloading or installing
       for(Issue issue : list) {
           // One timer serves the whole grid, so the loop stops at the first issue with status 10
           // or 20.
           if(issue.getDownloadStatus()==10 || issue.getDownloadStatus()==20) {
               startUpdate();
               break;
           }
       }


      spinnerSearch = (Spinner) findViewById(R.id.spinnerSearch);
      view = findViewById(R.id.view);
      view.setVisibility(View.VISIBLE);
      // The divider takes the theme's font color when the theme defines one, otherwise the
      // text_color resource.
      if(App.mavenTheme != null && App.mavenTheme.hasColorFontColor()) {
         view.setBackgroundColor(App.mavenTheme.getColorFontColor());
      }else {
         view.setBackgroundColor(getResources().getColor(R.color.text_color));
      }
      gridView1 = (GridView) findViewById(R.id.gridview1);

      gridView1.setAdapter(new IssueAdapter(this,list));

      // Spinner entries are the search types the repository offers; choosing one reruns the
      // search.
      ArrayList<String> listSearchFilters = datasource.getSearchType();
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,listSearchFilters);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinnerSearch.setAdapter(adapter);

      gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

         @Override
         public void onItemClick(AdapterView<?> parent, View v,
                                 int position, long id) {
            openIssue(parent,v,position,id);
         }

      });


      // Reruns the current query with the chosen search type and keeps the category scope: the
      // category search is used whenever selectedCategoriesFilter is non-empty.
      spinnerSearch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
             String selection = (String) parent.getItemAtPosition(position);
             ArrayList<Issue> list;
             if (App.selectedCategoriesFilter.size()==0) {
                 if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                     list = datasource.searchInIssues(query, selection, App.lastcd);

                 } else {
                     list = datasource.searchInIssues(query, selection, "");

                 }
             } else {
                 if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                     list = datasource.searchInIssuesByCategory(query, selection, App.lastcd, App.currentCategoryIdFilter, App.selectedCategoriesFilter);

                 } else {
                     list = datasource.searchInIssuesByCategory(query, selection, "", App.currentCategoryIdFilter, App.selectedCategoriesFilter);

                 }
             }
            // A new adapter replaces the old one, so the refresh timer afterwards updates the new
            // list.
            gridView1.setAdapter(new IssueAdapter(SearchableActivity.this,list));


         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {

         }
      });

       getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onNewIntent(Intent intent) {

       ArrayList<Issue> list;


        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);

            // A new search keeps the spinner's current search type and the category filter built
            // in onCreate.
            String selection = (String) spinnerSearch.getSelectedItem();
            if (App.selectedCategoriesFilter.size()==0) {
                if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                    list = datasource.searchInIssues(query, selection, App.lastcd);


                   } else {
                    list = datasource.searchInIssues(query, selection, "");


                }
            } else {
                if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                    list = datasource.searchInIssuesByCategory(query, selection, App.lastcd, App.currentCategoryIdFilter, App.selectedCategoriesFilter);

                } else {
                    list = datasource.searchInIssuesByCategory(query, selection, "", App.currentCategoryIdFilter, App.selectedCategoriesFilter);

                }
            }
		} else
		{
            list = datasource.getAllIssueDownloads();

		}

        gridView1 = (GridView) findViewById(R.id.gridview1);
        gridView1.setAdapter(new IssueAdapter(this,list));


        // Replaces the click listener set in onCreate, so after a new search, taps go through this
        // access check instead of openIssue.
        gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                Issue p = (Issue) parent.getItemAtPosition(position);
                Publish pub = datasource.getPublish(p.getIdPublish());
                TextView view = (TextView)v.findViewById(R.id.button);

                selectView = v;

                IssueAdapter adapter = ((IssueAdapter)gridView1.getAdapter());
                adapter.downloadIssues(position);

                // An unbought paid issue (getBuy() != 1) opens BuyDialog. A subscriber issue opens
                // only when logged in, otherwise the login screen opens. Any other issue is
                // opened, and one with download status 0 first has its label switched to the
                // downloading tag.
                if(p.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy)) && p.getBuy()!=1) {
                    BuyDialog buy = new BuyDialog(SearchableActivity.this, p, pub);
                    buy.show(getFragmentManager(), "loginbuy");
                }
                else if(p.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante))) {
                    if(App.isLogin) {
                        openViewIssue(p.getDbId());
                    } else {
                        openLogin();
                    }
                }
                else
                {

                    if(p.getDownloadStatus()==0)
                    {
                        view.setText(getResources().getText(R.string.downloading));
                        view.setBackgroundResource(R.drawable.tag_baixando);
                    }
                    openViewIssue(p.getDbId());
                }
            }
        });

	}

   @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       getMenuInflater().inflate(R.menu.publish, menu);
       //Associate searchable configuration with the SearchView
       SearchManager searchManager =
               (SearchManager) getSystemService(Context.SEARCH_SERVICE);

       final SearchView searchView = (SearchView) MenuItemCompat.getActionView(
               menu.findItem(R.id.search));
       searchView.setSearchableInfo(
               searchManager.getSearchableInfo(getComponentName()));
       // Login, logout and language items are hidden when those features are off; contact is shown
       // only when App.contactUrl is non-empty.
       if(!App.loginOn)
       {
          MenuItem login =  menu.findItem(R.id.menuLogin);
          login.setVisible(false);

          MenuItem logout =  menu.findItem(R.id.menuLogout);
          logout.setVisible(false);
       }
       if(!App.languageOn)
       {
          MenuItem language =  menu.findItem(R.id.menu_language);
          language.setVisible(false);
       }
         if (App.contactUrl==null || App.contactUrl.isEmpty())
         {
             MenuItem contact =  menu.findItem(R.id.action_contact);
             contact.setVisible(false);
         } else
         {
             MenuItem contact =  menu.findItem(R.id.action_contact);
             contact.setVisible(true);
         }
       MenuItem mn = menu.findItem(R.id.myDownloads);

      // The search action is hidden on this results screen. The filter item is shown only when the
      // navigationDrawer boolean resource is true, and help only when help_searchable has text.
      mn = menu.findItem(R.id.search);
          mn.setVisible(false);
		    if( getResources().getBoolean(R.bool.navigationDrawer) ) {
				MenuItem fi = menu.findItem(R.id.filter);
				fi.setVisible(true);
		    }

          if(getResources().getString(R.string.help_searchable).isEmpty()){
              MenuItem help = menu.findItem(R.id.menu_help);
              help.setVisible(false);
          }

        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so login and logout swap to match App.isLogin after
        // the user signs in or out.
        if(App.loginOn)
        {
            MenuItem login =  menu.findItem(R.id.menuLogin);
            MenuItem logout =  menu.findItem(R.id.menuLogout);
            if(App.isLogin)
            {
                logout.setVisible(true);
                login.setVisible(false);

            }else
            {
                logout.setVisible(false);
                login.setVisible(true);
            }
        }
        return true;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 is the request code openIssueBuy passes to startIntentSenderForResult.
		if (requestCode == 1001) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == RESULT_OK) {
				try {
					// The productId in the purchase JSON is the SKU, which maps back to an issue
					// in the repository; that issue then goes through openViewIssue, which opens
					// it or starts its download.
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					System.out.print("You have bought the " + sku + ". Excellent choice, adventurer!");

					Issue p = datasource.getIssueBySku(sku);
					openViewIssue(p.getDbId());
				}
				catch (JSONException e) {
					System.out.print("Failed to parse purchase data.");
					e.printStackTrace();
				}
			}
		}
	}

   /**
    * Timer callbacks run on the timer's own thread, so the adapter refresh is posted to the UI
    * thread, where views may be changed.
    */
   class UpdateTimeTask extends TimerTask {
      @Override
      public void run() {
         // refresh the download progress on the UI thread
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               IssueAdapter adapter = ((IssueAdapter)gridView1.getAdapter());
               adapter.updateIssues();
            }
         });
      }
   };


   /**
    * Installs the finished list and starts a refresh timer that first fires after 2 s and then
    * every 3 s.
    */
   public void onIssueFinish(ArrayList<Issue> list){
      gridView1.setAdapter(new IssueAdapter(this,list));
      autoupdate = new Timer();
      autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);

   }



    /**
     * Status 0 starts a download: the refresh timer starts if missing, the issue is queued with
     * the downloader controller and the tapped cell shows its progress bar. Otherwise the viewer
     * opens when status is 30 or more than 20% has arrived, and opening also stops the refresh
     * timer. For example, 30 of 100 gives 0.3 and opens, while 20 of 100 gives exactly 0.2 and
     * does nothing.
     */
    public void openViewIssue(int dbid){
        Issue iss = datasource.getIssue(dbid);
        if(iss.getDownloadStatus()==0)
        {
            if(autoupdate==null)
                startUpdate();
            App.getDownloaderController().addIssueforDownload(iss.getDbId());

            if(selectView!=null) {

                ProgressBar bar = (ProgressBar)selectView.findViewById(R.id.progressBar);
                TextView view = (TextView)selectView.findViewById(R.id.button);
                bar.setVisibility(View.VISIBLE);
                view.setBackgroundResource(R.drawable.tag_baixando);
                view.setText(getResources().getText(R.string.downloading));
            }

        }else if(iss.getDownloadStatus()==30 || (((float)iss.getDownloadActual()/(float)iss.getDownloadMax())>0.2))
        {
            openViewActivity(iss.getDbId(), iss.getDownloadStatus(), 0, iss.getBuy());
            if(autoupdate!=null) {
                autoupdate.cancel();
                autoupdate = null;
            }
        }
    }

	/**
	 * Asks the billing service (API version 3, type "inapp") for details of the SKU equal to the
	 * issue's ed value. For each returned product it requests a buy intent and launches it under
	 * request code 1001, so the result arrives in onActivityResult. A non-zero response code or a
	 * missing details list ends the flow with nothing shown, and exceptions are only printed.
	 */
	public void openIssueBuy(int dbid)
	{
		Issue p = datasource.getIssue(dbid);
		ArrayList<String> skuList = new  ArrayList<String>();

		skuList.add(p.getEd());

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		try {
			Bundle skuDetails = App.mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");

			if (response == 0) {
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				if (responseList != null) {
					for (String thisResponse : responseList) {
						JSONObject object = new JSONObject(thisResponse);
						String sku = object.getString("productId");
						String price =  object.getString("price");

						Bundle buyIntentBundle = App.mService.getBuyIntent(3, getPackageName(), sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						IntentSender itemIntent = pendingIntent.getIntentSender();

						startIntentSenderForResult(itemIntent, 1001,  new Intent(),  Integer.valueOf(0), Integer.valueOf(0),  Integer.valueOf(0));

					}
				}
			}
		} catch (RemoteException e)
		{
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Schedules UpdateTimeTask after 2 s and every 3 s after that; the null check keeps repeated
     * calls from stacking timers.
     */
    private void startUpdate() {
        if(autoupdate==null) {
            autoupdate = new Timer();
            autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
            indownload = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer stops while the activity is hidden; onResume restarts it when indownload is
        // set.
        if(autoupdate!=null) {
            autoupdate.cancel();
            autoupdate = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

            if(indownload) startUpdate();

        // Reruns the last search, or reloads all downloads when there was no query, so that
        // statuses changed while paused show up in the grid.
        String selection = (String) spinnerSearch.getSelectedItem();
        ArrayList<Issue> list;
        if (query == null) {
            list = datasource.getAllIssueDownloads();
        } else if (App.selectedCategoriesFilter.size()==0) {
            if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                list = datasource.searchInIssues(query, selection, App.lastcd);


            } else {
                list = datasource.searchInIssues(query, selection, "");


            }
        } else {
            if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                list = datasource.searchInIssuesByCategory(query, selection, App.lastcd, App.currentCategoryIdFilter, App.selectedCategoriesFilter);

            } else {
                list = datasource.searchInIssuesByCategory(query, selection, "", App.currentCategoryIdFilter, App.selectedCategoriesFilter);

            }
        }

        gridView1.setAdapter(new IssueAdapter(SearchableActivity.this,list));
    }
}
