/*
 * Shows a newsstand screen with horizontal lists of categories, news issues and publications, all
 * read from the read-only repository, plus a category spinner, an optional banner web view and
 * action-bar tabs. Selecting a tab calls updateContent, which replaces all three list adapters
 * with data filtered by that tab's id, or unfiltered for the first tab. While App.loadingPublishs
 * is true, a shared Timer runs UpdateTimePublishsTask and then UpdateTimeNewsTask on the UI thread
 * to refresh the lists until loading ends. onDestroy cancels the timer and sets it to null, and
 * the tasks check for null before they reschedule. When the jumpNewsStand resource reads "true",
 * the activity starts PublishActivity instead of building its layout, and onResume finishes it.
 */
package com.maven.mavenflip.view.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import co.mobiwise.fastgcm.GCMListener;

import com.devsmart.android.ui.HorizontalListView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.maven.common.push.PushGCMUtil;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.HandsUtil;
import com.maven.mavenflip.view.adapter.CategoryAdapter;
import com.maven.mavenflip.view.adapter.IssueAdapter;
import com.maven.mavenflip.view.adapter.PublishAdapter;
import com.maven.mavenflip.view.adapter.SpinCategoriesAdapter;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class NewsStandActivity extends MavenFlipBaseActivity implements IssueAdapter.CustomListListener, GCMListener {

    /**
     * Request code passed to getErrorDialog in checkPlayServices, so the result of the Play
     * Services recovery dialog comes back to this activity tagged with it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    SharedPreferences prefs;
    private LinearLayout progressBarCenter;

    private HorizontalListView gridCategories;
    private HorizontalListView gridPublishs;
    private HorizontalListView gridNews;
    private Spinner spinnerCategories;

    /**
     * Tab titles, one tab per entry; capId below is read with the same index, so tabs_id needs at
     * least as many entries as tabs_tit or updateContent goes out of bounds.
     */
    private String[] capTabs;
    private String[] capId;

    private Repository datasource;

    /**
     * Shared by both polling tasks; null means the activity has been destroyed and no more tasks
     * may be scheduled.
     */
    private Timer timer;
    private GridView gridView;
    private WebView webView;
    ActionBar actionBar;

    static final String TAG = "GCMDemo";
    Context context;

    AtomicInteger msgId = new AtomicInteger();
    String regid;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Kept for updateContent, saveLanguage and getRegistrationId, which all query or write
        // through this same repository.
        datasource = App.getDatasourceReadonly();
        // Registers this activity as the GCMListener, so the push callbacks below arrive here and
        // are passed on to PushGCMUtil.
        PushGCMUtil.registerListener(this);
        Log.d("maven gcm", "Newsstand on create ");
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The comparison ignores case, so "True" or "TRUE" also skips the newsstand; any other
        // value, including an empty string, shows it.
        boolean jumpNewsStand = getResources().getString(R.string.jumpNewsStand).equalsIgnoreCase("true");

        if (!jumpNewsStand){
            // Window features must be requested before setContentView, otherwise Android throws,
            // so this comes first.
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            setProgressBarIndeterminateVisibility(true);

            setContentView(R.layout.activity_newsstand);

            viewBackground = findViewById(R.id.activity_view);
            gridCategories= (HorizontalListView)findViewById(R.id.gridCategories);
            gridNews= (HorizontalListView)findViewById(R.id.gridNews);
            gridPublishs= (HorizontalListView)findViewById(R.id.gridPublishs);
            spinnerCategories= (Spinner)findViewById(R.id.spinnerCategories);
            progressBarCenter= (LinearLayout)findViewById(R.id.progressCenter);

            gridCategories.setAdapter(new CategoryAdapter(this, datasource.getAllCategoryWithPublish()));
            gridNews.setAdapter(new IssueAdapter(this, datasource.getAllNewsIssues()));
            gridPublishs.setAdapter(new PublishAdapter(this, datasource.getPublishsLimit(20)));


            spinnerCategories.setAdapter(new SpinCategoriesAdapter(this, android.R.layout.simple_spinner_item, datasource.getCategoryArray(6)));
            spinnerCategories.setSelection(0);
            spinnerCategories.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // A negative id leaves the spinner alone, id 0 opens the full category list
                    // and any positive id opens that category. The selection is then reset to
                    // position 0 so the same entry can be picked again, because the spinner only
                    // reports changes; if the entry at position 0 has a negative id, that reset
                    // triggers nothing more.
                    if (((Category)parent.getItemAtPosition(position)).getCategoryId()>-1)
                    {
                        if (((Category)parent.getItemAtPosition(position)).getCategoryId()!=0)
                            openCategory(((Category)parent.getItemAtPosition(position)).getCategoryId());
                        else
                            openCategories(null);
                        spinnerCategories.setSelection(0);
                    }



                }

                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing.
                }
            });



            webView = (WebView)findViewById(R.id.webView);
            // The banner is shown only when urlBannerNewsStand is non-empty; load errors show a
            // short toast with the error description.
            if (!getResources().getString(R.string.urlBannerNewsStand).equals("")){
                webView.setWebViewClient(new WebViewClient() {
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Toast.makeText(getApplicationContext(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
                    }
                });
                webView.loadUrl(getResources().getString(R.string.urlBannerNewsStand));
                webView.setVisibility(View.VISIBLE);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setBackgroundColor(Color.TRANSPARENT);
            }

            // If publications are still loading, polling starts after 100 ms and the progress
            // indicators stay up until it ends. Otherwise they are hidden only when both the
            // category list and the publication list have items; if either is empty, they stay
            // visible.
            if (App.loadingPublishs){
                timer = new Timer();
                timer.schedule(new UpdateTimePublishsTask(), 100);
            }else if (gridCategories.getAdapter().getCount()!=0 && gridPublishs.getAdapter().getCount()!=0){
                setProgressBarIndeterminateVisibility(false);
                progressBarCenter.setVisibility(View.INVISIBLE);
            }


            gridCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {

                    openCategory(((Category)parent.getItemAtPosition(position)).getCategoryId());
                }
            });



            gridPublishs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {

                    openpublish(((Publish)parent.getItemAtPosition(position)).getCd());
                }
            });


            // Tabs de Categorias
            actionBar = getSupportActionBar();
            // Each tab added below uses the same listener, whose onTabSelected reloads all three
            // lists through updateContent with the tab's position.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            ActionBar.TabListener tabListener = new ActionBar.TabListener() {
                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

                }

                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    updateContent(tab.getPosition());



                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

                }
            };
            capTabs = getResources().getStringArray(R.array.tabs_tit);
            capId = getResources().getStringArray(R.array.tabs_id);
            // Tab i shows capTabs[i]; its position later selects capId[i] as the filter.
            for (int i = 0; i < capTabs.length; i++) {
                actionBar.addTab(
                        actionBar.newTab()
                                .setText(capTabs[i])
                                .setTabListener(tabListener));
            }


            tratarOpenPush();

            // HandsUtil asks for location access from here; the answer comes back in
            // onRequestPermissionsResult.
            HandsUtil.startGPSService(NewsStandActivity.this);
        }else{

            // In this branch no layout is set and the grid, spinner and action-bar fields stay
            // null, which is why onResume finishes before touching them.
            Intent intentNews = new Intent(NewsStandActivity.this, PublishActivity.class);
            startActivity(intentNews);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int [] grantResults) {
        // Only the HandsUtil location request code is routed to HandsUtil; every other result goes
        // to the superclass.
        if(requestCode == HandsUtil.REQUEST_LOCATION) {
            HandsUtil.onRequestPermissionResult(NewsStandActivity.this, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Position 0 loads everything; any other position filters by capId[pos], so tab 2 queries
     * categories, news issues and publications for capId[2]. Publications are capped at 20 in both
     * branches. Each call builds new adapters, so the lists lose their scroll position.
     */
    private void updateContent(int pos){
        if (pos==0){
            gridCategories.setAdapter(new CategoryAdapter(this, datasource.getAllCategoryWithPublish()));
            gridNews.setAdapter(new IssueAdapter(this, datasource.getAllNewsIssues()));
            gridPublishs.setAdapter(new PublishAdapter(this, datasource.getPublishsLimit(20)));
        }else{

            gridCategories.setAdapter(new CategoryAdapter(this, datasource.getAllCategoryWithPublish(capId[pos])));
            gridNews.setAdapter(new IssueAdapter(this, datasource.getAllNewsIssues(capId[pos])));
            gridPublishs.setAdapter(new PublishAdapter(this, datasource.getPublishsLimit(20, capId[pos])));

        }
    }



    @Override
    protected  void onResume() {
        super.onResume();
        // The activity finishes when the jump flag is set, so returning here from PublishActivity
        // closes it. The return also skips App.onResume and avoids gridNews, which is null in that
        // mode.
        boolean jumpNewsStand = getResources().getString(R.string.jumpNewsStand).equalsIgnoreCase("true");
        if (jumpNewsStand){
            NewsStandActivity.this.finish();
            return;
        }else{


            ((IssueAdapter) gridNews.getAdapter()).notifyDataSetInvalidated();
            // If either loading flag is still set, the lists are rebuilt for the selected tab so
            // they pick up rows stored while the activity was hidden; the null checks cover an
            // action bar with no selected tab.
            if (App.loadingPublishs || App.loadingIssues) {
                if (actionBar != null && actionBar.getSelectedTab() != null) {
                    updateContent(actionBar.getSelectedTab().getPosition());
                }

            }
        }

        App.onResume();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops queued tasks, and setting the field to null makes any runnable already
        // posted to the UI thread return before it calls schedule, which would throw on a
        // cancelled Timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
        // The logo view may be absent, for example when the jump mode set no layout; a logo held
        // in App wins over the bundled drawable.
        ImageView logo = (ImageView)findViewById(R.id.logo);
        if (logo!=null)
        {
            if (App.logo!=null)
                logo.setImageDrawable(App.logo);
            else
                logo.setImageResource(R.drawable.logo);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.publish, menu);

        // Connects the search action view to this component's searchable configuration, so
        // submitted queries go to the search setup declared for this activity.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        if (searchView != null)
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));


        // Items are hidden according to the App feature flags; contact is always shown, and the
        // related-apps item follows App.appRelatedOn both ways.
        if (!App.loginOn){
            menu.findItem(R.id.menuLogin).setVisible(false);
            menu.findItem(R.id.menuLogout).setVisible(false);
        }

        if (!App.languageOn){
            menu.findItem(R.id.menu_language).setVisible(false);
        }

        if (!App.newsOn){
            menu.findItem(R.id.menu_news).setVisible(false);
        }
        if (!App.aboutOn){
            menu.findItem(R.id.menu_sobre).setVisible(false);
        }

        MenuItem menuAbout= (MenuItem)menu.findItem(R.id.action_contact);
        menuAbout.setVisible(true);

        if(App.appRelatedOn) {
            menu.findItem(R.id.menuAppRelated).setVisible(true);
        } else {
            menu.findItem(R.id.menuAppRelated).setVisible(false);
        }

        // An empty help_NewsStand text hides the help item, since there would be nothing to show.
        String helpTxt =  getResources().getString(R.string.help_NewsStand);
        if(helpTxt.isEmpty())
            menu.findItem(R.id.menu_help).setVisible(false);


        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {

        // Runs each time the menu is prepared, so login and logout follow the current App.isLogin
        // with exactly one of them shown. With login off, both stay hidden as set in
        // onCreateOptionsMenu.
        if (App.loginOn){
            MenuItem menuItem = (MenuItem)menu.findItem(R.id.menuLogin);
            MenuItem menuLogoutItem = (MenuItem)menu.findItem(R.id.menuLogout);
            if(App.isLogin) {
                menuLogoutItem.setVisible(true);
                menuItem.setVisible(false);
            } else {
                menuLogoutItem.setVisible(false);
                menuItem.setVisible(true);
            }
        }
        return true;
    }

    @Override
    public void saveLanguage(String lang) {
        // The language is stored under the LANGUAGE config key before the restart, so the
        // recreated activity can load its texts in the new language.
        datasource.setConfig("LANGUAGE", lang);
        restartActivity();
    }


    /**
     * Checks that Google Play Services is available; shows the recovery dialog
     * when possible, otherwise closes the activity.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("PUSH MAVENFLIP", "This device is not supported.");
                finish();
            }
            // False is returned in both failure cases, including after finish() on a device that
            // cannot recover.
            return false;
        }
        return true;
    }


    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId() {
        String registrationId = datasource.getConfig("GCM_ID");
        if (registrationId .isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        return registrationId ;
    }


    public void onReceive(Context context, Intent intent) {

        // Only the REGISTRATION action reaches handleRegistration; RECEIVE and any other action
        // fall through with no effect.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            // Incoming messages are not handled here.
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        intent.getStringExtra("registration_id");
        if (intent.getStringExtra("error") != null) {
            return;
        }
        intent.getStringExtra("unregistered");
    }

    @Override
    public void onDeviceRegisted(String aRegistrationId) {
        // Each GCM callback is forwarded unchanged to PushGCMUtil.
        PushGCMUtil.onDeviceRegisted(aRegistrationId);
    }

    @Override
    public void onMessage(String message, Bundle msgExtras) {
        PushGCMUtil.onMessage(message, msgExtras);
    }

    @Override
    public void onPlayServiceError() {
        PushGCMUtil.onPlayServiceError();
    }

    @Override
    public void onIssueClick(Issue issue) {

    }

    @Override
    public void onFavClick(Issue issue) {

    }

    @Override
    public void onButtonClick(Issue issue) {

    }


    /**
     * Polls on the UI thread until App.loadingPublishs turns false, rescheduling itself every 100
     * ms. It then reloads all lists once for the selected tab and hands over to UpdateTimeNewsTask
     * after 3 s. The shared Timer must still be live, because schedule throws on a cancelled timer.
     */
    class UpdateTimePublishsTask extends TimerTask {
        public void run() {

            NewsStandActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // The runnable may run after onDestroy, because it was posted before the timer
                    // was cancelled, so a null timer ends it.
                    if (timer == null) return;
                    if (!App.loadingPublishs){
                        // With no selected tab, position 0 (all content) is used. If loading ends
                        // after about 350 ms, checks run at about 100, 200, 300 and 400 ms; the
                        // fourth reloads the lists, hides the progress views and queues the news
                        // refresh for about 3.4 s.
                        updateContent(actionBar.getSelectedTab() != null ? actionBar.getSelectedTab().getPosition() : 0);
                        timer.schedule(new UpdateTimeNewsTask(), 3000);
                        setProgressBarIndeterminateVisibility(false);
                        progressBarCenter.setVisibility(View.INVISIBLE);
                    }else{
                        // A new task instance is needed each time, because a TimerTask cannot be
                        // scheduled twice.
                        timer.schedule(new UpdateTimePublishsTask(), 100);
                    }
                }
            });
        }
    }

    /**
     * Reloads the lists for the selected tab, then polls again every 10 s while App.loadingIssues
     * is true.
     */
    class UpdateTimeNewsTask extends TimerTask {
        public void run() {

            NewsStandActivity.this.runOnUiThread(new Runnable() {
                public void run() {

                        if (timer == null) return;
                        // The lists are reloaded once on every run; further runs are queued 10 s
                        // apart only while App.loadingIssues stays true, so the first run after it
                        // turns false is the last.
                        updateContent(actionBar.getSelectedTab() != null ? actionBar.getSelectedTab().getPosition() : 0);
                        if (App.loadingIssues){
                            timer.schedule(new UpdateTimeNewsTask(), 10000);
                        }

                }
            });
        }
    }



}
