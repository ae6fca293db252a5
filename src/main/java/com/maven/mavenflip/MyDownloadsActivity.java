/*
 * Shows the user's downloaded issues, favourite issues, favourite pages and post-its as horizontal
 * lists read from the read-only repository, with an empty-state text in place of any empty list.
 * The "content" intent extra picks which area is shown. While an issue is downloading, a Timer
 * waits 2 seconds and then fires every 3 seconds, switching to the UI thread to refresh the
 * downloads adapter. onPause cancels that timer and onResume restarts it once polling has begun.
 * updateAllGrids reloads the other lists on each resume and after a login change.
 */
package com.maven.mavenflip;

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
import com.maven.mavenflip.adapter.FavPagesAdapter;
import com.maven.mavenflip.adapter.IssueAdapter;
import com.maven.mavenflip.adapter.PostItAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MyDownloadsActivity extends MavenFlipBaseActivity {

    /**
     * Set in onCreate when the "content" extra is "downloads"; together with favoritePage it picks
     * which areas are visible.
     */
    private boolean downloadPage = false;
    private boolean favoritePage = false;
    private HorizontalListView gridMyDownloads;
    private HorizontalListView gridFavoritiesPages;
    private HorizontalListView gridFavorities;
    private HorizontalListView gridPostits;
    private Repository datasource;
    /**
     * Set whenever polling starts and cleared nowhere in this class, so after one download has
     * been seen, each onResume starts polling again.
     */
    private boolean indownload;
    /**
     * Null means no polling is running; startUpdate creates a timer only while this is null, and
     * onPause cancels it and sets it back to null.
     */
    private Timer autoupdate;
    private TextView textMyDownloads;
    private TextView textFavorities;
    private TextView textFavoritiesPages;
    private TextView textPostits;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_download);

        viewBackground = findViewById(R.id.linearLayout);

        // A missing extra gives null, and calling equals on the literals handles it, leaving both
        // page flags false.
        String content = super.getIntent().getStringExtra("content");

        downloadPage = "downloads".equals(content);
        favoritePage = "favorites".equals(content);

        if (favoritePage) {
            super.setTitle(getResources().getString(R.string.my_favorites));
        }

        datasource = App.getDatasourcereadonly();

        final ArrayList<Issue> myDownloads = datasource.getAllIssueDownloads();
        final ArrayList<Issue> myfavorities = datasource.getAllFavIssues();
        final ArrayList<Issue> myFavoritiesPages = datasource.getAllFavPage();
        final ArrayList<Issue> myPostIts = datasource.getAllPostIts();
        // Keep refreshing the list while any issue is still downloading
        for (Issue temp : myDownloads) {
            if (temp.getDownloadStatus() == 10 || temp.getDownloadStatus() == 20) {
                // The break means one timer is started however many issues are in progress.
                startUpdate();
                break;
            }
        }

        gridMyDownloads = (HorizontalListView) findViewById(R.id.gridMyDownloads);
        gridFavorities = (HorizontalListView) findViewById(R.id.gridFavorities);
        gridFavoritiesPages = (HorizontalListView) findViewById(R.id.gridFavoritiesPages);
        gridPostits = (HorizontalListView) findViewById(R.id.gridPostits);

        textMyDownloads = (TextView) findViewById(R.id.textMyDownloads);
        textFavorities = (TextView) findViewById(R.id.textFavorities);
        textFavoritiesPages = (TextView) findViewById(R.id.textPageFavority);
        textPostits = (TextView) findViewById(R.id.textPostits);

        gridMyDownloads.setAdapter(new IssueAdapter(this, myDownloads));
        // Only hides the grid and shows the text when the list is empty; updateAllGrids later
        // toggles both ways for the other lists.
        if (gridMyDownloads.getAdapter().getCount() == 0) {
            gridMyDownloads.setVisibility(View.GONE);
            textMyDownloads.setVisibility(View.VISIBLE);
        }

        gridFavorities.setAdapter(new IssueAdapter(this, myfavorities));
        gridFavoritiesPages.setAdapter(new FavPagesAdapter(this, myFavoritiesPages));

        // The post-it feature is switched by a string resource compared case-insensitively with
        // "true"; when it is off, the grid and its whole area are hidden.
        if (getResources().getString(R.string.postit).equalsIgnoreCase("true")) {

            gridPostits.setAdapter(new PostItAdapter(this, myPostIts));

            if (gridPostits.getAdapter().getCount() == 0) {
                gridPostits.setVisibility(View.GONE);
                textPostits.setVisibility(View.VISIBLE);
            }
        }

        else {
            gridPostits.setVisibility(View.GONE);

            LinearLayout areaPostIt = (LinearLayout)findViewById(R.id.areaPostIt);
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


        // Traced: "downloads" hides favourites and shows downloads; "favorites" shows favourites
        // and the second block hides downloads; any other value takes both else branches, so both
        // areas are visible.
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

        // The subscriber area is hidden when the user is logged in or the login feature is off;
        // updateAllGrids applies the same rule on later refreshes.
        if (App.isLogin == true || App.loginOn == false) {
            findViewById(R.id.AreaAssinante).setVisibility(View.GONE);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }



    /**
     * Rebuilds the favourites, post-it and favourite-page adapters from the repository and sets
     * each grid or its empty text visible. The downloads grid is not touched here; the timer and
     * the delete action refresh it.
     */
    public void updateAllGrids() {
        final ArrayList<Issue> myfavorities = datasource.getAllFavIssues();
        final ArrayList<Issue> myfavoritiesPages = datasource.getAllFavPage();
        final ArrayList<Issue> myPostIt = datasource.getAllPostIts();

        gridFavorities.setAdapter(new IssueAdapter(this, myfavorities));
        boolean noFavorities = gridFavorities.getAdapter().getCount() == 0;
        gridFavorities.setVisibility(noFavorities ? View.GONE : View.VISIBLE);
        textFavorities.setVisibility(noFavorities ? View.VISIBLE : View.GONE);
        gridFavorities.invalidate();

        if (getResources().getString(R.string.postit).equalsIgnoreCase("true")) {
            gridPostits.setAdapter(new PostItAdapter(this, myPostIt));
            gridPostits.setVisibility(myPostIt.isEmpty() ? View.GONE : View.VISIBLE);
            textPostits.setVisibility(myPostIt.isEmpty() ? View.VISIBLE : View.GONE);
        }
        gridFavoritiesPages.setAdapter(new FavPagesAdapter(this, myfavoritiesPages));
        gridFavoritiesPages.invalidate();
        gridFavoritiesPages.setVisibility(myfavoritiesPages.isEmpty() ? View.GONE : View.VISIBLE);
        textFavoritiesPages.setVisibility(myfavoritiesPages.isEmpty() ? View.VISIBLE : View.GONE);

        if (App.isLogin == false && App.loginOn == true) {
            findViewById(R.id.AreaAssinante).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.AreaAssinante).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context, menu);
        // Builds menu info whose targetView is the pressed view, with position and id 0, and hands
        // it to the superclass.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(v, 0, 0);
        info.targetView = v;
        super.onCreateContextMenu(menu, v, info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.delete:
                // The view's tag is read as an Integer issue id, and the delete runs only when a
                // tag is present. The downloads adapter is refreshed in either case.
                if (info.targetView.getTag() != null) {
                    App.deleteIssue((Integer) info.targetView.getTag());
                }
                datasource.getAllIssueDownloads();
                IssueAdapter adapter = ((IssueAdapter) gridMyDownloads.getAdapter());
                adapter.updateAllIssues();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }


    /**
     * Replaces the downloads list and starts a new polling timer. Any earlier timer is
     * cancelled first, and startUpdate will not create another while this one is set.
     */
    public void onIssueFinish(ArrayList<Issue> meuscadernos) {
        gridMyDownloads.setAdapter(new IssueAdapter(this, meuscadernos));

        if (autoupdate != null) {
            autoupdate.cancel();
        }
        autoupdate = new Timer();
        // Marking a download as running lets onResume restart polling after this timer is
        // cancelled in onPause.
        indownload = true;
        autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);

    }

    public void onThumbFinishDownload() {
    }

    @Override
    public void openViewIssue(int clickedItem) {

        Issue issueCaixa = datasource.getIssue(clickedItem);

        // An issue with no stored pages is queued for download by its db id and not opened.
        // Otherwise the viewer opens for status 30 or past 20% downloaded. For example, 15 of 60
        // gives 0.25 and opens, while 10 of 60 gives 0.167 and does nothing. The float cast keeps
        // the division from truncating to 0. A zero max gives Infinity, which opens, or NaN for
        // 0/0, which does not.
        if (datasource.getAllPage(issueCaixa.getDbId(), false).isEmpty()) {
            App.getDownloaderController().addIssueforDownload(issueCaixa.getDbId());
        } else if (issueCaixa.getDownloadStatus() == 30
                || (float) issueCaixa.getDownloadActual() / issueCaixa.getDownloadMax() > 0.2) {
            openViewActivity(issueCaixa.getDbId(), issueCaixa.getDownloadStatus(), 0, issueCaixa.getBuy());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mydownload, menu);

        // Each item is looked up and hidden only if the inflated menu contains it.
        if(App.loginOn == false){

            if(menu.findItem(R.id.menuLogin) != null)
                menu.findItem(R.id.menuLogin).setVisible(false);


            if(menu.findItem(R.id.menuLogout) != null)
                menu.findItem(R.id.menuLogout).setVisible(false);
        }

        if(App.languageOn == false){

            if(menu.findItem(R.id.menu_language) != null)
                menu.findItem(R.id.menu_language).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // With login on, exactly one of login or logout is shown, based on App.isLogin. With login
        // off, the visibility set in onCreateOptionsMenu stays.
        if (App.loginOn) {
            MenuItem menuLogin = menu.findItem(R.id.menuLogin);
            MenuItem menuLogout = menu.findItem(R.id.menuLogout);

            if (App.isLogin) {
                if (menuLogout != null)
                    menuLogout.setVisible(true);

                if (menuLogin != null)
                    menuLogin.setVisible(false);
            } else {
                if (menuLogout != null)
                    menuLogout.setVisible(false);

                if (menuLogin != null)
                    menuLogin.setVisible(true);
            }
        }
        return true;
    }

    /**
     * Timer runs this on its own background thread, so the adapter refresh is posted to the UI
     * thread, where view work must happen.
     */
    class UpdateTimeTask extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    IssueAdapter adapter = ((IssueAdapter) gridMyDownloads.getAdapter());
                    adapter.updateIssues();
                }
            });
        }
    }

    private void startUpdate() {
        // A cancelled Timer cannot be rescheduled, which is why a new Timer is created after
        // onPause cleared the old one.
        if (autoupdate == null) {
            autoupdate = new Timer();
            autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
            indownload = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lists are reloaded on each return to the screen, so changes made elsewhere show up.
        updateAllGrids();
        if (indownload) {
            startUpdate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling stops further runs, and setting the field to null lets startUpdate build a
        // fresh timer on resume.
        if (autoupdate != null) {
            autoupdate.cancel();
            autoupdate = null;
        }
    }

    @Override
    public void openLogin(View view) {
        openLogin();
    }

    @Override
    public void updateLogin() {
        // The grid refresh is posted to the UI thread so that callers on other threads do not
        // touch views directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateAllGrids();
            }
        });
    }

    protected void onFinishPublish(Bundle filters) {

    }

    public boolean isDownloadPage() {
        return downloadPage;
    }

    public boolean isFavoritePage() {
        return favoritePage;
    }
}
