/*
 * Shows a grid of issues, either those matching a search query from an ACTION_SEARCH intent or,
 * for any other intent, the downloaded issues from the read-only repository. The search runs again
 * when the spinner's search type changes, when a new search intent arrives and on every resume,
 * and each run puts a new IssueAdapter on the grid. While a listed issue has download status 10 or
 * 20, or after openViewIssue queues a download, a Timer refreshes the adapter every 3 s on the UI
 * thread. onPause cancels that timer and onResume restarts it once indownload is set. Category
 * filtering uses the shared App.selectedCategoriesFilter, which onCreate resets and fills before
 * any other handler reads it.
 */
package com.maven.mavenflip.view.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.AppMenu;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.view.adapter.IssueAdapter;
import com.maven.mavenflip.view.dialog.BuyDialog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchableActivity extends MavenFlipBaseActivity{


    private Repository datasource;
    private String query;
    private Timer autoupdate;
    private boolean indownload;
    private View selectView;

    private GridView gridViewIssue;
    private Spinner spinnerSearch;
    private View view;

    private TextView categorySearch;
    private TextView cancelCategorySearch;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        viewBackground = findViewById(R.id.linearLayout);

        cancelCategorySearch = (TextView) findViewById(R.id.cancel_category_search);
        categorySearch = (TextView) findViewById(R.id.category_search);

        // The list is rebuilt here so a filter left over from an earlier screen does not apply. An
        // empty list later tells the spinner, onNewIntent and onResume to use searchInIssues
        // instead of searchInIssuesByCategory.
        datasource = App.getDatasourceReadonly();
        App.selectedCategoriesFilter = new ArrayList<>();

        Intent intent = getIntent();

        ArrayList<Issue> lista;

        // Without a search action, query stays null, and onResume then lists downloads again.
        if  (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            // A value of -1 means no category, so selectedCategoriesFilter stays empty.
            if(App.currentCategoryIdFilter == -1){
                // App.lastcd is passed only when the jumpPublish string is not "true" and lastcd
                // is non-empty; otherwise an empty string goes in its place. This first search
                // passes the query as the second argument too, where later searches pass the
                // spinner selection.
                if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                    lista = datasource.searchInIssues(query, query, App.lastcd);
                } else {
                    lista = datasource.searchInIssues(query, query, "");
                }
            } else {
                // Collects the category and two levels of its children. For example, category 5
                // with children 6 and 7, where 7 has child 8, gives [5, 6, 7, 8]. Deeper levels
                // are not added.
                App.selectedCategoriesFilter.add(App.currentCategoryIdFilter);
                AppMenu parent = App.findAppMenuById(App.currentCategoryIdFilter);
                if(parent != null && parent.filhos != null){
                    for (AppMenu appMenuChild : parent.filhos) {
                        App.selectedCategoriesFilter.add(appMenuChild.id);
                        if(appMenuChild.filhos != null) {
                            for (AppMenu appMenuSubSub : appMenuChild.filhos) {
                                App.selectedCategoriesFilter.add(appMenuSubSub.id);
                            }
                        }
                    }
                }
                if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                    lista = datasource.searchInIssuesByCategory(query, query, App.lastcd, App.currentCategoryIdFilter, App.selectedCategoriesFilter);
                } else {
                    lista = datasource.searchInIssuesByCategory(query, query, "", App.currentCategoryIdFilter, App.selectedCategoriesFilter);
                }
            }
        } else {
            lista = datasource.getAllIssueDownloads();
        }

        // One issue with status 10 or 20 is enough to start polling, so the loop stops at the
        // first match.
        for (Issue issueTmp : lista) {
            if(issueTmp.getDownloadStatus() == 10 || issueTmp.getDownloadStatus() == 20){
                startUpdate();
                break;
            }
        }


        spinnerSearch = (Spinner) findViewById(R.id.spinnerSearch);

        view = findViewById(R.id.view);
        view.setVisibility(View.VISIBLE);
        // The divider view takes the theme's font color when one is set, else the text_color
        // resource.
        if(App.mavenTheme != null && App.mavenTheme.hasColorFontColor()){
            view.setBackgroundColor(App.mavenTheme.getColorFontColor());
        }else{
            view.setBackgroundColor(getResources().getColor(R.color.text_color));
        }

        gridViewIssue = (GridView) findViewById(R.id.gridview1);
        gridViewIssue.setAdapter(new IssueAdapter(this, lista));

        ArrayList<String> spinnerArray = datasource.getSearchType();
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A Spinner usually reports its initial selection once laid out, so the listener below
        // also runs the search again with the first search type soon after onCreate.
        spinnerSearch.setAdapter(spinnerArrayAdapter);

        gridViewIssue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,View v, int position, long id ) {
                openIssue(parent,v,position,id);
            }
        });
        spinnerSearch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected search type becomes the second search argument, while the query
                // typed earlier stays the same.
                String select = (String)parent.getItemAtPosition(position);
                ArrayList<Issue> lista;
                if(App.selectedCategoriesFilter.size() == 0) {
                    if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                        lista = datasource.searchInIssues(query, select, App.lastcd);
                    } else {
                        lista = datasource.searchInIssues(query, select, "");
                    }
                } else {
                    if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                        lista = datasource.searchInIssuesByCategory(query, select, App.lastcd, App.currentCategoryIdFilter, App.selectedCategoriesFilter);
                    } else {
                        lista = datasource.searchInIssuesByCategory(query, select, "", App.currentCategoryIdFilter, App.selectedCategoriesFilter);
                    }
                }
                gridViewIssue.setAdapter(new IssueAdapter(SearchableActivity.this, lista));
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });

        //OVERRIDE ACTIONBAR HOME BUTTON
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        ArrayList<Issue> lista;

        // The category filter built in onCreate is kept, so a new query still searches the same
        // categories.
        if  (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            String select = (String)spinnerSearch.getSelectedItem();
            if(App.selectedCategoriesFilter.size() == 0) {
                if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                    lista = datasource.searchInIssues(query, select, App.lastcd);
                } else {
                    lista = datasource.searchInIssues(query, select, "");
                }
            } else {
                if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                    lista = datasource.searchInIssuesByCategory(query, select, App.lastcd, App.currentCategoryIdFilter, App.selectedCategoriesFilter);
                } else {
                    lista = datasource.searchInIssuesByCategory(query, select, "", App.currentCategoryIdFilter, App.selectedCategoriesFilter);
                }
            }
        } else {
            lista = datasource.getAllIssueDownloads();
        }

        gridViewIssue = (GridView) findViewById(R.id.gridview1);
        gridViewIssue.setAdapter(new IssueAdapter(this, lista));
        // This listener replaces the one set in onCreate. It queues the clicked position in the
        // adapter first and then chooses by access type: a paid issue not yet bought opens
        // BuyDialog, a subscriber issue needs a login before opening, and any other issue opens
        // directly.
        gridViewIssue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,View v, int position, long id ) {

                Issue issueclick = (Issue) parent.getItemAtPosition(position);
                Publish publish = datasource.getPublish(issueclick.getIdPublish());

                TextView buttonDown = (TextView) v.findViewById(R.id.button);
                // Kept so openViewIssue can show the progress bar and the downloading label on
                // this cell.
                selectView = v;

                IssueAdapter adapter = ((IssueAdapter)gridViewIssue.getAdapter()) ;
                adapter.downloadIssues(position);

                // Access is compared in lower case with the type_access_buy string. getBuy() equal
                // to 1 skips the dialog. The return prevents the issue from opening until it is
                // bought.
                if(issueclick.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy)) && issueclick.getBuy() != 1){
                    BuyDialog buyDialog = new BuyDialog(SearchableActivity.this, issueclick, publish);
                    buyDialog.show(getFragmentManager(), "loginbuy");
                    return;
                }

                if(issueclick.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante))){
                    if(!App.isLogin){
                        openLogin();
                    } else {
                        openViewIssue(issueclick.getDbId());
                    }
                }else{
                    // At status 0 the label changes at once, before openViewIssue queues the
                    // download.
                    if(issueclick.getDownloadStatus() == 0){
                        buttonDown.setText(getResources().getText(R.string.downloading));
                        buttonDown.setBackgroundResource(R.drawable.tag_baixando);
                    }
                    openViewIssue(issueclick.getDbId());
                }



            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.publish, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Connects the SearchView to this activity's searchable configuration, so a search sends
        // ACTION_SEARCH back here.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));


        if(!App.loginOn){
            menu.findItem(R.id.menuLogin).setVisible(false);
            menu.findItem(R.id.menuLogout).setVisible(false);
        }

        if (!App.languageOn) {
            menu.findItem(R.id.menu_language).setVisible(false);
        }

        menu.findItem(R.id.action_contact).setVisible(true);
        menu.findItem(R.id.myDownloads);
        // The search item is hidden on this screen. The filter item is shown only when the
        // navigationDrawer flag is true.
        menu.findItem(R.id.search).setVisible(false);
        if (getResources().getBoolean(R.bool.navigationDrawer)){
            menu.findItem(R.id.filter).setVisible(true);
        }

        // The help item is hidden when this screen has no help text.
        if(getResources().getString(R.string.help_searchable).isEmpty()){
            menu.findItem(R.id.menu_help).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is shown, so the login and logout items follow App.isLogin.
        // When loginOn is false, both items were already hidden in onCreateOptionsMenu.
        if(App.loginOn) {
            MenuItem logon = menu.findItem(R.id.menuLogin);
            MenuItem logoff = menu.findItem(R.id.menuLogout);
            if (App.isLogin) {
                logoff.setVisible(true);
                logon.setVisible(false);
            } else {
                logoff.setVisible(false);
                logon.setVisible(true);
            }
        }
        return true;
    }

    /**
     * Shows the given issues and starts polling after 2 s, then every 3 s. Unlike startUpdate it
     * does not check autoupdate and does not set indownload, so onResume does not restart this
     * timer.
     */
    public void onIssueFinish(ArrayList<Issue> issues) {
        gridViewIssue.setAdapter(new IssueAdapter(this, issues));
        autoupdate = new Timer();
        autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
    }

    protected void onFinishPublish(Bundle data) {

    }


    @Override
    public void openViewIssue(int idIssue) {
        // Status 0 queues a download and keeps the user on the grid. Status 30, or more than 20%
        // downloaded, opens the viewer. For example, 3 of 10 parts gives 0.3 and opens the issue,
        // while 2 of 10 gives exactly 0.2 and does nothing. Any other state does nothing.
        Issue issue = datasource.getIssue(idIssue);
        if(issue.getDownloadStatus() == 0){
            startUpdate();
            App.getDownloaderController().addIssueForDownload(issue.getDbId());

            // selectView is set only by the click listener registered in onNewIntent. When it is
            // null, the download is still queued but no cell changes.
            if(selectView != null) {
                ProgressBar progressBarTmp = (ProgressBar) selectView.findViewById(R.id.progressBar);
                TextView buttonDown = (TextView) selectView.findViewById(R.id.button);
                progressBarTmp.setVisibility(View.VISIBLE);
                buttonDown.setBackgroundResource(R.drawable.tag_baixando);
                buttonDown.setText(getResources().getText(R.string.downloading));
            }

        }else if(issue.getDownloadStatus() == 30 ||
                (float)issue.getDownloadActual() / (float)issue.getDownloadMax() > 0.2){
            openViewActivity(issue.getDbId(), issue.getDownloadStatus(), 0, issue.getBuy());
            // Polling stops because the viewer is taking over. The null lets startUpdate create a
            // new Timer later.
            if(autoupdate != null) {
                autoupdate.cancel();
                autoupdate = null;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 with RESULT_OK is handled. The SKU is read from the productId
        // field of the purchase JSON, and the matching issue goes through openViewIssue. A parse
        // error is only printed.
        if (requestCode == 1001) {
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    System.out.print("You have bought the " + sku + ". Excellent choice, adventurer!");
                    openViewIssue(datasource.getIssueBySku(sku).getDbId());
                }
                catch (JSONException e) {
                    System.out.print("Failed to parse purchase data.");
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Timer tasks run on the timer's own thread, so the adapter refresh is posted to the UI
     * thread, where views must be changed.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {

            runOnUiThread(new Runnable() {
                public void run() {

                    IssueAdapter ia = (IssueAdapter) gridViewIssue.getAdapter();
                    ia.updateIssues();


                }
            });
        }
    }

    /**
     * Does nothing while a timer exists, so repeated calls never stack timers. The first refresh
     * comes after 2000 ms and then every 3000 ms. indownload is never set back to false in this
     * class, so every later resume restarts polling.
     */
    private void startUpdate() {
        if(autoupdate == null) {
            autoupdate = new Timer();
            autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
            indownload = true;
        }
    }

    @Override
    protected void onPause() {
        // A cancelled Timer cannot be scheduled again. Clearing the field lets startUpdate create
        // a new one on resume.
        if(autoupdate != null) {
            autoupdate.cancel();
            autoupdate = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(indownload){
            startUpdate();
        }

        // This also runs right after onCreate, so the grid is queried again with the spinner's
        // current type. A null query means the activity was not opened by a search, so downloads
        // are listed.
        String select = (String)spinnerSearch.getSelectedItem();

        ArrayList<Issue> lista;
        if (query == null) {
            lista = datasource.getAllIssueDownloads();
        } else if(App.selectedCategoriesFilter.size() == 0) {
            if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                lista = datasource.searchInIssues(query, select, App.lastcd);
            } else {
                lista = datasource.searchInIssues(query, select, "");
            }
        } else {
            if (!getResources().getString(R.string.jumpPublish).equalsIgnoreCase("true") && !App.lastcd.equals("")) {
                lista = datasource.searchInIssuesByCategory(query, select, App.lastcd, App.currentCategoryIdFilter, App.selectedCategoriesFilter);
            } else {
                lista = datasource.searchInIssuesByCategory(query, select, "", App.currentCategoryIdFilter, App.selectedCategoriesFilter);
            }
        }
        gridViewIssue.setAdapter(new IssueAdapter(this, lista));
    }

}
