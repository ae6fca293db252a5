/*
 * Shows issues in a grid, narrowed by cd when it is set, and keeps that grid current. Each reload
 * picks a repository query from the same few inputs and binds a new or updated IssueAdapter to
 * mGridview1 or expandedGridView. Those inputs are whether filtro_ano_inicial turns on the date
 * filter, whether cd is set, App.currentCategoryIdFilter, and blurMode, which also fills a header
 * from the first issue through blurView. Two timers share the polling: timer runs one-shot reload
 * tasks that retry every second while App.loadingIssues is set, and autoupdate runs UpdateTimeTask
 * every three seconds while any issue is at download status 10 or 20. stopUpdate cancels both, and
 * onStop calls it. onCreate also stores prices from the billing service and shows background
 * images and random banners, while the options menu, the navigation drawer and the EventBus
 * subscriptions (active between onResume and onStop) react to login, search, category and refresh
 * changes.
 */
package com.maven.mavenflip.util;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.NavigationDrawerFragment;
import com.maven.mavenflip.R;
import com.maven.mavenflip.adapter.IssueAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.events.EventChangeCategoryLayout;
import com.maven.mavenflip.events.EventUpdateIssueList;
import com.maven.mavenflip.events.RefreshListIssue;
import com.maven.mavenflip.model.AppMenu;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Receives swipe-to-refresh callbacks through onRefresh and drawer selections through
 * onNavigationDrawerItemSelected. Both lead to a new query and a rebinding of whichever grid
 * blurMode selects.
 */
public class ListIssueActivity extends MavenFlipBaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, NavigationDrawerFragment.NavigationDrawerCallbacks {

    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Grid used outside blur mode. The download polling in startUpdate, stopUpdate and
     * UpdateTimeTask inspects only this grid's adapter, in blur mode as well.
     */
    public GridView mGridview1;
    private WebView mWebViewTopoI;
    private ImageView mImgFundo;
    /**
     * Publication looked up by cd and reassigned by most reload paths. While it is null, onCreate
     * loads no background image and no banners.
     */
    private Publish actualPublish;
    /**
     * Set from the current configuration in onCreate and Banner. True picks the landscape
     * background and the lateral banner; false picks the portrait background with the top and
     * bottom banners.
     */
    private boolean landscape;
    /**
     * Taken from the intent extra "cd", or from R.string.cd when the extra is empty. An empty
     * value selects the queries without a cd argument. Because cd.equals is called on every reload
     * path, it must hold a string once onCreate has run.
     */
    private String cd;
    private WebView mWebViewLateralI;
    private WebView mWebViewRodapeI;

    /**
     * Year and month filters, filled by initSpinners and shown only when filtro_ano_inicial is
     * set. onRefresh still resets the month spinner to position 0 in every configuration, and
     * onResume tints both spinners.
     */
    private Spinner spinnerYear;
    private Spinner spinnerMonth;
    private LinearLayout llSpinners;
    /**
     * Divider shown together with the spinners, tinted with the theme font color or with
     * text_color.
     */
    private View view;

    /**
     * Assigned only in drawer mode by initDrawer. onResume checks it for null before reloading its
     * menu.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    private CharSequence mTitle;

    /**
     * Search action found in onCreateOptionsMenu. onResume collapses it, so the search view is
     * closed whenever the screen comes back.
     */
    private MenuItem searchItem;

    /**
     * Read-only repository from App.getDatasourcereadonly(), reassigned before most queries.
     * UpdateTimeTask and startUpdate use it to re-read each issue by database id.
     */
    private Repository datasource;

    private MenuItem item;

    /**
     * Category header above the grid. Its text and colors come from the current
     * EventChangeCategoryLayout, or from the lancamentos defaults.
     */
    private LinearLayout categoryNameLL;
    private TextView categoryNameTV;

    public boolean closeApp;
    public boolean backPressed;

    // Variaveis para o Blur
    public ExpandedGridView expandedGridView;
    /**
     * Scroll container of the blur layout. onCreate keeps it scrolled to the top on layout.
     */
    private ScrollView scrollView;
    /**
     * True only when onCreate chose the blur layout. It selects expandedGridView over mGridview1,
     * and the blur queries that also fill the header through blurView.
     */
    public boolean blurMode = false;

    private AppBarLayout appBarLayout;
    private DrawerLayout mDrawerLayout;
    private Toolbar toolbar;
    /**
     * Drawer toggle tied to the toolbar. It is rebuilt on each initDrawer call in drawer mode, and
     * onPostCreate and onConfigurationChanged are forwarded to it.
     */
    private ActionBarDrawerToggle toggle;

    /**
     * Must run after setContentView, because findViewById searches the content view that was just
     * set.
     */
    private void findViews() {

        mImgFundo = (ImageView) findViewById(R.id.imgFundo);
        mWebViewTopoI = (WebView) findViewById(R.id.webViewTopoI);
        mSwipeRefresh = (SwipeRefreshLayout)
                findViewById(R.id.swipeRefresh);
        mGridview1 = (GridView) findViewById(R.id.gridview1);
        mWebViewLateralI = (WebView) findViewById(R.id.webViewLateralI);
        mWebViewRodapeI = (WebView) findViewById(R.id.webViewRodapeI);
        spinnerYear = (Spinner) findViewById(R.id.spinnerYear);
        spinnerMonth = (Spinner) findViewById(R.id.spinnerMonth);
        llSpinners = (LinearLayout) findViewById(R.id.llSpinners);
        view = (View) findViewById(R.id.view);
        categoryNameLL = (LinearLayout) findViewById(R.id.category_name_ll);
        categoryNameTV = (TextView) findViewById(R.id.category_name_tv);
        expandedGridView = (ExpandedGridView) findViewById(R.id.gridviewblur);
        scrollView = (ScrollView) findViewById(R.id.scrollBlur);
    }

    /**
     * Timer for the one-shot reload tasks scheduled one second out. It is created lazily and set
     * to null by stopUpdate, and a null timer ends the retry loops in those tasks.
     */
    private Timer timer;

    /**
     * Timer that carries the repeating UpdateTimeTask while downloads are pending. startUpdate
     * creates it and stopUpdate cancels and clears it.
     */
    private Timer autoupdate;

    /**
     * Set to true whenever startUpdate schedules polling. The shown code reads it only in the log
     * line at the start of onResume.
     */
    private boolean indownload = false;

    /**
     * One-shot reload that waits for App.loadingIssues to clear. While the flag is still set, a
     * fresh copy is scheduled one second later. Once it is clear, the list is queried with the
     * same filter choice as the other reload paths and bound to the active grid. onCreate
     * schedules it when loading is in progress.
     */
    class UpdateTimePublishsTask extends TimerTask {

        @Override
        public void run() {

            // Timer tasks run on the timer's own thread, and Android views may only be touched
            // from the main thread, so the whole body is posted there.
            ListIssueActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.i("SPEED UP LOADING ISSUES", "onTask2 - inicio updateissues:" + App.loadingIssues);
                    if (!App.loadingIssues) {
                        datasource = App.getDatasourcereadonly();

                        ArrayList<Issue> allIssues = null;

                        // With no initial filter year the plain and category queries are used;
                        // with one, the date-based queries. Inside each family, an empty cd drops
                        // the cd argument and a category filter of -1 means no category.
                        if (getResources().getString(R.string.filtro_ano_inicial).equals("")) {
                            if (cd.equals("")) {
                                if (App.currentCategoryIdFilter == -1) {
                                    allIssues = datasource.getAllIssue();
                                } else {
                                    allIssues = datasource
                                            .searchIssueByCategory(App.currentCategoryIdFilter);
                                }
                            } else {
                                if (App.currentCategoryIdFilter == -1) {
                                    actualPublish = datasource.getPublishByCd(cd);
                                    // In blur mode the first issue fills the header through
                                    // blurView and a separate blur list feeds the grid. Outside
                                    // blur mode a single query feeds the grid.
                                    if (blurMode) {
                                        Issue issues = datasource.getFirstIssue(cd);
                                        blurView(issues);
                                        allIssues = datasource.getAllIssueBlur(cd);
                                    } else {
                                        allIssues = datasource.getAllIssue(cd);
                                    }
                                } else {
                                    allIssues = datasource.searchIssueByCategory(
                                            App.currentCategoryIdFilter, cd);
                                }
                            }
                        } else {
                            if (cd.equals("")) {
                                if (App.currentCategoryIdFilter == -1) {
                                    allIssues = datasource.searchIssueByDate();
                                } else {
                                    allIssues = datasource
                                            .searchIssueByDateAndCategory(App.currentCategoryIdFilter);
                                }
                            } else {
                                actualPublish = datasource.getPublishByCd(cd);
                                if (App.currentCategoryIdFilter == -1) {
                                    if (blurMode) {
                                        Issue issues = datasource.searchFirstIssueByDate(cd);
                                        blurView(issues);
                                        allIssues = datasource.searchIssueByDateBlur(cd);
                                    } else {
                                        allIssues = datasource.searchIssueByDate(cd);
                                    }
                                } else {
                                    allIssues = datasource.searchIssueByDateAndCategory(
                                            App.currentCategoryIdFilter, cd);
                                }
                            }
                        }

                        // If any returned issue has download status 10 or 20, polling starts; the
                        // break keeps startUpdate from being called again for later matches.
                        if (allIssues != null) {
                            for (Issue issue : allIssues) {
                                if (issue.getDownloadStatus() == 10
                                        || issue.getDownloadStatus() == 20) {
                                    startUpdate();
                                    break;
                                }
                            }
                        }

                        // A new IssueAdapter replaces the old one, so the grid redraws from the
                        // new list instead of updating in place.
                        if (blurMode) {
                            expandedGridView.setAdapter(new IssueAdapter(ListIssueActivity.this,
                                    allIssues));
                        } else {
                            mGridview1.setAdapter(new IssueAdapter(ListIssueActivity.this,
                                    allIssues));
                        }

                        setProgressBarIndeterminateVisibility(false);
                    } else {
                        // While loading continues, a new task instance is scheduled, because a
                        // TimerTask that was already scheduled cannot be scheduled again. Once
                        // stopUpdate has set timer to null, the retries end.
                        if (timer != null) {
                            timer.schedule(new UpdateTimePublishsTask(), 1000);
                        }
                    }
                    Log.i("SPEED UP LOADING ISSUES", "onTask2 - fim updateissues");

                }
            });
        }
    }

    /**
     * Reload task used by the year spinner. It always takes the date-based queries, recomputes the
     * column width, and clears both the progress indicator and the swipe indicator. While
     * App.loadingIssues is set it reschedules itself every second, as UpdateTimePublishsTask does.
     */
    class UpdateTimePublishsTaskByDate extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("SPEED UP LOADING ISSUES", "onTask2 - inicio updateissues:" + App.loadingIssues);
                    if (!App.loadingIssues) {
                        datasource = App.getDatasourcereadonly();

                        ArrayList<Issue> allIssues = null;

                        if (App.currentCategoryIdFilter == -1) {
                            if (cd.equals("")) {
                                allIssues = datasource.searchIssueByDate();
                            } else {
                                if (blurMode) {
                                    Issue issues = datasource.searchFirstIssueByDate(cd);
                                    blurView(issues);
                                    allIssues = datasource.searchIssueByDateBlur(cd);
                                } else {
                                    allIssues = datasource.searchIssueByDate(cd);
                                }
                            }
                        } else {
                            if (cd.equals("")) {
                                allIssues = datasource
                                        .searchIssueByDateAndCategory(App.currentCategoryIdFilter);
                            } else {
                                actualPublish = datasource.getPublishByCd(cd);
                                allIssues = datasource.searchIssueByDateAndCategory(
                                        App.currentCategoryIdFilter, cd);
                            }
                        }

                        if (allIssues != null) {
                            for (Issue issue : allIssues) {
                                if (issue.getDownloadStatus() == 10
                                        || issue.getDownloadStatus() == 20) {
                                    startUpdate();
                                    break;
                                }
                            }
                        }

                        // A lone result outside blur mode gets a column as wide as the display. On
                        // a screen 1080 px wide, both the column width and lastGridWidth end at
                        // 1080.
                        if (allIssues != null && allIssues.size() == 1 && !blurMode) {
                            Display display = getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            int width = size.x;

                            if (mGridview1.getWidth() != width) {
                                lastGridWidth = mGridview1.getWidth();
                            }

                            mGridview1.setColumnWidth(width);

                            lastGridWidth = width;
                        } else {
                            // Several results use the configured width: columns_width_big when
                            // bigPreview is "true", otherwise columns_width. getDimension returns
                            // pixels as a float and the cast truncates, so a 150dp dimension at
                            // density 2.0 gives 300.
                            if (!blurMode) {
                                if (getResources().getString(R.string.bigPreview).equalsIgnoreCase(
                                        "true")) {
                                    lastGridWidth = (int) getResources().getDimension(
                                            R.dimen.columns_width_big);
                                    mGridview1.setColumnWidth(lastGridWidth);
                                } else {
                                    lastGridWidth = (int) getResources().getDimension(
                                            R.dimen.columns_width);
                                    mGridview1.setColumnWidth(lastGridWidth);
                                }
                            } else {
                                if (getResources().getString(R.string.bigPreview).equalsIgnoreCase(
                                        "true")) {
                                    lastGridWidth = (int) getResources().getDimension(
                                            R.dimen.columns_width_big);
                                    expandedGridView.setColumnWidth(lastGridWidth);
                                } else {
                                    lastGridWidth = (int) getResources().getDimension(
                                            R.dimen.columns_width);
                                    expandedGridView.setColumnWidth(lastGridWidth);
                                }
                            }
                        }

                        if (blurMode) {
                            expandedGridView.setAdapter(new IssueAdapter(ListIssueActivity.this,
                                    allIssues));
                        } else {
                            mGridview1.setAdapter(new IssueAdapter(ListIssueActivity.this,
                                    allIssues));
                        }

                        setProgressBarIndeterminateVisibility(false);
                        // Ends the refresh indicator that the year spinner turned on before
                        // scheduling this task.
                        mSwipeRefresh.setRefreshing(false);
                    } else {
                        if (timer != null) {
                            timer.schedule(new UpdateTimePublishsTaskByDate(), 1000);
                        }
                    }
                    Log.i("SPEED UP LOADING ISSUES", "onTask2 - fim updateissues");

                }
            });
        }
    }

    /**
     * Repeating poll that startUpdate runs every three seconds. It re-reads each issue from the
     * repository by database id, so the check sees current statuses rather than the adapter's
     * copies. When no issue is at status 10 or 20 it stops all timers; otherwise it asks the
     * active grid's adapter to refresh.
     */
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            ListIssueActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean alldone = true;

                    // The completion check runs only when mGridview1 has an adapter with a list.
                    // Without one, the code falls through to the refresh step.
                    if (mGridview1 != null && ((IssueAdapter) mGridview1.getAdapter()) != null
                            && ((IssueAdapter) mGridview1.getAdapter()).issues != null) {
                        for (Issue ix : ((IssueAdapter) mGridview1.getAdapter()).issues) {
                            Issue issue = datasource.getIssue(ix.getDbId());

                            if (issue.getDownloadStatus() == 10 || issue.getDownloadStatus() == 20) {
                                alldone = false;
                            }
                        }
                        // All done: stopUpdate cancels this timer too, and the return skips the
                        // adapter refresh on this final tick.
                        if (alldone) {
                            stopUpdate();
                            return;
                        }
                    }

                    //Update de blurMode
                    if (blurMode) {
                        ((IssueAdapter) expandedGridView.getAdapter()).updateAllIssues();
                    } else {
                        ((IssueAdapter) mGridview1.getAdapter()).updateIssues();
                    }

                }
            });
        }
    }

    /**
     * Last column width in pixels that the width logic applied, 0 until then. At the end of
     * onCreate's width step it is reapplied only when it is positive.
     */
    private int lastGridWidth = 0;
    /**
     * Column width that mGridview1 had right after its first binding; it is read only on API 16
     * and above.
     */
    private int originalGridWidth = 0;

    /**
     * Builds the screen in a fixed order: window feature, layout, toolbar, cd, views, first list,
     * spinners, grid binding, column width, loading retry, prices, then background and banners.
     * Views must exist before the list is bound. When prices arrive, the price step binds the grid
     * a second time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.i("SPEED UP LOADING ISSUES", "Iniciando a IssueActivity");
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which throws otherwise. This
        // one enables the indeterminate progress indicator toggled by
        // setProgressBarIndeterminateVisibility.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Picks one of three layouts. bigPreview is tested first, so when both bigPreview and
        // blurPreview are "true" the big layout is used and blurMode stays false.
        if (getResources().getString(R.string.bigPreview).equalsIgnoreCase("true") ) {
            setContentView(R.layout.activity_issue_big);
        } else if (getResources().getString(R.string.blurPreview).equalsIgnoreCase("true")) {
            setContentView(R.layout.activity_issue_blur);
            blurMode = true;
        } else {
            setContentView(R.layout.activity_issue);
        }

        // A theme with a white system bar uses the light toolbar ids. Any other theme, or no
        // theme, uses the dark ones.
        if (App.mavenTheme != null && App.mavenTheme.getSystemBarWhite()) {
            appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        } else {
            appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout_dark);
            toolbar = (Toolbar) findViewById(R.id.toolbar_dark);
        }
        // The app bar is null-checked but the toolbar is not, so every layout variant must provide
        // the toolbar id chosen above.
        if (appBarLayout != null) {
            appBarLayout.setVisibility(View.VISIBLE);
        }

        toolbar.setVisibility(View.VISIBLE);

        // With a centered logo, the toolbar is not installed as the support action bar here.
        if (!"true".equals(getResources().getString(R.string.action_bar_logo_centered))) {
            setSupportActionBar(toolbar);
        }

        setProgressBarIndeterminateVisibility(true);

        Bundle bundle = getIntent().getExtras();
        bundle.getString("url");

        // The launching intent must carry a "cd" string extra, since cd.equals is called right
        // after.
        cd = bundle.getString("cd");

        App.lastcd = cd;

        // An empty extra falls back to R.string.cd when that resource is set, and App.lastcd is
        // updated to match. With both empty, the queries without cd are used.
        if (cd.equals("") && !getResources().getString(R.string.cd).equals("")) {
            cd = getResources().getString(R.string.cd);
            App.lastcd = cd;
        }

        // findViews must run before the swipe listener is set, because mSwipeRefresh is only
        // assigned there.
        findViews();
        mSwipeRefresh.setOnRefreshListener(this);

        Log.i("SPEED UP LOADING ISSUES", "mavenflip - Get database");
        datasource = App.getDatasourcereadonly();

        ArrayList<Issue> allIssues = null;

        // The first load does not consult App.currentCategoryIdFilter, unlike the later reloads.
        // cd and the date setting alone pick the query, and the blur header is filled when a cd is
        // present.
        if (getResources().getString(R.string.filtro_ano_inicial).equals("")) {
            if (cd.equals("")) {

                allIssues = datasource.getAllIssue();
            } else {
                actualPublish = datasource.getPublishByCd(cd);
                if (blurMode) {
                    Issue issues = datasource.getFirstIssue(cd);
                    blurView(issues);
                    allIssues = datasource.getAllIssueBlur(cd);
                } else {
                    allIssues = datasource.getAllIssue(cd);
                }
            }
        } else {
            if (cd.equals("")) {
                allIssues = datasource.searchIssueByDate();
            } else {
                actualPublish = datasource.getPublishByCd(cd);
                if (blurMode) {
                    Issue issues = datasource.searchFirstIssueByDate(cd);
                    blurView(issues);
                    allIssues = datasource.searchIssueByDateBlur(cd);
                } else {
                    allIssues = datasource.searchIssueByDate(actualPublish);
                }
            }
        }

        // A configured initial year turns on the date filter: the spinners are filled, and their
        // row and the divider are shown.
        if (!getResources().getString(R.string.filtro_ano_inicial).equals("")) {
            initSpinners();
            llSpinners.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);

            if (App.mavenTheme != null && App.mavenTheme.hasColorFontColor()) {
                view.setBackgroundColor(App.mavenTheme.getColorFontColor());
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.text_color));
            }
        }

        Log.i("SPEED UP LOADING ISSUES", "Get all issues");
        // Any issue at status 10 or 20 starts download polling before the grid is bound.
        // startUpdate then finds no adapter on mGridview1 yet and goes straight to scheduling.
        for (Issue issue : allIssues) {
            if (issue.getDownloadStatus() == 20 || issue.getDownloadStatus() == 10) {
                startUpdate();
                break;
            }
        }

        Log.i("SPEED UP LOADING ISSUES", "Verificou se tem alguma realizando download");

        // Both grids open the tapped issue through openIssue, passing on the adapter-view
        // arguments.
        if (blurMode) {
            expandedGridView.setAdapter(new IssueAdapter(this, allIssues));
            expandedGridView.setExpanded(true);

            expandedGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    openIssue(parent, v, position, id);
                }
            });

            // Each global layout pass scrolls the blur container back to the top. The listener is
            // never removed, so this repeats on every later layout too.
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            scrollView.fullScroll(ScrollView.FOCUS_UP);
                        }
                    });

        } else {

            mGridview1.setAdapter(new IssueAdapter(this, allIssues));
            mGridview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    openIssue(parent, v, position, id);
                }
            });
        }

        // The up arrow appears when either jump setting is "false". Pressing it reaches
        // onOptionsItemSelected, which finishes the activity.
        if (getResources().getString(R.string.jumpNewsStand).equalsIgnoreCase("false") ||
                getResources().getString(R.string.jumpPublish).equalsIgnoreCase("false")) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // GridView.getColumnWidth exists only from API 16 on, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (!blurMode)
                originalGridWidth = mGridview1.getColumnWidth();
        }
        // Com uma unica edicao, a coluna ocupa a largura inteira da tela
        if (allIssues.size() == 1 && !blurMode) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            if (mGridview1.getWidth() != width) {
                lastGridWidth = mGridview1.getWidth();
            }

            mGridview1.setColumnWidth(width);

            lastGridWidth = width;

        } else {
            // With several issues, the layout's own column width stays unless an earlier width
            // step stored one in lastGridWidth.
            if (lastGridWidth > 0) {
                mGridview1.setColumnWidth(lastGridWidth);
            }
        }

        // While App.loadingIssues is set, a retry task is scheduled to rebind the grid a second
        // later and to keep retrying. Otherwise the progress indicator is hidden now.
        if (App.loadingIssues) {
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(new UpdateTimePublishsTask(), 1000);
        } else {
            setProgressBarIndeterminateVisibility(false);
        }

        Log.i("SPEED UP LOADING ISSUES", "Analisando pagos");
        // Collects the product ids of issues whose access type matches type_access_buy, up to 50.
        // Other issues, and any paid issue after the fiftieth id, are left out of the price query.
        ArrayList<String> skuIds = new ArrayList<String>();
        for (Issue issue : allIssues) {
            if (issue.getAcesso().equalsIgnoreCase(getString(R.string.type_access_buy))
                    && skuIds.size() < 50)
                skuIds.add(issue.getSku());
        }

        Log.i("SPEED UP LOADING ISSUES", "Chamando google play");
        // The billing request takes the product ids under the ITEM_ID_LIST key.
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuIds);
        try {
            // Synchronous call to the billing service held in MavenFlipApp.mService, asking about
            // "inapp" products of this package. It runs on the main thread as part of onCreate.
            Bundle skuDetails = MavenFlipApp.mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            Log.i("SPEED UP LOADING ISSUES", "mavenflip - Resposta da google play" + response);
            // Only a RESPONSE_CODE of zero is processed. Any other code leaves the stored prices
            // and the grid as they are.
            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                if (responseList != null) {

                    for (String thisResponse : responseList) {
                        // Each detail is a JSON string. Its productId locates the issue and its
                        // price text is stored through updateIssuePricePlayBySku, so the reload
                        // below reads the stored prices.
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        Issue issue = datasource.getIssueBySku(sku);
                        issue.setPricePlay(price);
                        datasource.updateIssuePricePlayBySku(issue);
                    }

                    // After the prices are stored, the list is queried again with the same choice
                    // as the first load, checked again for pending downloads and rebound, so the
                    // grid shows the updated rows.
                    datasource = App.getDatasourcereadonly();
                    allIssues = null;
                    if (getResources().getString(R.string.filtro_ano_inicial).equals("")) {
                        if (cd.equals("")) {
                            allIssues = datasource.getAllIssue();
                        } else {
                            actualPublish = datasource.getPublishByCd(cd);
                            if (blurMode) {
                                Issue issues = datasource.getFirstIssue(cd);
                                blurView(issues);
                                allIssues = datasource.getAllIssueBlur(cd);
                            } else {
                                allIssues = datasource.getAllIssue(cd);
                            }
                        }
                    } else {
                        if (cd.equals("")) {
                            allIssues = datasource.searchIssueByDate();
                        } else {
                            actualPublish = datasource.getPublishByCd(cd);
                            if (blurMode) {
                                Issue issues = datasource.searchFirstIssueByDate(cd);
                                blurView(issues);
                                allIssues = datasource.searchIssueByDateBlur(cd);
                            } else {
                                allIssues = datasource.searchIssueByDate(cd);
                            }
                        }
                    }
                    for (Issue issue : allIssues) {
                        if (issue.getDownloadStatus() == 10
                                || issue.getDownloadStatus() == 20) {
                            startUpdate();
                            break;
                        }
                    }

                    if (blurMode)
                        expandedGridView.setAdapter(new IssueAdapter(this, allIssues));
                    else
                        mGridview1.setAdapter(new IssueAdapter(this, allIssues));
                }
            }
        } catch (RemoteException e) {
            // Both handlers only print the trace. A failing billing call, a missing field or bad
            // JSON leaves the grid with the list bound earlier.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("SPEED UP LOADING ISSUES", "mavenflip - Seleciona fundo");

        // Hides the progress indicator unless a retry task is still waiting for loading to finish.
        if (!App.loadingIssues) {
            setProgressBarIndeterminateVisibility(false);
        }

        // Background and banners need a publication, so nothing is loaded when none was found. The
        // background URL follows the orientation and is skipped when it is null or empty.
        if (actualPublish != null) {
            int orientation = getResources().getConfiguration().orientation;
            landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (landscape) {
                if (actualPublish.getBackgroundlandscape() != null
                        && !actualPublish.getBackgroundlandscape().isEmpty()) {
                    Picasso.with(this).load(actualPublish.getBackgroundlandscape())
                            .into(mImgFundo);
                }
            } else {
                if (actualPublish.getBackgroundportrait() != null
                        && !actualPublish.getBackgroundportrait().isEmpty()) {
                    Picasso.with(this).load(actualPublish.getBackgroundportrait())
                            .into(mImgFundo);
                }
            }

            // Banner reads actualPublish.getBanners(), which is why it is called only inside this
            // check.
            Banner();

        }

        // tratarOpenPush and the VISITOUGALERIA event also run in onResume, which follows
        // onCreate, so a fresh start triggers each of them twice.
        this.tratarOpenPush();


        App.registerInstallMavenId();
        KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.VISITOUGALERIA, App).registerEvent();
    }

    /**
     * Fills the blur header from one issue: cover into image_switcher with Glide, a blurred and
     * darkened copy behind it with Picasso, then edition number, date, title and an open button.
     * The button and the cover both open the issue by its database id. The argument must not be
     * null; every caller passes the result of a first-issue query.
     */
    public void blurView(final Issue issues) {
        Log.d("maven", "maven blur view");

        ImageView imageSwitcher = (ImageView) findViewById(R.id.image_switcher);

        TextView edicao = (TextView) findViewById(R.id.edicao_blur);
        TextView dataEdicao = (TextView) findViewById(R.id.data_edicao_blur);
        TextView tituloEdicao = (TextView) findViewById(R.id.titulo_edicao_blur);

        try {
            // Glide errors are caught and printed, so a failing cover load does not stop the rest
            // of the header from being filled.
            Glide.with(this).load(issues.getCapaedicao())
                    .fitCenter()
                    .into(imageSwitcher);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView imageView = (ImageView) findViewById(R.id.image_view_blur);

        // BlurActivityView is applied as a Picasso transformation to produce the blurred backdrop.
        Picasso.with(this).load(issues.getCapaedicao())
                .transform(new BlurActivityView(this)).into(imageView);

        // Multiplying by gray 123 scales every channel by 123/255, about 0.48. A white channel of
        // 255 becomes 123 and a channel of 200 becomes 96, which darkens the backdrop under the
        // text.
        imageView.setColorFilter(Color.rgb(123,123,123), PorterDuff.Mode.MULTIPLY);


        // The edition label and date show only when date text is present; their texts are set
        // either way.
        if (issues.getDataText() != null && !issues.getDataText().isEmpty()) {
            edicao.setVisibility(View.VISIBLE);
            dataEdicao.setVisibility(View.VISIBLE);
        } else {
            edicao.setVisibility(View.GONE);
            dataEdicao.setVisibility(View.GONE);
        }
        edicao.setText("Ed. " + issues.getNumero());
        dataEdicao.setText(issues.getDataText());
        tituloEdicao.setText(issues.getTitulo());

        // Botão que abre a edição
        TextViewMaven buttonIssue = (TextViewMaven) findViewById(R.id.button_issue);
        // The button starts with the details label on the tag_free background. Download status 30
        // switches it to the view label and tag_ver.
        buttonIssue.setText(getResources().getText(R.string.detalhesRevista));
        buttonIssue.setBackgroundResource(R.drawable.tag_free);
        if (issues.getDownloadStatus() == 30) {
            buttonIssue.setText(getResources().getText(R.string.view));
            buttonIssue.setBackgroundResource(R.drawable.tag_ver);
        }

        // The custom button color applies only when allow_modified_colors is the string "true".
        if ("true".equals(getResources().getString(R.string.allow_modified_colors))) {
            buttonIssue.setCustomColor(R.color.view_issue_button);
        }

        // Listeners
        buttonIssue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIssue(issues.getDbId());
            }
        });
        imageSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIssue(issues.getDbId());
            }
        });

    }

    /**
     * Called from each onStart. Without the navigation drawer setting, it shows the publication
     * title with a back indicator. With it, it wires the drawer fragment and the toggle and
     * restores the category header from App.currentCategoryEvent.
     */
    public void initDrawer() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (!getResources().getBoolean(R.bool.navigationDrawer)) {
            if (actualPublish != null) {
                super.setTitle(actualPublish.getTitulo());
                Log.d("maven", "Atual publish = " + actualPublish.getTitulo());
                getSupportActionBar().setTitle(actualPublish.getTitulo());
                // The subtitle repeats the app name only when the publication title differs from
                // it, so a publication named like the app shows a single line.
                if (actualPublish.getTitulo().equals(getResources().getString(R.string.app_name))) {
                    getSupportActionBar().setSubtitle("");
                } else {
                    getSupportActionBar().setSubtitle(R.string.app_name);
                }
            } else {
                super.setTitle(R.string.app_name);
                Log.d("maven", "sem Atual publish = ");
                getSupportActionBar().setTitle(R.string.app_name);
                getSupportActionBar().setSubtitle("");
            }
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        } else {
            // Drawer mode: the fragment declared in the layout is set up against drawer_layout,
            // and the current title is kept in mTitle.
            mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.navigation_drawer);

            mTitle = getTitle();

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerLayout.setFocusableInTouchMode(false);
            mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
                    (DrawerLayout) findViewById(R.id.drawer_layout));
            // Because onStart runs this on every return to the screen, the previous toggle is
            // removed first. Otherwise each start would add one more listener to the drawer.
            if (toggle != null) {
                mDrawerLayout.removeDrawerListener(toggle);
            }
            toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawerLayout.addDrawerListener(toggle);
            toggle.syncState();

            categoryNameLL.setVisibility(View.VISIBLE);

            // A stored category event that is not GONE and has a menu item restores the category
            // name and colors. Color.parseColor throws on an unknown color string; the exception
            // is printed and the previous color remains. In the other case the header shows the
            // lancamentos text with the default drawer colors.
            if ((App.currentCategoryEvent != null && App.currentCategoryEvent.visibility != View.GONE)
                    && App.currentCategoryEvent.menuItem != null) {
                categoryNameLL.setVisibility(View.VISIBLE);
                categoryNameTV.setText(App.currentCategoryEvent.menuItem.nome);
                if (App.currentCategoryEvent.menuItem.bgcolor != null) {
                    try {
                        categoryNameLL.setBackgroundColor(Color
                                .parseColor(App.currentCategoryEvent.menuItem.bgcolor));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (App.currentCategoryEvent.menuItem.color != null) {
                    try {
                        categoryNameTV.setTextColor(Color
                                .parseColor(App.currentCategoryEvent.menuItem.color));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                categoryNameTV.setText(getResources().getString(R.string.lancamentos));
                categoryNameTV.setTextColor(getResources().getColor(
                        R.color.navigationDrawerItemTextColor));
                categoryNameLL.setBackgroundColor(getResources().getColor(
                        R.color.navigationDrawerColor));
            }
        }
    }

    /**
     * The home/up item closes this screen. Every item, home included, is then passed on to the
     * superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public static void colouriseToolbar(AppBarLayout toolbar, @ColorInt int colorStart, @ColorInt int colorEnd) {

    }

    /**
     * Splits the publication's banners by type into lateral, top and bottom lists and hides all
     * three web views. It then picks one banner at random from each list that the orientation
     * allows: lateral in landscape, top and bottom in portrait. Types other than these three are
     * ignored.
     */
    private void Banner() {
        Log.i("SPEED UP LOADING ISSUES", "mavenflip - Chamando Banner");

        int orientation = getResources().getConfiguration().orientation;
        landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        ArrayList<Banner> topoList = new ArrayList<>();
        ArrayList<Banner> rodapeList = new ArrayList<>();
        ArrayList<Banner> lateralList = new ArrayList<>();

        for (Banner banner : actualPublish.getBanners()) {
            if (banner.getType().equals("LATERALAPP")) {
                lateralList.add(banner);
            } else if (banner.getType().equals("TOPOAPP")) {
                topoList.add(banner);
            } else if (banner.getType().equals("RODAPEAPP")) {
                rodapeList.add(banner);
            }
        }

        // nextInt(size) draws a uniform index from 0 to size-1; with three top banners, each has a
        // one-in-three chance per call.
        Random generator = new Random();

        mWebViewLateralI.setVisibility(View.GONE);
        mWebViewTopoI.setVisibility(View.GONE);
        mWebViewRodapeI.setVisibility(View.GONE);

        // A landscape screen with no lateral banners shows none at all, because the top and bottom
        // lists are used only in portrait.
        if (landscape && lateralList.size() > 0) {
            int n = generator.nextInt(lateralList.size());
            RenderBanner(lateralList.get(n), "lateral");
        } else if (!landscape) {
            if (topoList.size() > 0) {
                int n = generator.nextInt(topoList.size());
                RenderBanner(topoList.get(n), "topo");
            }
            if (rodapeList.size() > 0) {
                int n = generator.nextInt(rodapeList.size());
                RenderBanner(rodapeList.get(n), "rodape");
            }
        }
        Log.i("SPEED UP LOADING ISSUES", "Fim Banner");
    }

    private void initSpinners() {
        // year
        ArrayList<String> list = new ArrayList<String>();
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // Integer.valueOf throws on a non-numeric setting. Years run inclusive: a start year three
        // before the current one gives four entries, and a start year after it gives an empty
        // list.
        for (int i = Integer.valueOf(getResources().getString(R.string.filtro_ano_inicial)); i <= currentYear; i++) {
            list.add("" + i);
        }

        ArrayAdapter dataAdapterYear = new ArrayAdapter(this, R.layout.view_spinnerdate, list);

        spinnerYear.setAdapter(dataAdapterYear);

        // Preselects the last entry, which is the current year.
        spinnerYear.setSelection(spinnerYear.getCount() - 1);

        spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                App.year = Integer.valueOf(spinnerYear.getSelectedItem().toString());
                App.month = 0;
                spinnerMonth.setSelection(App.month);
                setProgressBarIndeterminateVisibility(true);
                mSwipeRefresh.setRefreshing(true);

                datasource = App.getDatasourcereadonly();

                // The results of these queries are not stored. In blur mode blurView refreshes the
                // header at once, and the grid itself is rebound later by
                // UpdateTimePublishsTaskByDate.
                if (App.currentCategoryIdFilter == -1) {
                    if (cd.equals("")) {
                        datasource.searchIssueByDate();
                    } else {
                        if (blurMode) {
                            Issue issues = datasource.searchFirstIssueByDate(cd);
                            blurView(issues);
                            datasource.searchIssueByDateBlur(cd);
                        } else {
                            datasource.searchIssueByDate(cd);
                        }
                    }
                } else {
                    if (cd.equals("")) {
                        datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter);
                    } else {
                        actualPublish = datasource.getPublishByCd(cd);
                        datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter, cd);
                    }
                }
                App.refreshIssues();

                // The rebinding task is scheduled only while App.loadingIssues is set after
                // App.refreshIssues(). That task also clears the swipe indicator and the progress
                // indicator.
                if (App.loadingIssues) {
                    if (timer == null) {
                        timer = new Timer();
                    }
                    timer.schedule(new UpdateTimePublishsTaskByDate(), 1000);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // month
        ArrayList<String> month = new ArrayList<String>();
        // Position equals month number, 1 for Janeiro through 12 for Dezembro, and position 0
        // stands for all months.
        month.add("Todos");
        month.add("Janeiro");
        month.add("Fevereiro");
        month.add("Mar\u00e7o");
        month.add("Abril");
        month.add("Maio");
        month.add("Junho");
        month.add("Julho");
        month.add("Agosto");
        month.add("Setembro");
        month.add("Outubro");
        month.add("Novembro");
        month.add("Dezembro");

        ArrayAdapter dataAdapterMonth = new ArrayAdapter(this, R.layout.view_spinnerdate, month);

        spinnerMonth.setAdapter(dataAdapterMonth);
        spinnerMonth.setSelection(0);

        spinnerMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Stores the position directly: picking Março at position 3 sets App.month to 3.
                // The date queries then reload and the active grid is rebound within this handler.
                App.month = spinnerMonth.getSelectedItemPosition();
                mSwipeRefresh.setRefreshing(true);
                datasource = App.getDatasourcereadonly();
                ArrayList<Issue> allIssues;

                if (App.currentCategoryIdFilter == -1) {
                    if (cd.equals("")) {
                        allIssues = datasource.searchIssueByDate();
                    } else {
                        if (blurMode) {
                            Issue issues = datasource.searchFirstIssueByDate(cd);
                            blurView(issues);
                            allIssues = datasource.searchIssueByDateBlur(cd);
                        } else {
                            allIssues = datasource.searchIssueByDate(cd);
                        }
                    }
                } else {
                    if (cd.equals("")) {
                        allIssues = datasource
                                .searchIssueByDateAndCategory(App.currentCategoryIdFilter);
                    } else {
                        actualPublish = datasource.getPublishByCd(cd);
                        allIssues = datasource.searchIssueByDateAndCategory(
                                App.currentCategoryIdFilter, cd);
                    }
                }

                // Starts download polling if the new list holds any issue at status 10 or 20.
                if (allIssues != null) {
                    for (Issue issue : allIssues) {
                        if (issue.getDownloadStatus() == 10
                                || issue.getDownloadStatus() == 20) {
                            startUpdate();
                            break;
                        }
                    }
                }

                if (blurMode) {
                    expandedGridView.setAdapter(new IssueAdapter(ListIssueActivity.this, allIssues));
                } else {
                    mGridview1.setAdapter(new IssueAdapter(ListIssueActivity.this, allIssues));
                }
                // Unlike the year handler, this one rebinds at once, so it clears the refresh
                // indicator right away.
                mSwipeRefresh.setRefreshing(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }

    /**
     * Shows one banner in the web view for the given position ("lateral", "topo" or "rodape"),
     * enables JavaScript, sizes the view from the banner's proportions after layout and loads its
     * content by media type. Only the lateral slot loads "Zip" content, and only the top and
     * bottom image banners open their link on touch.
     */
    private void RenderBanner(final Banner temp, String position) {
        if (position.equals("lateral")) {
            mWebViewLateralI = (WebView) findViewById(R.id.webViewLateralI);
            mWebViewLateralI.setVisibility(View.VISIBLE);

            mWebViewLateralI.getSettings().setJavaScriptEnabled(true);
            // After its first layout, the lateral view keeps its height and takes a width in the
            // banner's proportion. A height of 1000 px with a 160x600 banner gives 1000/600*160 =
            // 266.67, stored as 266.
            mWebViewLateralI.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            WebView webView = (WebView) findViewById(R.id.webViewLateralI);

                            ViewGroup.LayoutParams params = webView.getLayoutParams();
                            float lw = webView.getHeight();
                            float rw = lw / temp.getHeight();
                            float lh = rw * temp.getWidth();
                            params.width = (int) lh;
                            webView.setLayoutParams(params);

                            // remover listener depois de executado uma vez
                            webView.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                    });

            // Image banners load the markup returned by HtmlBanner, with the flag true for the
            // lateral slot. Html banners load their own markup. In both cases the base URL passed
            // is empty.
            if (temp.getMedia().equals("Imagem")) {
                String html = HtmlBanner(temp.getSrc(), temp.getLink(), true);
                mWebViewLateralI.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                mWebViewLateralI.setMinimumWidth(100);
            } else if (temp.getMedia().equals("Html")) {
                String html = temp.getHtml();

                mWebViewLateralI.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

                mWebViewLateralI.setMinimumHeight(100);
            } else if (temp.getMedia().equals("Zip")) {

                // Zip banners are read from Zip/<dbId>/ under the app's files directory, trying
                // index.htm first and index.html second. If neither exists, the view stays visible
                // but nothing is loaded.
                String zipIndex = getFilesDir() + "/Zip/" + temp.getDbId() + "/index.htm";

                File file = new File(zipIndex);

                if (!file.exists()) {
                    zipIndex = getFilesDir() + "/Zip/" + temp.getDbId() + "/index.html";
                }

                file = new File(zipIndex);

                if (file.exists()) {
                    mWebViewLateralI.setVisibility(View.VISIBLE);
                    mWebViewLateralI.getSettings().setJavaScriptEnabled(true);
                    mWebViewLateralI.loadUrl("file:///" + zipIndex);
                }

            }

        } else if (position.equals("topo")) {
            mWebViewTopoI.setVisibility(View.VISIBLE);
            mWebViewTopoI.getSettings().setJavaScriptEnabled(true);

            mWebViewTopoI.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            WebView webView = (WebView) findViewById(R.id.webViewTopoI);

                            ViewGroup.LayoutParams params = webView.getLayoutParams();
                            // The top and bottom views keep their width and take a height in the
                            // banner's proportion. A view 1080 px wide with a 728x90 banner gives
                            // 1080/728*90 = 133.5, stored as 133.
                            float lw = webView.getWidth();
                            float rw = lw / temp.getWidth();
                            float lh = rw * temp.getHeight();
                            params.height = (int) lh;
                            webView.setLayoutParams(params);

                            // remover listener depois de executado uma vez
                            webView.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                    });

            if (temp.getMedia().equals("Imagem")) {
                String html = HtmlBanner(temp.getSrc(), temp.getLink(), false);
                mWebViewTopoI.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                mWebViewTopoI.setMinimumHeight(100);

                // The touch that goes down is consumed and opens the banner link through
                // openAdvancedWebView. Every other action returns false, so the web view still
                // handles it.
                mWebViewTopoI.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            Log.e("BANNER TOPO: ", "CLIQUE");
                            openAdvancedWebView(temp.getLink());
                            return true;
                        }
                        return false;
                    }
                });

            } else if (temp.getMedia().equals("Html")) {
                String html = temp.getHtml();

                mWebViewTopoI.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

                mWebViewTopoI.setMinimumHeight(100);

            }
        } else if (position.equals("rodape")) {
            // The bottom slot repeats the top slot's steps with its own view and sizing listener.
            mWebViewRodapeI = (WebView) findViewById(R.id.webViewRodapeI);
            mWebViewRodapeI.setVisibility(View.VISIBLE);
            mWebViewRodapeI.getSettings().setJavaScriptEnabled(true);

            mWebViewRodapeI.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            WebView webView = (WebView) findViewById(R.id.webViewRodapeI);

                            ViewGroup.LayoutParams params = webView.getLayoutParams();
                            float lw = webView.getWidth();
                            float rw = lw / temp.getWidth();
                            float lh = rw * temp.getHeight();
                            params.height = (int) lh;
                            webView.setLayoutParams(params);

                            // remover listener depois de executado uma vez
                            webView.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                    });

            if (temp.getMedia().equals("Imagem")) {
                String html = HtmlBanner(temp.getSrc(), temp.getLink(), false);
                mWebViewRodapeI.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                mWebViewRodapeI.setMinimumHeight(100);

                mWebViewRodapeI.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            Log.e("BANNER RODAPE: ", "CLIQUE");
                            openAdvancedWebView(temp.getLink());
                            return true;
                        }
                        return false;
                    }
                });

            } else if (temp.getMedia().equals("Html")) {
                String html = temp.getHtml();

                mWebViewRodapeI.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

                mWebViewRodapeI.setMinimumHeight(100);
            } else if (temp.getMedia().equals("Zip")) {

            }
        }
    }

    /**
     * Inflates the publish menu, connects the search view to this activity's searchable
     * configuration, hides the items whose features are off and tints the icons for the bar theme.
     * Returning true shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("maven debug", "menu create");
        getMenuInflater().inflate(R.menu.publish, menu);

        searchItem = (MenuItem) menu.findItem(R.id.search);

        MenuItem searchTree = menu.findItem(R.id.tree);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu
                .findItem(R.id.search));

        if (null != searchView) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        // Expanding search hides every other item except the tree item. Collapsing shows them
        // again, then invalidates the menu; that reruns this method so the feature-based hiding
        // below is applied again over the blanket show.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem arg0) {
                setItemsVisibility(menu, searchItem, searchTree, true);
                invalidateOptionsMenu();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem arg0) {
                setItemsVisibility(menu, searchItem, searchTree, false);
                return true;
            }

        });

        // Login and logout are hidden together when login is off, in news mode, or with an active
        // subscription. In the other cases onPrepareOptionsMenu picks between them.
        if (!App.loginOn || App.isNews() || ((MavenFlipApp) getApplicationContext()).hasActiveSubscription()) {
            menu.findItem(R.id.menuLogin).setVisible(false);
            menu.findItem(R.id.menuLogout).setVisible(false);
        }

        if (!App.languageOn) {
            menu.findItem(R.id.menu_language).setVisible(false);
        }

        if (!App.newsOn) {
            menu.findItem(R.id.menu_news).setVisible(false);
        }

        if (!App.aboutOn) {
            menu.findItem(R.id.menu_sobre).setVisible(false);
        }

        // Contact shows only when contactUrl is non-null and non-empty.
        if ((App.contactUrl != null && !App.contactUrl.isEmpty())) {
            menu.findItem(R.id.action_contact).setVisible(true);
        } else {
            menu.findItem(R.id.action_contact).setVisible(false);
        }

        if (App.appRelatedOn) {
            menu.findItem(R.id.menuAppRelated).setVisible(true);
        } else {
            menu.findItem(R.id.menuAppRelated).setVisible(false);
        }

        // Help is hidden when the help_listIssue text is empty.
        if (getResources().getString(R.string.help_listIssue).isEmpty()) {
            menu.findItem(R.id.menu_help).setVisible(false);
        }

        // Tinge os icones do menu conforme o tema da barra
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable drawable = item.getIcon();
            if (drawable != null) {
                // mutate gives this drawable its own state, so the color filter does not reach
                // other users of the same icon resource.
                drawable.mutate();
                if (App.mavenTheme != null && App.mavenTheme.getSystemBarWhite()) {
                    drawable.setColorFilter(getResources().getColor(R.color.actionBarDark),
                            PorterDuff.Mode.SRC_ATOP);
                } else {
                    drawable.setColorFilter(getResources().getColor(R.color.actionBarWhite),
                            PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
        return true;
    }

    /**
     * Shows or hides every item except the search and tree items while keeping login and logout
     * consistent with App.isLogin. Signed in, logout shows and login hides, whatever visible is.
     * Signed out, logout hides and login follows visible, since a false value falls to the general
     * branch. An active subscription hides both at the end, overriding the earlier choice.
     */
    private void setItemsVisibility(Menu menu, MenuItem exception, MenuItem searchTree,
                                    boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (App.isLogin) {
                if (item.getItemId() == R.id.menuLogin) {
                    item.setVisible(false);
                } else if (item.getItemId() == R.id.menuLogout) {
                    item.setVisible(true);
                } else {
                    if (item != exception && item != searchTree)
                        item.setVisible(visible);
                }
            } else {
                if (item.getItemId() == R.id.menuLogin && visible) {
                    item.setVisible(true);
                } else if (item.getItemId() == R.id.menuLogout) {
                    item.setVisible(false);
                } else {
                    if (item != exception && item != searchTree)
                        item.setVisible(visible);
                }

            }

            if (((MavenFlipApp) getApplicationContext()).hasActiveSubscription()) {
                if (item.getItemId() == R.id.menuLogin || item.getItemId() == R.id.menuLogout) {
                    item.setVisible(false);
                }
            }
        }
    }

    /**
     * Runs before each display of the menu. With login on and outside news mode, it shows logout
     * when signed in and login otherwise, and an active subscription hides both. Other items keep
     * the state set in onCreateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (App.loginOn && !App.isNews()) {
            MenuItem login = menu.findItem(R.id.menuLogin);
            MenuItem logout = menu.findItem(R.id.menuLogout);
            if (App.isLogin) {
                logout.setVisible(true);
                login.setVisible(false);
            } else {
                logout.setVisible(false);
                login.setVisible(true);
            }

            if (((MavenFlipApp) getApplicationContext()).hasActiveSubscription()) {
                logout.setVisible(false);
                login.setVisible(false);
            }
        }

        return true;
    }

    /**
     * Begins polling download progress. If mGridview1's adapter already has a list and, re-read
     * from the repository, none of its issues is at status 10 or 20, it runs one refresh pass and
     * stops instead. Otherwise it adds an UpdateTimeTask to autoupdate, first after 2 s and then
     * every 3 s, and makes sure timer exists for the reload tasks.
     */
    private void startUpdate() {
        if (mGridview1 != null) {
            if (((IssueAdapter) mGridview1.getAdapter()) != null
                    && ((IssueAdapter) mGridview1.getAdapter()).issues != null) {
                boolean alldone = true;

                for (Issue ix : ((IssueAdapter) mGridview1.getAdapter()).issues) {
                    Issue issue = datasource.getIssue(ix.getDbId());
                    if ((issue.getDownloadStatus() == 10 || issue.getDownloadStatus() == 20)) {
                        alldone = false;
                    }
                }
                if (alldone) {
                    // run() here executes on the caller's thread and only posts the check to the
                    // UI thread. stopUpdate cancels the timers right after, so that posted check
                    // is the last one.
                    new UpdateTimeTask().run();
                    stopUpdate();
                    return;
                }
            }
        }

        // Each call adds another repeating task to an existing autoupdate. updateLogin calls
        // stopUpdate first, so it starts again from a single task.
        if (autoupdate == null) {
            autoupdate = new Timer();
            autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
            indownload = true;
        } else {
            autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
            indownload = true;
        }
        // The reload retries need a live timer, and stopUpdate may have cleared it.
        if (timer == null) {
            timer = new Timer();
        }

    }

    /**
     * Clears the adapter's updating list and cancels both timers. cancel drops their scheduled
     * tasks and purge removes them from the queue. The fields are then nulled, because a cancelled
     * Timer cannot accept new tasks; later calls create new ones.
     */
    private void stopUpdate() {
        if (mGridview1 != null && ((IssueAdapter) mGridview1.getAdapter()) != null) {
            ((IssueAdapter) mGridview1.getAdapter()).clearUpdatingList();
        }
        if (autoupdate != null) {
            autoupdate.cancel();
            autoupdate.purge();
            autoupdate = null;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * initDrawer runs on every start, so the titles and the category header reflect state that
     * changed while the screen was away.
     */
    @Override
    protected void onStart() {
        super.onStart();

        initDrawer();
    }

    @Override
    protected void onStop() {

        // Unregistering sits in a try block so super.onStop runs even if it throws. Polling is
        // stopped afterwards, so no timer keeps updating the grid while the screen is hidden.
        try {
            EventBus.getDefault().unregister(this);
        } finally {
            super.onStop();
        }

        stopUpdate();
    }

    /**
     * Registers for events again, refreshes the drawer menu and the options menu and tints the
     * spinners. It then takes one of three paths: start polling when the download controller
     * reports an active download, run a full refresh when opened from a push, or reload the list
     * into the existing adapter.
     */
    @Override
    protected void onResume() {

        Log.i("SPEED UP LOADING ISSUES", "onResume - inicio updateallissues:" + indownload);

        super.onResume();

        // EventBus throws when a subscriber that is already registered registers again, hence the
        // check. Registration also delivers the latest sticky RefreshListIssue to its subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        this.invalidateOptionsMenu();
        // The drawer menu is rebuilt from JSON saved in the default shared preferences:
        // "menuFavorites" when tab 1 is selected, "menuJson" otherwise. An absent key yields an
        // empty string.
        if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.mAdapter != null) {
            if (mNavigationDrawerFragment.tabLayout != null
                    && mNavigationDrawerFragment.tabLayout.getSelectedTabPosition() == 1) {
                SharedPreferences settings = PreferenceManager
                        .getDefaultSharedPreferences(ListIssueActivity.this);
                final String json = settings.getString("menuFavorites", "");
                mNavigationDrawerFragment.mAdapter.updateMenu(json);
                mNavigationDrawerFragment.clearSearchView();
            } else {
                SharedPreferences settings = PreferenceManager
                        .getDefaultSharedPreferences(ListIssueActivity.this);
                final String json = settings.getString("menuJson", "");
                mNavigationDrawerFragment.mAdapter.updateMenu(json);
                mNavigationDrawerFragment.clearSearchView();
            }
        }

        if (searchItem != null) {
            searchItem.collapseActionView();
        }

        // The spinners are tinted with the theme font color when there is one, else with
        // text_color. This happens even when the spinner row is hidden.
        if (App.mavenTheme != null && App.mavenTheme.hasColorFontColor()) {
            spinnerMonth.getBackground().setColorFilter(App.mavenTheme.getColorFontColor(),
                    PorterDuff.Mode.SRC_ATOP);
            spinnerYear.getBackground().setColorFilter(App.mavenTheme.getColorFontColor(),
                    PorterDuff.Mode.SRC_ATOP);
        } else {
            spinnerMonth.getBackground().setColorFilter(getResources().getColor(R.color.text_color),
                    PorterDuff.Mode.SRC_ATOP);
            spinnerYear.getBackground().setColorFilter(getResources().getColor(R.color.text_color),
                    PorterDuff.Mode.SRC_ATOP);
        }

        if (App.getDownloaderController().inDownload) {
            startUpdate();
        } else if ("yes".equals(App.openFromPush)) {
            onRefresh();
        } else {

            ArrayList<Issue> issues;
            if (getResources().getString(R.string.filtro_ano_inicial).equals("")) {

                if (App.currentCategoryIdFilter == -1) {
                    if (cd.equals("")) {
                        issues = datasource.getAllIssue();
                    } else {
                        actualPublish = datasource.getPublishByCd(cd);
                        if (blurMode) {
                            Issue issuesBlur = datasource.getFirstIssue(cd);
                            blurView(issuesBlur);
                            issues = datasource.getAllIssueBlur(cd);
                        } else {
                            issues = datasource.getAllIssue(cd);
                        }
                    }
                } else {
                    if (cd.equals("")) {
                        issues = datasource.searchIssueByCategory(App.currentCategoryIdFilter);
                    } else {
                        issues = datasource.searchIssueByCategory(App.currentCategoryIdFilter, cd);
                    }
                }
            } else {
                App.month = 0;
                spinnerMonth.setSelection(App.month);
                if (App.currentCategoryIdFilter == -1) {
                    if (cd.equals("")) {
                        issues = datasource.searchIssueByDate();
                    } else {
                        actualPublish = datasource.getPublishByCd(cd);
                        if (blurMode) {
                            Issue issuesBlur = datasource.searchFirstIssueByDate(cd);
                            blurView(issuesBlur);
                            issues = datasource.searchIssueByDateBlur(cd);
                        } else {
                            issues = datasource.searchIssueByDate(cd);
                        }
                    }
                } else {
                    if (cd.equals("")) {
                        issues = datasource
                                .searchIssueByDateAndCategory(App.currentCategoryIdFilter);
                    } else {
                        actualPublish = datasource.getPublishByCd(cd);
                        issues = datasource.searchIssueByDateAndCategory(
                                App.currentCategoryIdFilter, cd);
                    }
                }
            }

            // A null or empty result keeps the current grid. Otherwise the list goes into the
            // existing adapter instead of a new one. runOnUiThread runs its task at once when
            // already on the main thread, as onResume is.
            if (issues != null && !issues.isEmpty()) {
                if (blurMode) {
                    ((IssueAdapter) expandedGridView.getAdapter()).setIssues(issues);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ((IssueAdapter) expandedGridView.getAdapter()).updateAllIssues();
                        }
                    });
                } else {
                    ((IssueAdapter) mGridview1.getAdapter()).setIssues(issues);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ((IssueAdapter) mGridview1.getAdapter()).updateAllIssues();
                        }
                    });
                }
            }
        }

        // Makes sure timer exists for the reload tasks after a stop has cleared it.
        if (timer == null) {
            timer = new Timer();
        }

        // App.onResume and tratarOpenPush run on each resume, after the list step above.
        App.onResume();

        this.tratarOpenPush();

        KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.VISITOUGALERIA, App).registerEvent();

        Log.i("SPEED UP LOADING ISSUES", "onResume - fim updateallissues");
    }

    /**
     * Override from the base activity. It reloads with the same filter choice as onResume,
     * restarts polling when needed and binds a new adapter to the active grid.
     */
    @Override
    public void updateLogin() {
        ArrayList<Issue> allIssues = null;

        if (getResources().getString(R.string.filtro_ano_inicial).equals("")) {
            if (App.currentCategoryIdFilter == -1) {
                if (cd.equals("")) {
                    allIssues = datasource.getAllIssue();
                } else {
                    actualPublish = datasource.getPublishByCd(cd);
                    if (blurMode) {
                        Issue issues = datasource.getFirstIssue(cd);
                        blurView(issues);
                        allIssues = datasource.getAllIssueBlur(cd);
                    } else {
                        allIssues = datasource.getAllIssue(cd);
                    }
                }
            } else {
                if (cd.equals("")) {
                    allIssues = datasource.searchIssueByCategory(App.currentCategoryIdFilter);
                } else {
                    allIssues = datasource.searchIssueByCategory(App.currentCategoryIdFilter, cd);
                }

            }
        } else {
            if (App.currentCategoryIdFilter == -1) {
                if (cd.equals("")) {
                    allIssues = datasource.searchIssueByDate();
                } else {
                    actualPublish = datasource.getPublishByCd(cd);
                    if (blurMode) {
                        Issue issues = datasource.searchFirstIssueByDate(cd);
                        blurView(issues);
                        allIssues = datasource.searchIssueByDateBlur(cd);
                    } else {
                        allIssues = datasource.searchIssueByDate(cd);

                    }
                }
            } else {
                if (cd.equals("")) {
                    allIssues = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter);
                } else {
                    actualPublish = datasource.getPublishByCd(cd);
                    allIssues = datasource.searchIssueByDateAndCategory(
                            App.currentCategoryIdFilter, cd);

                }
            }
        }

        Log.i("SPEED UP LOADING ISSUES", "Get all issues");
        // stopUpdate before startUpdate leaves at most one polling task, on a fresh timer, instead
        // of adding one more to a running timer.
        for (Issue issue : allIssues) {
            if (issue.getDownloadStatus() == 10 || issue.getDownloadStatus() == 20) {
                stopUpdate();
                startUpdate();
                break;
            }
        }

        Log.i("SPEED UP LOADING ISSUES", "Verficiou se tem alguma realizando download");

        // Copied to a final local so the posted Runnable can read it. The binding goes through
        // runOnUiThread so it happens on the main thread.
        final ArrayList finalIssues = allIssues;

        runOnUiThread(new Runnable() {
            public void run() {
                if (blurMode)
                    expandedGridView.setAdapter(new IssueAdapter(ListIssueActivity.this, finalIssues));
                else
                    mGridview1.setAdapter(new IssueAdapter(ListIssueActivity.this, finalIssues));
            }
        });

    }

    @Override
    public void onRefresh() {
        Log.d("maven", "Refresh issues ");
        App.refreshIssues();
        App.month = 0;
        spinnerMonth.setSelection(App.month);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefresh.setRefreshing(false);
                ListIssueActivity.this.updateAllIssues();
            }
        }, 6000);
    }

    /**
     * Toggles the category filter. Choosing the category already active clears the filter to -1
     * and loads the unfiltered list; choosing another sets App.currentCategoryIdFilter to its id.
     * With filter 5, picking 5 gives -1 and the full list, and picking 7 gives 7 and the category
     * 7 list. A null result leaves the grid unchanged.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position, AppMenu model) {
        Log.d("ITEMSELECTED", "position = " + position + "menuName = " + model.nome
                + " menuId = " + model.id);

        datasource = App.getDatasourcereadonly();

        ArrayList<Issue> allIssues = null;

        if (getResources().getString(R.string.filtro_ano_inicial).equals("")) {
            if (App.currentCategoryIdFilter == model.id.intValue()) {
                if (cd.equals("")) {
                    allIssues = datasource.getAllIssue();
                } else {
                    if (blurMode) {
                        Issue issues = datasource.getFirstIssue(cd);
                        blurView(issues);
                        allIssues = datasource.getAllIssueBlur(cd);
                    } else {
                        allIssues = datasource.getAllIssue(cd);

                    }
                }
                App.currentCategoryIdFilter = -1;
            } else {
                if (cd.equals("")) {
                    allIssues = datasource.searchIssueByCategory(model.id.intValue());
                    App.currentCategoryIdFilter = model.id;
                } else {
                    allIssues = datasource.searchIssueByCategory(model.id.intValue(), cd);
                    App.currentCategoryIdFilter = model.id;

                }
            }
        } else {
            if (App.currentCategoryIdFilter == model.id.intValue()) {
                if (cd.equals("")) {
                    allIssues = datasource.searchIssueByDate();
                } else {
                    if (blurMode) {
                        Issue issues = datasource.searchFirstIssueByDate(cd);
                        blurView(issues);
                        allIssues = datasource.searchIssueByDateBlur(cd);
                    } else {
                        allIssues = datasource.searchIssueByDate(cd);
                    }
                }
                App.currentCategoryIdFilter = -1;
            } else {
                if (cd.equals("")) {
                    allIssues = datasource.searchIssueByDateAndCategory(model.id.intValue());
                    App.currentCategoryIdFilter = model.id;
                } else {
                    actualPublish = datasource.getPublishByCd(cd);
                    allIssues = datasource.searchIssueByDateAndCategory(model.id.intValue(), cd);
                    App.currentCategoryIdFilter = model.id;

                }
            }
        }

        if (allIssues != null) {
            if (blurMode)
                expandedGridView.setAdapter(new IssueAdapter(this, allIssues));
            else
                mGridview1.setAdapter(new IssueAdapter(this, allIssues));
        }

    }

    /**
     * Reloads the list with the shared filter choice, adjusts the column width and posts a new
     * adapter to the active grid. A null or empty result leaves the grid and the widths as they
     * were.
     */
    public void updateAllIssues() {
        Log.d("maven debug", "ATUALIZANDO TODAS AS EDICOES");

        ArrayList<Issue> allIssues = null;

        if (getResources().getString(R.string.filtro_ano_inicial).equals("")) {
            if (App.currentCategoryIdFilter == -1) {
                if (cd.equals("")) {
                    allIssues = datasource.getAllIssue();
                } else {
                    actualPublish = datasource.getPublishByCd(cd);

                    if (blurMode) {
                        Issue issues = datasource.getFirstIssue(cd);
                        blurView(issues);
                        allIssues = datasource.getAllIssueBlur(cd);
                    } else {
                        allIssues = datasource.getAllIssue(cd);

                    }
                }
            } else {
                if (cd.equals("")) {
                    allIssues = datasource.searchIssueByCategory(App.currentCategoryIdFilter);
                } else {
                    allIssues = datasource.searchIssueByCategory(App.currentCategoryIdFilter, cd);

                }
            }
        } else {
            if (App.currentCategoryIdFilter == -1) {
                if (cd.equals("")) {
                    allIssues = datasource.searchIssueByDate();
                } else {
                    actualPublish = datasource.getPublishByCd(cd);
                    if (blurMode) {
                        Issue issues = datasource.searchFirstIssueByDate(cd);
                        blurView(issues);
                        allIssues = datasource.searchIssueByDateBlur(cd);
                    } else {
                        allIssues = datasource.searchIssueByDate(cd);
                    }
                }
            } else {
                if (cd.equals("")) {
                    allIssues = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter);
                } else {
                    actualPublish = datasource.getPublishByCd(cd);
                    allIssues = datasource.searchIssueByDateAndCategory(
                            App.currentCategoryIdFilter, cd);
                }

            }
        }

        if (allIssues != null && !allIssues.isEmpty()) {

            // Uses the same single-issue rule as the other reload paths. With several issues,
            // bigPreview sets mGridview1 to columns_width_big; otherwise, outside blur mode,
            // mGridview1 gets columns_width.
            if (allIssues != null && allIssues.size() == 1 && !blurMode) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;

                if (mGridview1.getWidth() != width) {
                    lastGridWidth = mGridview1.getWidth();
                }

                mGridview1.setColumnWidth(width);

                lastGridWidth = width;
            } else {
                if (getResources().getString(R.string.bigPreview).equalsIgnoreCase("true")) {
                    lastGridWidth = (int) getResources()
                            .getDimension(R.dimen.columns_width_big);
                    mGridview1.setColumnWidth(lastGridWidth);
                } else if (!blurMode) {
                    lastGridWidth = (int) getResources().getDimension(
                            R.dimen.columns_width);
                    mGridview1.setColumnWidth(lastGridWidth);
                }
            }

            Log.d("maven", "First issue = " + allIssues.get(0).getTitulo());

            if (blurMode) {
                final ArrayList finalIssues = allIssues;
                runOnUiThread(new Runnable() {
                    public void run() {
                        expandedGridView.setAdapter(new IssueAdapter(ListIssueActivity.this,
                                finalIssues));
                    }
                });
            } else {
                final ArrayList finalIssues = allIssues;
                runOnUiThread(new Runnable() {
                    public void run() {
                        mGridview1.setAdapter(new IssueAdapter(ListIssueActivity.this, finalIssues));
                    }
                });
            }

        }
    }

    /**
     * Only request code 123 is handled. A grant on the first result runs
     * App.registerInstallMavenId again, a denial or an empty result is only logged, and other
     * codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123: {
                Log.d("maven", "Resultado=" + grantResults);
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("maven", "Permissao concedida!");
                    App.registerInstallMavenId();
                } else {
                    Log.d("maven", "Permissao negada!!!!!");
                }
                return;
            }
        }
    }

    /**
     * onPostCreate follows onStart, so in drawer mode the toggle built by initDrawer already
     * exists. Its indicator is synced with the restored drawer state here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (toggle != null) {
            toggle.syncState();
        }
    }

    /**
     * Passes configuration changes to the toggle so its indicator adapts. The toggle is null
     * outside drawer mode.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (toggle != null) {
            toggle.onConfigurationChanged(newConfig);
        }

    }

    /**
     * Back first closes an open drawer. Only with no drawer, or with a closed one, does it leave
     * the screen.
     */
    @Override
    public void onBackPressed() {

        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Multiplies by the display density and truncates: 16 dp at density 2.625 gives 42 px, and 10
     * dp at 1.5 gives 15.
     */
    public int dpToPixel(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Sticky subscription on the main thread: a RefreshListIssue posted as sticky before this
     * activity registers is still delivered when onResume registers. It shows the indicator and
     * runs onRefresh.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshListIssue refresh) {
        mSwipeRefresh.setRefreshing(true);
        this.onRefresh();

    }

    public void onThumbFinishDownload() {
    }

    /**
     * Stores the event in App.currentCategoryEvent so that initDrawer can restore the header on
     * the next start, then applies it now. GONE restores the lancamentos text and default colors.
     * Other values show the item's name and parsed colors, and the old color stays when parsing
     * fails.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventChangeCategoryLayout event) {
        App.currentCategoryEvent = event;
        Log.d("subscribe", "entrou");

        if (event.visibility == View.GONE) {
            categoryNameTV.setText(getResources().getString(R.string.lancamentos));
            categoryNameTV.setTextColor(getResources().getColor(R.color.navigationDrawerItemTextColor));
            categoryNameLL.setBackgroundColor(getResources().getColor(R.color.navigationDrawerColor));
        } else {
            categoryNameLL.setVisibility(View.VISIBLE);
            categoryNameTV.setText(event.menuItem.nome);
            if (event.menuItem.bgcolor != null) {
                try {
                    categoryNameLL.setBackgroundColor(Color.parseColor(event.menuItem.bgcolor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (event.menuItem.color != null) {
                try {
                    categoryNameTV.setTextColor(Color.parseColor(event.menuItem.color));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks the active grid's adapter to redraw: the blur grid refreshes all issues, and the normal
     * grid calls updateIssues.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventUpdateIssueList event) {
        if (blurMode) {
            ((IssueAdapter) expandedGridView.getAdapter()).updateAllIssues();
        } else {
            ((IssueAdapter) mGridview1.getAdapter()).updateIssues();
        }
    }
}
