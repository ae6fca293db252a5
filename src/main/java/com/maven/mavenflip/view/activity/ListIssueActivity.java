/*
 * Shows a publication's issues as a grid (a GridView, or a two-column RecyclerView under a blurred
 * header when the blur layout is chosen), with optional year and month spinners, category
 * filtering from a navigation drawer, banners, billing prices and an options menu that follows
 * login and subscription state. Every reload chooses its query from three switches: whether
 * R.string.filtro_ano_inicial is set, whether App.currentCategoryIdFilter is -1, and whether cd is
 * empty. The result goes into a new or existing adapter. Two Timer fields drive polling:
 * autoupdate repeats UpdateTimeTask while any issue has status 10 or 20, and timer carries
 * one-shot tasks that wait for App.loadingIssues to clear. onResume registers with EventBus and
 * reloads; onStop unregisters and stopUpdate cancels both timers.
 */
package com.maven.mavenflip.view.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.events.EventChangeCategoryLayout;
import com.maven.mavenflip.events.EventLogin;
import com.maven.mavenflip.events.EventUpdateIssueList;
import com.maven.mavenflip.events.RefreshListIssue;
import com.maven.mavenflip.model.AppMenu;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.BillingError;
import com.maven.mavenflip.util.BillingUtil;
import com.maven.mavenflip.util.BlurActivityView;
import com.maven.mavenflip.util.HandsUtil;
import com.maven.mavenflip.util.KissmetricsUtil;
import com.maven.mavenflip.util.NotificationUtil;
import com.maven.mavenflip.util.TextViewMaven;
import com.maven.mavenflip.view.adapter.IssueAdapter;
import com.maven.mavenflip.view.adapter.IssueNewAdapter;
import com.maven.mavenflip.view.fragment.NavigationDrawerFragment;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pull-to-refresh arrives through onRefresh and drawer taps through
 * onNavigationDrawerItemSelected. The layout mode fixed in onCreate decides, for the life of the
 * instance, whether mGridview1 or expandedGridView holds the issue adapter.
 */
public class ListIssueActivity extends MavenFlipBaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Set only in onCreate, when the blur layout is inflated. Every later reload checks it to
     * choose expandedGridView with IssueNewAdapter over mGridview1 with IssueAdapter, and to
     * refill the header through blurView.
     */
    public boolean blurMode = false;
    public RecyclerView expandedGridView;
    /**
     * Repeating timer that startUpdate creates to run UpdateTimeTask. stopUpdate cancels it and
     * sets it back to null, so the next startUpdate builds a fresh one.
     */
    private Timer autoupdate;
    private ImageView mImgFundo;
    private SwipeRefreshLayout mSwipeRefresh;
    public GridView mGridview1;
    private Menu menu;
    /**
     * Publication filter taken from the "cd" intent extra and replaced by R.string.cd when the
     * extra is empty. An empty value makes every query run across all publications.
     */
    private String cd;
    /**
     * Publication row for cd, re-read by most queries that have a non-empty cd. It stays null when
     * cd is empty, which skips the background image and banners in onCreate and the publication
     * title in initDrawer.
     */
    private Publish actualPublish;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private Repository datasource;
    private WebView mWebViewTopoI;
    private WebView mWebViewRodapeI;
    private WebView mWebViewLateralI;
    private boolean landscape;
    /**
     * Filled asynchronously by the subscription query started after the billing price lookup.
     * While true, every menu path hides both the login and logout items.
     */
    private boolean hasSubscription;
    private MenuItem item;
    private View view;
    private LinearLayout categoryNameLL;
    private TextView categoryNameTV;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle toggle;
    public boolean backPressed;
    public boolean closeApp;
    /**
     * Fragment para drawer
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Used to store the last screen title.
     */
    private CharSequence mTitle;
    /**
     * Holds the one-shot polling tasks UpdateTimePublishsTask and UpdateTimePublishsTaskByDate.
     * They reschedule themselves only while this field is non-null, so stopUpdate setting it to
     * null ends their chain.
     */
    private Timer timer;
    private NestedScrollView scrollView;
    private RelativeLayout viewProgress;
    private Spinner spinnerYear;
    private Spinner spinnerMonth;
    private LinearLayout llSpinners;
    private MenuItem searchItem;
    /**
     * Set to true each time startUpdate schedules UpdateTimeTask; it is only read in the onResume
     * log line.
     */
    private boolean indownload = false;
    /**
     * Column width in pixels last applied to mGridview1. onCreate reapplies it when it is positive
     * and more than one issue is shown.
     */
    private int lastGridWidth = 0;
    private int originalGridWidth = 0;

    /**
     * Must run after setContentView in onCreate, because every field here is looked up in
     * whichever layout was inflated.
     */
    private void findViews() {
        mImgFundo = findViewById(R.id.imgFundo);
        mWebViewTopoI = findViewById(R.id.webViewTopoI);
        mSwipeRefresh = findViewById(R.id.swipeRefresh);
        mGridview1 = (GridView) findViewById(R.id.gridview1);
        mWebViewLateralI = findViewById(R.id.webViewLateralI);
        mWebViewRodapeI = findViewById(R.id.webViewRodapeI);
        spinnerYear = (Spinner) findViewById(R.id.spinnerYear);
        spinnerMonth = (Spinner) findViewById(R.id.spinnerMonth);
        llSpinners = (LinearLayout) findViewById(R.id.llSpinners);
        view = (View) findViewById(R.id.view);
        categoryNameLL = (LinearLayout) findViewById(R.id.category_name_ll);
        categoryNameTV = (TextView) findViewById(R.id.category_name_tv);
        expandedGridView = (RecyclerView) findViewById(R.id.gridviewblur);
        scrollView = (NestedScrollView) findViewById(R.id.scrollBlur);
        viewProgress = (RelativeLayout) findViewById(R.id.viewProgress);
        Log.d("findView", "Carregou viewProgress");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        Log.i("SPEED UP LOADING ISSUES", "Iniciando a IssueActivity");
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; the Android framework throws if
        // a window feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Layout choice has a fixed precedence: bigPreview "true" wins even if blurPreview is also
        // "true", and only the blur layout turns on blurMode.
        if (getResources().getString(R.string.bigPreview).equalsIgnoreCase("true")) {
            setContentView(R.layout.activity_issue_big);
        } else if (getResources().getString(R.string.blurPreview).equalsIgnoreCase("true")) {
            setContentView(R.layout.activity_issue_blur);
            blurMode = true;
        } else {
            setContentView(R.layout.activity_issue);
        }

        NotificationUtil task = new NotificationUtil(this);
        task.start();

        // A theme with white system bars uses the light toolbar and app bar ids; a missing theme
        // or dark bars uses the _dark pair. The chosen toolbar is later handed to
        // ActionBarDrawerToggle in initDrawer.
        if (App.mavenTheme != null && App.mavenTheme.getSystemBarWhite()) {
            appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        } else {
            appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout_dark);
            toolbar = (Toolbar) findViewById(R.id.toolbar_dark);
        }

        if (appBarLayout != null)
            appBarLayout.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);

        // When the logo is configured as centered, the toolbar is not installed as the support
        // action bar.
        if(!"true".equals(getResources().getString(R.string.action_bar_logo_centered)))
            setSupportActionBar(toolbar);

        showProgress();
        setProgressBarIndeterminateVisibility(true);

        Bundle extras = getIntent().getExtras();
        extras.getString("url");
        // The value is copied to App.lastcd both before and after the fallback below, so
        // App.lastcd ends up holding the effective filter.
        cd = extras.getString("cd");
        App.lastcd = cd;

        // An empty extra combined with a non-empty R.string.cd makes that resource the filter. An
        // empty extra with an empty resource leaves cd empty, and issues from every publication
        // are listed.
        if (cd.equals("") && !getResources().getString(R.string.cd).equals("")) {
            cd = getResources().getString(R.string.cd);
        }
        App.lastcd = cd;

        findViews();

        mSwipeRefresh.setOnRefreshListener(this);

        Log.i("SPEED UP LOADING ISSUES", "mavenflip - Get database");
        datasource = App.getDatasourceReadonly();

        //Get all issues
        ArrayList<Issue> issues;
        // Without a start-year filter this loads all issues, or one publication's issues. With the
        // filter it uses the date searches instead. In blur mode the publication's first issue
        // also feeds blurView for the header, and the Blur query supplies the grid below it.
        if (getResources().getString(R.string.filtro_ano_inicial).equals("")) {
            if (cd.equals(""))
                issues = datasource.getAllIssue();
            else {
                actualPublish = datasource.getPublishByCd(cd);
                if (blurMode) {
                    blurView(datasource.getFirstIssue(cd));
                    issues = datasource.getAllIssueBlur(cd);
                } else {
                    issues = datasource.getAllIssue(cd);
                }
            }
        } else {
            //filtro de ano inicial
            if (cd.equals(""))
                issues = datasource.searchIssueByDate();
            else {
                actualPublish = datasource.getPublishByCd(cd);
                if (blurMode) {
                    blurView(datasource.searchFirstIssueByDate(cd));
                    issues = datasource.searchIssueByDateBlur(cd);
                } else {
                    issues = datasource.searchIssueByDate(actualPublish);
                }
            }
        }

        // The spinners appear only when a start year is configured. The divider view takes the
        // theme's font color when the theme has one, otherwise R.color.text_color.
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
        //Updaza issues
        for (Issue issue : issues) {
            if (issue.getDownloadStatus() == 20 || issue.getDownloadStatus() == 10) {
                startUpdate();
                break;
            }
        }
        Log.i("SPEED UP LOADING ISSUES", "Verificou se tem alguma realizando download");
        if (blurMode) {
            // Blur mode uses a two-column RecyclerView inside a NestedScrollView with nested
            // scrolling turned off, so the outer scroll view moves the whole page. The scroll
            // listener enables pull-to-refresh only at scrollY 0, so a downward swipe in mid-page
            // scrolls instead of refreshing.
            expandedGridView.setLayoutManager(new GridLayoutManager(this, 2));
            expandedGridView.setNestedScrollingEnabled(false);
            expandedGridView.setAdapter(new IssueNewAdapter(this, issues, position -> {
                openIssue(position);
            }));
            scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
                int scrollY = scrollView.getScrollY();
                mSwipeRefresh.setEnabled(scrollY == 0);
            });
        } else {
            mGridview1.setAdapter(new IssueAdapter(this, issues));
            mGridview1.setOnItemClickListener((parent, view, position, id) -> openIssue(parent, view, position, id));
        }
        // The up arrow is shown when either jump setting is "false".
        if (getResources().getString(R.string.jumpNewsStand).equalsIgnoreCase("false") ||
                getResources().getString(R.string.jumpPublish).equalsIgnoreCase("false")) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (!blurMode) {
            originalGridWidth = mGridview1.getColumnWidth();
        }
        // With exactly one issue, the column width becomes the screen width; for example, a
        // 1080-pixel-wide display gives a 1080-pixel column, and lastGridWidth records it. With
        // more issues, a positive lastGridWidth is reapplied; on a fresh instance it is 0 and the
        // layout's own width stays.
        if (issues.size() == 1 && !blurMode) {
            //Se só possui uma edição
            //setar o tamanho padrão da lista = tamanho da tela
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int screenWidth = size.x;


            //Salvar ultimo tamanho de tela para recuperamos depois
            if (mGridview1.getWidth() != screenWidth)
                lastGridWidth = mGridview1.getWidth();
            mGridview1.setColumnWidth(screenWidth);
            lastGridWidth = screenWidth;
        } else {
            //Se possuir + que uma edicao / Gridview
            //recuperar tamanho da grid, se houver
            if (lastGridWidth > 0)
                mGridview1.setColumnWidth(lastGridWidth);
        }
        // While App.loadingIssues is true, the progress overlay stays up and
        // UpdateTimePublishsTask checks again after 1000 ms, repeating until the flag clears.
        // Otherwise both progress indicators are hidden now.
        if (App.loadingIssues) {
            showProgress();
            if (timer == null)
                timer = new Timer();
            timer.schedule(new UpdateTimePublishsTask(), 1000);
        } else {
            setProgressBarIndeterminateVisibility(false);
            closeProgress();
        }

        Log.i("SPEED UP LOADING ISSUES", "Analisando pagos");
        ArrayList<String> listSkus = new ArrayList<>();

        for (Issue issue : issues) {
            // Up to 10 SKUs are collected, from issues whose access type matches
            // R.string.type_access_buy ignoring case; from the eleventh matching issue on, SKUs
            // are skipped.
            if (issue.getAcesso().equalsIgnoreCase(getString(R.string.type_access_buy)) && listSkus.size() < 10) {
                listSkus.add(issue.getSku());
            }
        }

        Log.i("SPEED UP LOADING ISSUES", "Chamando google play");
        BillingUtil billingUtil = new BillingUtil(this);

        // On success the callback moves to the UI thread, stores each returned price on the issue
        // row found by SKU, and reruns the same query as above so the adapters show the prices.
        // The product client is then disconnected and a second BillingUtil asks for subscriptions;
        // its answer sets hasSubscription for the menu code. A failure is only logged.
        billingUtil.queryProducts(listSkus, new BillingUtil.OnQueryProductsListener() {
            @Override
            public void onQuerySuccess(final List<? extends SkuDetails> products) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (SkuDetails skuDetails : products) {
                            String sku = skuDetails.getSku();
                            String price = skuDetails.getPrice();

                            Issue issue = datasource.getIssueBySku(sku);
                            issue.setPricePlay(price);
                            datasource.updateIssuePricePlayBySku(issue);
                        }

                        datasource = App.getDatasourceReadonly();

                        ArrayList<Issue> issuesBuy;

                        if (getResources().getString(R.string.filtro_ano_inicial).equals("")) {
                            if (cd.equals(""))
                                issuesBuy = datasource.getAllIssue();
                            else {
                                actualPublish = datasource.getPublishByCd(cd);
                                if (blurMode) {
                                    blurView(datasource.getFirstIssue(cd));
                                    issuesBuy = datasource.getAllIssueBlur(cd);
                                } else {
                                    issuesBuy = datasource.getAllIssue(cd);
                                }
                            }
                        } else {
                            if (cd.equals(""))
                                issuesBuy = datasource.searchIssueByDate();
                            else {
                                actualPublish = datasource.getPublishByCd(cd);
                                if (blurMode) {
                                    blurView(datasource.searchFirstIssueByDate(cd));
                                    issuesBuy = datasource.searchIssueByDateBlur(cd);
                                } else {
                                    issuesBuy = datasource.searchIssueByDate(cd);
                                }
                            }
                        }
                        for (Issue issue : issuesBuy) {
                            if (issue.getDownloadStatus() == 10 || issue.getDownloadStatus() == 20) {
                                startUpdate();
                                break;
                            }
                        }


                        if (blurMode) {
                            expandedGridView.setAdapter(new IssueNewAdapter(ListIssueActivity.this, issuesBuy, position -> openIssue(position)));
                        } else {
                            mGridview1.setAdapter(new IssueAdapter(ListIssueActivity.this, issuesBuy));
                        }

                        // The product client is disconnected only after the adapters are rebuilt;
                        // the subscription client disconnects itself inside its own callback.
                        billingUtil.disconnect();

                        //Hide/Display buttons if user is logged in
                        BillingUtil subscriptionUtil = new BillingUtil(ListIssueActivity.this);

                        subscriptionUtil.hasSubscriptions(new BillingUtil.OnQueryPurchaseListener() {
                            @Override
                            public void getPurchaseProducts(List<? extends Purchase> purchases) {

                            }

                            @Override
                            public void hasSubscription(boolean hasSubscription) {
                                // The menu already on screen is not rebuilt here. The new value
                                // takes effect at the next onPrepareOptionsMenu,
                                // setItemsVisibility or EventLogin pass.
                                ListIssueActivity.this.hasSubscription = hasSubscription;
                                subscriptionUtil.disconnect();
                            }
                        });
                    }
                });
            }

            @Override
            public void onQueryFailure(BillingError billingError) {
                Log.i("onQueryFailure", billingError.getDebugMessage());
            }
        });

        Log.i("SPEED UP LOADING ISSUES", "mavenflip - Seleciona fundo");
        if (!App.loadingIssues) {
            setProgressBarIndeterminateVisibility(false);
        }
        // The background and banners need the publication row. The background URL is chosen by the
        // current orientation and loaded with Glide only when it is non-empty, so an empty URL
        // keeps the layout's own image.
        if (actualPublish != null) {
            int orientation = getResources().getConfiguration().orientation;
            getResources().getConfiguration();
            landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (landscape) {
                if (actualPublish.getBackgroundlandscape() != null && !actualPublish.getBackgroundlandscape().isEmpty()) {
                    Glide.with(this)
                            .load(actualPublish.getBackgroundlandscape())
                            .into(mImgFundo);
                }
            } else {
                if (actualPublish.getBackgroundportrait() != null && !actualPublish.getBackgroundportrait().isEmpty()) {
                    Glide.with(this)
                            .load(actualPublish.getBackgroundportrait())
                            .into(mImgFundo);
                }
            }
            Banner();
        }
        // The remaining startup work, in order: push handling through tratarOpenPush, the location
        // service through HandsUtil, install registration, and registration of the VISITOUGALERIA
        // event.
        tratarOpenPush();
        HandsUtil.startGPSService(this);
        App.registerInstallMavenId();
        //Eventos Kissmetrics
        KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.VISITOUGALERIA, App).registerEvent();
    }

    /**
     * Fills the blur layout's header from one issue: the cover image, a blurred copy behind it,
     * the edition number, date and title, and an action button. A null issue leaves every header
     * view unchanged. Both the button and the cover open the issue by its database id.
     */
    public void blurView(Issue issue) {
        Log.d("maven", "maven blur view");
        ImageView image_switcher = findViewById(R.id.image_switcher);
        TextView edicao = findViewById(R.id.edicao_blur);
        TextView data = findViewById(R.id.data_edicao_blur);
        TextView titulo = findViewById(R.id.titulo_edicao_blur);
        if (issue != null) {
            String imageURL = issue.getCapaedicao();
            // A Glide error at request time is caught and printed, so the rest of the header still
            // gets filled.
            try {
                Glide.with(this).load(imageURL).fitCenter().into(image_switcher);

            } catch (Exception e) {
                e.printStackTrace();
            }

            ImageView imageBlur = findViewById(R.id.image_view_blur);
            // The background is the same cover passed through the BlurActivityView transformation.
            // It is then multiplied by gray 123, which scales each color channel to about 48
            // percent (123/255) and darkens the image behind the text.
            Picasso.get().load(imageURL).transform(new BlurActivityView(this)).into(imageBlur);
            imageBlur.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);

            // The edition number and the date are hidden together when the issue has no date text;
            // both texts are still set.
            if (issue.getDataText() != null && !issue.getDataText().isEmpty()) {
                edicao.setVisibility(View.VISIBLE);
                data.setVisibility(View.VISIBLE);
            } else {
                edicao.setVisibility(View.GONE);
                data.setVisibility(View.GONE);
            }
            edicao.setText("Ed. " + issue.getNumero());
            data.setText(issue.getDataText());
            titulo.setText(issue.getTitulo());
            TextViewMaven button = findViewById(R.id.button_issue);
            button.setText(this.getResources().getText(R.string.detalhesRevista));
            button.setBackgroundResource(R.drawable.tag_free);
            // The button defaults to the details label with tag_free; status 30 switches it to the
            // view label with tag_ver.
            if (issue.getDownloadStatus() == 30) {
                button.setText(this.getResources().getText(R.string.view));
                button.setBackgroundResource(R.drawable.tag_ver);
            }
            // A custom button color is applied only when allow_modified_colors is "true".
            if("true".equals(getResources().getString(R.string.allow_modified_colors))) {
                button.setCustomColor(R.color.view_issue_button);
            }
            button.setOnClickListener(v -> openIssue(issue.getDbId()));


            image_switcher.setOnClickListener(v -> {
                openIssue(issue.getDbId());
            });
        }

    }

    /**
     * Runs on every onStart. Without a navigation drawer, the drawer is locked closed, the home
     * button shows ic_back, and the title is the publication's, or the app name when there is
     * none. With a drawer, the fragment is set up, a fresh ActionBarDrawerToggle tied to the
     * toolbar replaces any earlier one, and the category label is restored from
     * App.currentCategoryEvent.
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
                // A publication titled the same as app_name gets an empty subtitle, so the name
                // does not appear twice; any other title gets app_name as its subtitle.
                if (actualPublish.getTitulo().equals(getResources().getString(R.string.app_name)))
                    getSupportActionBar().setSubtitle("");
                else
                    getSupportActionBar().setSubtitle(R.string.app_name);
            } else {
                super.setTitle(R.string.app_name);
                Log.d("maven", "sem Atual publish = ");
                getSupportActionBar().setTitle(R.string.app_name);
                getSupportActionBar().setSubtitle("");
            }
            //Configuração para controlar as proprias flexas
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        } else {
            mTitle = getTitle();
            mNavigationDrawerFragment = (NavigationDrawerFragment)
                    getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            // Set up the drawer.
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerLayout.setFocusableInTouchMode(false);

            mNavigationDrawerFragment.setUp(
                    R.id.navigation_drawer,
                    (DrawerLayout) findViewById(R.id.drawer_layout));
            // The previous toggle is removed before the new one is added; otherwise each onStart
            // would stack another drawer listener.
            if (toggle != null) {
                mDrawerLayout.removeDrawerListener(toggle);
            }
            toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawerLayout.addDrawerListener(toggle);
            toggle.syncState();
            categoryNameLL.setVisibility(View.VISIBLE);
            // A stored category event that is visible and has a menu item restores that item's
            // name and colors. Otherwise the label shows the lancamentos text in the drawer's
            // default colors. Color.parseColor throws on a string it cannot parse, and the catch
            // keeps the previous color in that case.
            if (App.currentCategoryEvent != null && App.currentCategoryEvent.visibility != View.GONE && App.currentCategoryEvent.menuItem != null) {
                categoryNameLL.setVisibility(View.VISIBLE);
                categoryNameTV.setText(App.currentCategoryEvent.menuItem.nome);
                if (App.currentCategoryEvent.menuItem.bgcolor != null) {
                    try {
                        categoryNameLL.setBackgroundColor(Color.parseColor(App.currentCategoryEvent.menuItem.bgcolor));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (App.currentCategoryEvent.menuItem.color != null) {
                    try {
                        categoryNameTV.setTextColor(Color.parseColor(App.currentCategoryEvent.menuItem.color));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                categoryNameTV.setText(getResources().getString(R.string.lancamentos));
                categoryNameTV.setTextColor(getResources().getColor(R.color.navigationDrawerItemTextColor));
                categoryNameLL.setBackgroundColor(getResources().getColor(R.color.navigationDrawerColor));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home finishes the activity; every item, home included, is then still passed
        // to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requires a non-null actualPublish, which onCreate checks before calling. Banners are grouped
     * by the type strings LATERALAPP, TOPOAPP and RODAPEAPP, and any other type is ignored. All
     * three web views are hidden first, so only the positions that receive a banner become
     * visible. Landscape shows one random lateral banner; portrait shows one random top banner and
     * one random bottom banner. For example, three top banners give nextInt(3), an index from 0 to
     * 2.
     */
    private void Banner() {
        Log.i("SPEED UP LOADING ISSUES", "mavenflip - Chamando Banner");
        int orientation = getResources().getConfiguration().orientation;
        getResources().getConfiguration();
        landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        ArrayList<Banner> topoBanners = new ArrayList<Banner>();
        ArrayList<Banner> rodapeBanners = new ArrayList<Banner>();
        ArrayList<Banner> lateralBanners = new ArrayList<Banner>();

        for (Banner banner : actualPublish.getBanners()) {
            if (banner.getType().equals("LATERALAPP")) {
                lateralBanners.add(banner);
            } else if (banner.getType().equals("TOPOAPP")) {
                topoBanners.add(banner);
            } else if (banner.getType().equals("RODAPEAPP")) {
                rodapeBanners.add(banner);
            }
        }
        Random rand = new Random();

        mWebViewLateralI.setVisibility(View.GONE);
        mWebViewTopoI.setVisibility(View.GONE);
        mWebViewRodapeI.setVisibility(View.GONE);

        if (landscape && lateralBanners.size() > 0) {
            RenderBanner(lateralBanners.get(rand.nextInt(lateralBanners.size())), "lateral");
        } else if (!landscape) {
            if (topoBanners.size() > 0) {
                RenderBanner(topoBanners.get(rand.nextInt(topoBanners.size())), "topo");
            }
            if (rodapeBanners.size() > 0) {
                RenderBanner(rodapeBanners.get(rand.nextInt(rodapeBanners.size())), "rodape");
            }

        }
        Log.i("SPEED UP LOADING ISSUES", "Fim Banner");
    }

    /**
     * The year spinner lists every year from R.string.filtro_ano_inicial up to the current year
     * and selects the last one, the current year. For example, a start year three below the
     * current year gives four entries and selection index 3. Integer.valueOf throws
     * NumberFormatException if the resource is not a whole number; onCreate calls this method only
     * when the resource is non-empty.
     */
    private void initSpinners() {
        ArrayList<String> years = new ArrayList<>();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        int min = Integer.valueOf(getResources().getString(R.string.filtro_ano_inicial));
        for (int i = min; i <= thisYear; i++) {
            years.add("" + i);
        }
        ArrayAdapter adp1 = new ArrayAdapter(this, R.layout.view_spinnerdate, years);
        spinnerYear.setAdapter(adp1);
        spinnerYear.setSelection(spinnerYear.getCount() - 1);
        spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A year change stores App.year, resets the month to index 0, and shows the
                // progress and refresh indicators. It then clears App.loadingIssues and calls
                // App.refreshIssuesOnly for the current publication. If that leaves loadingIssues
                // true, UpdateTimePublishsTaskByDate polls each second and later rebuilds the grid
                // and clears the indicators.
                App.year = Integer.valueOf(spinnerYear.getSelectedItem().toString());
                spinnerMonth.setSelection(0);
                App.month = 0;

                showProgress();
                setProgressBarIndeterminateVisibility(true);
                mSwipeRefresh.setRefreshing(true);
                datasource = App.getDatasourceReadonly();

                //filtro de ano inicial
                if (App.currentCategoryIdFilter == -1) {
                    if (cd.equals(""))
                        datasource.searchIssueByDate();
                    else {
                        if (blurMode) {
                            blurView(datasource.searchFirstIssueByDate(cd));
                            datasource.searchIssueByDateBlur(cd);
                        } else {
                            datasource.searchIssueByDate(cd);
                        }
                    }
                } else {
                    if (cd.equals(""))
                        datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter);
                    else {
                        actualPublish = datasource.getPublishByCd(cd);
                        datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter, cd);

                    }

                }

                //Updaza issues
                App.loadingIssues = false;
                App.refreshIssuesOnly(actualPublish);

                if (App.loadingIssues) {
                    if (timer == null)
                        timer = new Timer();
                    timer.schedule(new UpdateTimePublishsTaskByDate(), 1000);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Index 0 is the all-months entry and indexes 1 to 12 follow calendar order. The position
        // stored in App.month is therefore the month number, with 0 meaning no month filter.
        ArrayList<String> months = new ArrayList<>();
        months.add("Todos");
        months.add("Janeiro");
        months.add("Fevereiro");
        months.add("Março");
        months.add("Abril");
        months.add("Maio");
        months.add("Junho");
        months.add("Julho");
        months.add("Agosto");
        months.add("Setembro");
        months.add("Outubro");
        months.add("Novembro");
        months.add("Dezembro");
        ArrayAdapter adp2 = new ArrayAdapter(this, R.layout.view_spinnerdate, months);
        spinnerMonth.setAdapter(adp2);
        spinnerMonth.setSelection(0);
        spinnerMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A month change reruns the current category and date query and replaces the
                // adapter at once, without the progress overlay that the year spinner shows.
                App.month = spinnerMonth.getSelectedItemPosition();
                mSwipeRefresh.setRefreshing(true);
                datasource = App.getDatasourceReadonly();
                //Get all issues
                ArrayList<Issue> issues = null;
                //filtro de ano inicial
                if (App.currentCategoryIdFilter == -1) {

                    if (cd.equals(""))
                        issues = datasource.searchIssueByDate();
                    else {
                        if (blurMode) {
                            blurView(datasource.searchFirstIssueByDate(cd));
                            issues = datasource.searchIssueByDateBlur(cd);
                        } else {
                            issues = datasource.searchIssueByDate(cd);
                        }
                    }
                } else {
                    if (cd.equals(""))
                        issues = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter);
                    else {
                        actualPublish = datasource.getPublishByCd(cd);
                        issues = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter, cd);

                    }

                }
                if (issues != null) {
                    //Updaza issues
                    for (Issue issue : issues) {
                        if (issue.getDownloadStatus() == 10 || issue.getDownloadStatus() == 20) {
                            startUpdate();
                            break;
                        }
                    }
                }
                if (blurMode) {
                    expandedGridView.setAdapter(new IssueNewAdapter(ListIssueActivity.this, issues, i1 -> {
                        openIssue(i1);
                    }));
                } else {
                    mGridview1.setAdapter(new IssueAdapter(ListIssueActivity.this, issues));
                }
                mSwipeRefresh.setRefreshing(false);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

    }

    /**
     * posicao picks the web view: "lateral", "topo" or "rodape". Each branch makes its view
     * visible, enables JavaScript, and adds a one-time global layout listener. That listener
     * resizes the view to the banner's aspect ratio once the laid-out size is known.
     */
    private void RenderBanner(Banner banner, String posicao) {
        if (posicao.equals("lateral")) {
            mWebViewLateralI = findViewById(R.id.webViewLateralI);
            mWebViewLateralI.setVisibility(View.VISIBLE);
            mWebViewLateralI.getSettings().setJavaScriptEnabled(true);

            mWebViewLateralI.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    WebView mWebView = findViewById(R.id.webViewLateralI);

                    // ajusta largura da web
                    ViewGroup.LayoutParams params = mWebView.getLayoutParams();
                    float height = mWebView.getHeight();
                    // Lateral banners keep the view's height and scale its width. For example, a
                    // 600-pixel-tall view with a 160x600 banner gives ratio 1.0 and a width of
                    // 160.
                    float ratio = height / banner.getHeight();
                    int width = (int) (ratio * banner.getWidth());
                    params.width = width;
                    mWebView.setLayoutParams(params);

                    // The listener is removed after its first pass; otherwise each setLayoutParams
                    // would trigger another layout and run the resize again.
                    mWebView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });

            // "Imagem" banners are wrapped into HTML by HtmlBanner, with true as the third
            // argument only for the lateral position. "Html" banners load their own markup. "Zip"
            // banners load an index page under filesDir/Zip/<dbId>/, trying index.htm before
            // index.html and loading nothing when neither exists.
            if (banner.getMedia().equals("Imagem")) {
                String string = HtmlBanner(banner.getSrc(), banner.getLink(), true);
                mWebViewLateralI.loadDataWithBaseURL("", string, "text/html", "UTF-8", "");
                mWebViewLateralI.setMinimumWidth(100);
            } else if (banner.getMedia().equals("Html")) {
                String string = banner.getHtml();
                mWebViewLateralI.loadDataWithBaseURL("", string, "text/html", "UTF-8", "");
                mWebViewLateralI.setMinimumHeight(100);
            } else if (banner.getMedia().equals("Zip")) {
                String filename = this.getFilesDir() + "/Zip/" + banner.getDbId() + "/index.htm";
                File file = new File(filename);
                if (!file.exists()) {
                    filename = this.getFilesDir() + "/Zip/" + banner.getDbId() + "/index.html";
                }
                file = new File(filename);
                if (file.exists()) {
                    mWebViewLateralI.setVisibility(View.VISIBLE);
                    mWebViewLateralI.getSettings().setJavaScriptEnabled(true);
                    mWebViewLateralI.loadUrl("file:///" + filename);
                }
            }
        } else if (posicao.equals("topo")) {
            mWebViewTopoI.setVisibility(View.VISIBLE);
            mWebViewTopoI.getSettings().setJavaScriptEnabled(true);

            mWebViewTopoI.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    WebView mWebView = findViewById(R.id.webViewTopoI);

                    // ajusta altura da web
                    ViewGroup.LayoutParams params = mWebView.getLayoutParams();
                    float width = mWebView.getWidth();
                    // Top and bottom banners keep the view's width and scale its height. For
                    // example, a 1080-pixel-wide view with a 728x90 banner gives a ratio of about
                    // 1.4835 and a height of 133 after truncation to int.
                    float ratio = (width / banner.getWidth());
                    int height = (int) (ratio * banner.getHeight());
                    params.height = height;
                    mWebView.setLayoutParams(params);
                    mWebView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });

            if (banner.getMedia().equals("Imagem")) {
                String string = HtmlBanner(banner.getSrc(), banner.getLink(), false);
                mWebViewTopoI.loadDataWithBaseURL("", string, "text/html", "UTF-8", "");
                mWebViewTopoI.setMinimumHeight(100);
                // A touch-down on a top or bottom image banner passes its link to
                // openAdvancedWebView and consumes the event. Every other action returns false, so
                // the web view still receives it.
                mWebViewTopoI.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            Log.e("BANNER TOPO: ", "CLIQUE");
                            openAdvancedWebView(banner.getLink());
                            return true;
                        }
                        return false;
                    }
                });
            } else if (banner.getMedia().equals("Html")) {
                String string = banner.getHtml();
                mWebViewTopoI.loadDataWithBaseURL("", string, "text/html", "UTF-8", "");
                mWebViewTopoI.setMinimumHeight(100);
            }
        } else if (posicao.equals("rodape")) {
            mWebViewRodapeI = findViewById(R.id.webViewRodapeI);
            mWebViewRodapeI.setVisibility(View.VISIBLE);
            mWebViewRodapeI.getSettings().setJavaScriptEnabled(true);

            mWebViewRodapeI.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    WebView mWebView = findViewById(R.id.webViewRodapeI);

                    // ajusta altura da web
                    ViewGroup.LayoutParams params = mWebView.getLayoutParams();
                    float width = mWebView.getWidth();
                    float ratio = (width / banner.getWidth());
                    int height = (int) (ratio * banner.getHeight());
                    params.height = height;
                    mWebView.setLayoutParams(params);
                    mWebView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });

            if (banner.getMedia().equals("Imagem")) {
                String string = HtmlBanner(banner.getSrc(), banner.getLink(), false);
                mWebViewRodapeI.loadDataWithBaseURL("", string, "text/html", "UTF-8", "");
                mWebViewRodapeI.setMinimumHeight(100);

                mWebViewRodapeI.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            Log.e("BANNER RODAPE: ", "CLIQUE");
                            openAdvancedWebView(banner.getLink());
                            return true;
                        }
                        return false;
                    }
                });
            } else if (banner.getMedia().equals("Html")) {
                String string = banner.getHtml();
                mWebViewRodapeI.loadDataWithBaseURL("", string, "text/html", "UTF-8", "");
                mWebViewRodapeI.setMinimumHeight(100);
            } else if (banner.getMedia().equals("Zip")) {
                //TODO: carregar zip
            }
        }
    }


    /**
     * Inflates the publish menu, links the SearchView to this activity's searchable configuration,
     * and hides items according to the App feature flags and any empty resource strings. Expanding
     * the search hides every item except search and tree. Collapsing it shows them again and
     * invalidates the menu, so onPrepareOptionsMenu reapplies the login state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("maven debug", "menu create");
        getMenuInflater().inflate(R.menu.publish, menu);
        searchItem = menu.findItem(R.id.search);
        MenuItem treeBtn = menu.findItem(R.id.tree);
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                setItemsVisibility(menu, searchItem, treeBtn, true);
                invalidateOptionsMenu();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                setItemsVisibility(menu, searchItem, treeBtn, false);
                return true;
            }
        });
        // Login and logout are both hidden when login is off, App.isNews() is true, or a
        // subscription is already known.
        if (!App.loginOn || App.isNews() || hasSubscription) {
            MenuItem menuLogin = menu.findItem(R.id.menuLogin);
            menuLogin.setVisible(false);
            menu.findItem(R.id.menuLogout).setVisible(false);

        }
        if (!App.languageOn)
            menu.findItem(R.id.menu_language).setVisible(false);
        if (!App.newsOn)
            menu.findItem(R.id.menu_news).setVisible(false);
        if (!App.aboutOn)
            menu.findItem(R.id.menu_sobre).setVisible(false);
        if (App.appRelatedOn)
            menu.findItem(R.id.menuAppRelated).setVisible(true);
        else
            menu.findItem(R.id.menuAppRelated).setVisible(false);
        menu.findItem(R.id.action_contact).setVisible(!getString(R.string.urlFaleConosco).isEmpty());
        if (getResources().getString(R.string.help_listIssue).isEmpty())
            menu.findItem(R.id.menu_help).setVisible(false);

        // Each icon is mutated before tinting, so the color filter applies to this menu's drawable
        // and not to state shared with other users of the same resource. White system bars get
        // actionBarDark; any other case gets actionBarWhite.
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.mutate();
                if (App.mavenTheme != null && App.mavenTheme.getSystemBarWhite()) {
                    drawable.setColorFilter(getResources().getColor(R.color.actionBarDark), PorterDuff.Mode.SRC_ATOP);
                } else {
                    drawable.setColorFilter(getResources().getColor(R.color.actionBarWhite), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        // Stored for setLogged and the EventLogin handler, which both read this field and so
        // depend on this method having run first.
        this.menu = menu;
        return true;
    }

    /**
     * Sets visible on every item except the two exceptions, with the login pair handled
     * separately. When logged in, login is hidden and logout shown, whatever visible is. When
     * logged out, logout is hidden, and login is shown when visible is true or otherwise falls
     * through and is hidden like the rest. A known subscription then hides both items.
     */
    private void setItemsVisibility(Menu menu, MenuItem exception, MenuItem exception1, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (isLogged()) {
                if (item.getItemId() == R.id.menuLogin) {
                    item.setVisible(false);
                } else if(item.getItemId() == R.id.menuLogout) {
                        item.setVisible(true);
                } else if (item != exception && item != exception1) {
                    item.setVisible(visible);
                }

            } else {
                if (item.getItemId() == R.id.menuLogin && visible) {
                    item.setVisible(true);
                } else if(item.getItemId() == R.id.menuLogout) {
                    item.setVisible(false);
                } else if (item != exception && item != exception1) {
                    item.setVisible(visible);
                }
            }
            if (hasSubscription && (item.getItemId() == R.id.menuLogin || item.getItemId() == R.id.menuLogout)) {
                item.setVisible(false);
            }
        }
    }

    /**
     * Needs menu from onCreateOptionsMenu. It swaps login for logout directly, without looking at
     * hasSubscription.
     */
    public void setLogged() {
        MenuItem item = menu.findItem(R.id.menuLogin);
        menu.findItem(R.id.menuLogout).setVisible(true);
        item.setVisible(false);
    }

    /**
     * Logged in means App returns a LoginUser and its getLogged() is true; no user counts as
     * logged out.
     */
    private boolean isLogged() {
        LoginUser loginUser = App.getLoginUser();
        return loginUser != null && loginUser.getLogged();
    }

    /**
     * Runs each time the menu is prepared. With login on, it shows logout or login according to
     * isLogged, and a subscription then hides both. With login off, items stay as
     * onCreateOptionsMenu left them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (App.loginOn) {
            MenuItem itemLogin = menu.findItem(R.id.menuLogin);
            MenuItem itemLogout = menu.findItem(R.id.menuLogout);

            // Ajusta o menu de acordo com o status de login
            if (isLogged()) {
                itemLogout.setVisible(true);
                itemLogin.setVisible(false);
            } else {
                itemLogout.setVisible(false);
                itemLogin.setVisible(true);
            }
            if (hasSubscription) {
                itemLogout.setVisible(false);
                itemLogin.setVisible(false);
            }
        }
        return true;
    }

    /**
     * When the GridView adapter holds issues, each one is re-read from the database. If none has
     * status 10 or 20, one refresh pass runs now and stopUpdate cancels both timers. Otherwise a
     * repeating UpdateTimeTask starts on autoupdate after 2000 ms and repeats every 3000 ms.
     */
    private void startUpdate() {
        if (mGridview1 != null && ((IssueAdapter) mGridview1.getAdapter()) != null && ((IssueAdapter) mGridview1.getAdapter()).issues != null) {
            boolean completed = true;
            for (Issue issue : ((IssueAdapter) mGridview1.getAdapter()).issues) {
                Issue issue1 = datasource.getIssue(issue.getDbId());
                if (issue1.getDownloadStatus() == 10 || issue1.getDownloadStatus() == 20) {
                    completed = false;
                }
            }
            if (completed) {
                // run() is called directly rather than scheduled; its body posts to the UI thread,
                // so the refresh still happens there.
                TimerTask task = new UpdateTimeTask();
                task.run();
                stopUpdate();
                return;
            }
        }
        if (autoupdate == null) {
            autoupdate = new Timer();
            //durante o download, atualizar a gridview1 mais vezes.
            autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
            indownload = true;
        } else {
            // With autoupdate already present, another repeating task goes onto the same timer, so
            // each such call adds one more task until stopUpdate cancels them all.
            autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
            indownload = true;
        }

        // timer is made non-null so the one-shot polling tasks can reschedule themselves.
        if (timer == null)
            timer = new Timer();
    }

    /**
     * Clears the adapter's updating list, then cancels, purges and nulls both timers. The null
     * fields let startUpdate create new timers and stop the self-rescheduling one-shot tasks from
     * queueing more work.
     */
    private void stopUpdate() {
        if (mGridview1 != null) {
            IssueAdapter issueAdapter = ((IssueAdapter) mGridview1.getAdapter());
            if (issueAdapter != null) {
                issueAdapter.clearUpdatingList();
            }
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

    public void onThumbFinishDownload() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initDrawer runs here rather than in onCreate, so the title, toggle and category label
        // are rebuilt every time the activity becomes visible.
        initDrawer();
    }

    @Override
    protected void onStop() {
        // super.onStop sits in finally so the lifecycle call still happens if unregister throws;
        // stopUpdate then halts polling while the screen is hidden.
        try {
            EventBus.getDefault().unregister(this);
        } finally {
            super.onStop();
        }
        stopUpdate();
    }

    @Override
    protected void onResume() {
        Log.i("SPEED UP LOADING ISSUES", "onResume - inicio updateallissues:" + indownload);
        super.onResume();

        // Registration is guarded because EventBus throws when the same subscriber registers
        // twice, and onResume is also reached through update().
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        this.invalidateOptionsMenu();
        // The drawer menu is refreshed from default SharedPreferences: tab position 1 reads
        // "menuFavorites", any other tab reads "menuJson", and an unset key gives an empty string.
        // The drawer's search field is cleared in both cases.
        if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.mAdapter != null) {
            if (mNavigationDrawerFragment.tabLayout != null && mNavigationDrawerFragment.tabLayout.getSelectedTabPosition() == 1) {
                SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(this);
                mNavigationDrawerFragment.mAdapter.updateMenu(sharedPreferences
                        .getString("menuFavorites", ""));
                mNavigationDrawerFragment.clearSearchView();
            } else {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                mNavigationDrawerFragment.mAdapter.updateMenu(sharedPreferences.getString("menuJson", ""));
                mNavigationDrawerFragment.clearSearchView();
            }
        }
        if (searchItem != null) {
            searchItem.collapseActionView();
        }

        // The spinner background tint uses the theme font color or R.color.text_color, matching
        // the divider colored in onCreate.
        if (App.mavenTheme != null && App.mavenTheme.hasColorFontColor()) {
            spinnerMonth.getBackground().setColorFilter(App.mavenTheme.getColorFontColor(), PorterDuff.Mode.SRC_ATOP);
            spinnerYear.getBackground().setColorFilter(App.mavenTheme.getColorFontColor(), PorterDuff.Mode.SRC_ATOP);
        } else {
            spinnerMonth.getBackground().setColorFilter(getResources().getColor(R.color.text_color), PorterDuff.Mode.SRC_ATOP);
            spinnerYear.getBackground().setColorFilter(getResources().getColor(R.color.text_color), PorterDuff.Mode.SRC_ATOP);
        }

        // Three exclusive paths. An active download restarts polling. An App.openFromPush of "yes"
        // runs a full refresh. Otherwise the current query is rerun and its result is pushed into
        // the existing adapter with setIssues, followed by updateAllIssues on the UI thread. An
        // empty result leaves the adapter's previous list in place.
        if (App.getDownloaderController().isDownloading()) {
            startUpdate();
        } else if ("yes".equals(App.openFromPush)) {
            onRefresh();
        } else {
            ArrayList<Issue> issues = null;
            if (getResources().getString(R.string.filtro_ano_inicial).equals("")) {
                if (App.currentCategoryIdFilter == -1) {

                    if (cd.equals(""))
                        issues = datasource.getAllIssue();
                    else {
                        actualPublish = datasource.getPublishByCd(cd);
                        if (blurMode) {
                            blurView(datasource.getFirstIssue(cd));
                            issues = datasource.getAllIssueBlur(cd);
                        } else {
                            issues = datasource.getAllIssue(cd);
                        }
                    }

                } else {
                    if (cd.equals(""))
                        issues = datasource.searchIssueByCategory(App.currentCategoryIdFilter);
                    else {
                        issues = datasource.searchIssueByCategory(App.currentCategoryIdFilter, cd);

                    }

                }
            } else {
                // With the date filter on, the month goes back to all months before the query
                // runs.
                App.month = 0;
                spinnerMonth.setSelection(0);
                if (App.currentCategoryIdFilter == -1) {

                    if (cd.equals(""))
                        issues = datasource.searchIssueByDate();
                    else {
                        actualPublish = datasource.getPublishByCd(cd);
                        if (blurMode) {
                            blurView(datasource.searchFirstIssueByDate(cd));
                            issues = datasource.searchIssueByDateBlur(cd);
                        } else {
                            issues = datasource.searchIssueByDate(cd);
                        }
                    }
                } else {
                    if (cd.equals("")) {
                        issues = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter);
                    } else {
                        actualPublish = datasource.getPublishByCd(cd);
                        issues = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter, cd);
                    }

                }
            }
            if (issues != null && !issues.isEmpty()) {
                if (blurMode) {
                    ((IssueNewAdapter) expandedGridView.getAdapter()).setIssues(issues);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((IssueNewAdapter) expandedGridView.getAdapter()).updateAllIssues();
                        }
                    });
                } else {
                    ((IssueAdapter) mGridview1.getAdapter()).setIssues(issues);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((IssueAdapter) mGridview1.getAdapter()).updateAllIssues();
                        }
                    });
                }
            }
        }
        // timer is recreated because onStop set it to null, and the one-shot polling tasks need it
        // in order to reschedule.
        if (timer == null)
            timer = new Timer();

        App.onResume();
        tratarOpenPush();
        //Eventos Kissmetrics
        KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.VISITOUGALERIA, App).registerEvent();
        Log.i("SPEED UP LOADING ISSUES", "onResume - fim updateallissues");
    }

    /**
     * Reloads issues with the same selection rules as updateAllIssues and installs a new adapter
     * on the UI thread. If any issue has status 10 or 20, calling stopUpdate before startUpdate
     * discards the old timers, so only one repeating task remains.
     */
    @Override
    public void updateLogin() {
        ArrayList<Issue> issues;
        if (getResources().getString(R.string.filtro_ano_inicial).equals("")) {
            if (App.currentCategoryIdFilter == -1) {

                if (cd.equals(""))
                    issues = datasource.getAllIssue();
                else {
                    actualPublish = datasource.getPublishByCd(cd);
                    if (blurMode) {
                        blurView(datasource.getFirstIssue(cd));
                        issues = datasource.getAllIssueBlur(cd);
                    } else {
                        issues = datasource.getAllIssue(cd);
                    }
                }
            } else {
                if (cd.equals(""))
                    issues = datasource.searchIssueByCategory(App.currentCategoryIdFilter);
                else {
                    issues = datasource.searchIssueByCategory(App.currentCategoryIdFilter, cd);

                }
            }
        } else {
            if (App.currentCategoryIdFilter == -1) {

                if (cd.equals(""))
                    issues = datasource.searchIssueByDate();
                else {
                    actualPublish = datasource.getPublishByCd(cd);
                    if (blurMode) {
                        blurView(datasource.searchFirstIssueByDate(cd));
                        issues = datasource.searchIssueByDateBlur(cd);
                    } else {
                        issues = datasource.searchIssueByDate(cd);
                    }
                }
            } else {
                if (cd.equals(""))
                    issues = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter);
                else {
                    actualPublish = datasource.getPublishByCd(cd);
                    issues = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter, cd);
                }
            }
        }

        Log.i("SPEED UP LOADING ISSUES", "Get all issues");
        //Updaza issues
        for (Issue issue : issues) {
            if (issue.getDownloadStatus() == 10 || issue.getDownloadStatus() == 20) {
                stopUpdate();
                startUpdate();
                break;
            }
        }
        Log.i("SPEED UP LOADING ISSUES", "Verficiou se tem alguma realizando download");

        // The copy is needed because the Runnable can capture only an effectively final local
        // variable.
        ArrayList<Issue> finalIssues = issues;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (blurMode) {
                    expandedGridView.setAdapter(new IssueNewAdapter(ListIssueActivity.this, finalIssues, position -> {
                        openIssue(position);
                    }));
                } else {
                    mGridview1.setAdapter(new IssueAdapter(ListIssueActivity.this, finalIssues));
                }
            }
        });
    }

    /**
     * Swipe handler. App.refreshIssues is started and the month spinner goes back to all months.
     * After a fixed 6000 ms the indicator is cleared and updateAllIssues reloads from the
     * database; the wait does not look at App.loadingIssues.
     */
    @Override
    public void onRefresh() {
        Log.d("maven", "Refresh issues ");
        App.refreshIssues();
        App.month = 0;
        spinnerMonth.setSelection(0);
        // A Handler built without a Looper argument binds to the calling thread's looper, here the
        // main thread, so r runs on the UI thread.
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                mSwipeRefresh.setRefreshing(false);
                updateAllIssues();

            }
        };
        handler.postDelayed(r, 6000);
    }

    /**
     * Tapping the category that is already the filter clears it to -1 and shows the unfiltered
     * list; tapping any other category sets App.currentCategoryIdFilter to that id. For example,
     * with filter 5, tapping 5 gives -1 and tapping 7 gives 7. A null result keeps the current
     * adapter.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position, AppMenu menu) {
        Log.d("ITEMSELECTED", "position = " + position + "menuName = " + menu.nome + " menuId = " + menu.id);
        datasource = App.getDatasourceReadonly();
        ArrayList<Issue> issues = null;
        if (getResources().getString(R.string.filtro_ano_inicial).equals("")) {
            if (App.currentCategoryIdFilter == menu.id) {
                if (cd.equals(""))
                    issues = datasource.getAllIssue();
                else {
                    if (blurMode) {
                        blurView(datasource.getFirstIssue(cd));
                        issues = datasource.getAllIssueBlur(cd);
                    } else {
                        issues = datasource.getAllIssue(cd);
                    }
                }
                App.currentCategoryIdFilter = -1;
            } else {
                if (cd.equals(""))
                    issues = datasource.searchIssueByCategory(menu.id);
                else
                    issues = datasource.searchIssueByCategory(menu.id, cd);
                App.currentCategoryIdFilter = menu.id;
            }
        } else {
            if (App.currentCategoryIdFilter == menu.id) {
                if (cd.equals("")) {
                    issues = datasource.searchIssueByDate();
                } else {
                    if (blurMode) {
                        blurView(datasource.searchFirstIssueByDate(cd));
                        issues = datasource.searchIssueByDateBlur(cd);
                    } else {
                        issues = datasource.searchIssueByDate(cd);
                    }
                }
                App.currentCategoryIdFilter = -1;
            } else {
                if (cd.equals("")) {
                    issues = datasource.searchIssueByDateAndCategory(menu.id);
                    App.currentCategoryIdFilter = menu.id;
                } else {
                    actualPublish = datasource.getPublishByCd(cd);
                    issues = datasource.searchIssueByDateAndCategory(menu.id, cd);
                    App.currentCategoryIdFilter = menu.id;
                }
            }
        }
        if (issues != null) {
            if (blurMode) {
                expandedGridView.setAdapter(new IssueNewAdapter(this, issues, position1 -> {
                    openIssue(position1);
                }));
            } else {
                mGridview1.setAdapter(new IssueAdapter(this, issues));
            }
        }

    }

    /**
     * bringToFront raises the overlay above its siblings. Both progress helpers do nothing when
     * the layout has no viewProgress.
     */
    private void showProgress() {
        if (viewProgress != null) {
            viewProgress.setVisibility(View.VISIBLE);
            viewProgress.bringToFront();
        }
    }

    private void closeProgress() {
        if (viewProgress != null)
            viewProgress.setVisibility(View.GONE);
    }

    /**
     * Multiplies by the display density and truncates; for example, 16 dp at density 2.75 gives 44
     * pixels.
     */
    public int dpToPixel(int dpValue) {
        return (int) ((dpValue) * (getResources().getDisplayMetrics().density));
    }

    /**
     * Reruns the query chosen by the start-year setting, the category filter and cd, then sizes
     * the grid and installs a new adapter on the UI thread. A null or empty result changes
     * nothing. One issue outside blur mode widens the column to the screen width. Otherwise the
     * column becomes columns_width_big when bigPreview is on, or columns_width outside blur mode,
     * and lastGridWidth follows it.
     */
    public void updateAllIssues() {
        Log.d("maven debug", "ATUALIZANDO TODAS AS EDICOES");
        ArrayList<Issue> issues = null;
        if (getResources().getString(R.string.filtro_ano_inicial).equals("")) {
            if (App.currentCategoryIdFilter == -1) {
                if (cd.equals(""))
                    issues = datasource.getAllIssue();
                else {
                    actualPublish = datasource.getPublishByCd(cd);
                    if (blurMode) {
                        blurView(datasource.getFirstIssue(cd));
                        issues = datasource.getAllIssueBlur(cd);
                    } else {
                        issues = datasource.getAllIssue(cd);
                    }
                }
            } else {
                if (cd.equals(""))
                    issues = datasource.searchIssueByCategory(App.currentCategoryIdFilter);
                else {
                    issues = datasource.searchIssueByCategory(App.currentCategoryIdFilter, cd);
                }
            }
        } else {
            if (App.currentCategoryIdFilter == -1) {
                if (cd.equals(""))
                    issues = datasource.searchIssueByDate();
                else {
                    actualPublish = datasource.getPublishByCd(cd);
                    if (blurMode) {
                        blurView(datasource.searchFirstIssueByDate(cd));
                        issues = datasource.searchIssueByDateBlur(cd);
                    } else {
                        issues = datasource.searchIssueByDate(cd);
                    }
                }
            } else {
                if (cd.equals(""))
                    issues = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter);
                else {
                    actualPublish = datasource.getPublishByCd(cd);
                    issues = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter, cd);
                }
            }
        }
        if (issues != null && !issues.isEmpty()) {
            if (issues != null && issues.size() == 1 && !blurMode) {
                //Se só possui uma edição
                //setar o tamanho padrão da lista = tamanho da tela
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int screenWidth = size.x;
                //Salvar ultimo tamanho de tela para recuperamos depois
                if (mGridview1.getWidth() != screenWidth)
                    lastGridWidth = mGridview1.getWidth();
                mGridview1.setColumnWidth(screenWidth);
                lastGridWidth = screenWidth;
            } else {
                if (getResources().getString(R.string.bigPreview).equalsIgnoreCase("true")) {
                    int size = (int) getResources().getDimension(R.dimen.columns_width_big);

                    lastGridWidth = size;
                    mGridview1.setColumnWidth(size);

                } else if (!blurMode) {
                    int size = (int) getResources().getDimension(R.dimen.columns_width);
                    lastGridWidth = size;
                    mGridview1.setColumnWidth(size);
                }
            }
            Log.d("maven", "First issue = " + issues.get(0).getTitulo());
            if (blurMode) {
                ArrayList<Issue> finalIssues = issues;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        expandedGridView.setAdapter(new IssueNewAdapter(ListIssueActivity.this, finalIssues, position -> {
                            openIssue(position);
                        }));
                    }
                });
            } else {
                ArrayList<Issue> finalIssues1 = issues;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mGridview1.setAdapter(new IssueAdapter(ListIssueActivity.this, finalIssues1));
                    }
                });
            }
        }
    }

    /**
     * Manipulador de resultados da requisição de permissão.
     *
     * @param requestCode  Código de acesso.
     * @param permissions  Lista de permissões utilizadas.
     * @param grantResults Lista com os resultados por permissão.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // For request code 123, a first result of granted calls App.registerInstallMavenId again,
        // and a denial is only logged. The length check covers the empty array the framework
        // passes when the request is interrupted. Location results go to HandsUtil; other codes
        // are ignored.
        switch (requestCode) {
            case 123:
                Log.d("maven", "Resultado=" + grantResults);
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    Log.d("maven", "Permissao concedida!");
                    App.registerInstallMavenId();
                } else {
                    Log.d("maven", "Permissao negada!!!!!");
                }
                break;
            case HandsUtil.REQUEST_LOCATION:
                HandsUtil.onRequestPermissionResult(this, permissions, grantResults);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncing after state restore keeps the drawer indicator in step with whether the drawer
        // is open. toggle is null when the navigation drawer option is off.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (toggle != null)
            toggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle receives the new configuration so its indicator adapts to it.
        if (toggle != null)
            toggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        //Se menu estiver visivel então fecha.
        if (mDrawerLayout != null &&
                mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Sticky subscription: a RefreshListIssue posted as sticky while this activity was
     * unregistered is delivered at the next register in onResume. It then triggers a refresh with
     * the indicator shown.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshListIssue refreshListIssue) {
        mSwipeRefresh.setRefreshing(true);
        onRefresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventChangeCategoryLayout event) {
        // The event is stored in App.currentCategoryEvent so initDrawer can restore the label
        // later. A GONE event resets the text and colors but leaves the label's own visibility
        // unchanged.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventUpdateIssueList event) {
        // Refreshes the current adapter in place, without running a new query.
        if (blurMode) {
            ((IssueNewAdapter) expandedGridView.getAdapter()).updateAllIssues();
        } else {
            ((IssueAdapter) mGridview1.getAdapter()).updateIssues();
        }
    }

    /**
     * Calls onResume directly to rerun its reload; the isRegistered check keeps the repeated
     * EventBus registration from throwing.
     */
    public void update() {
        this.onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventLogin event) {

        LoginUser loginUser = App.getLoginUser();
        // Unlike onPrepareOptionsMenu, this handler uses the LoginUser's isFlip() to decide
        // whether logout is shown. It needs menu from onCreateOptionsMenu.
        boolean assinante = (loginUser != null && loginUser.isFlip());

        if (App.loginOn) {
            MenuItem itemLogin = menu.findItem(R.id.menuLogin);
            MenuItem itemLogout = menu.findItem(R.id.menuLogout);

            // Ajusta o menu de acordo com o status de login
            if (assinante) {
                itemLogout.setVisible(true);
                itemLogin.setVisible(false);
            } else {
                itemLogout.setVisible(false);
                itemLogin.setVisible(true);
            }
            if (hasSubscription) {
                itemLogout.setVisible(false);
                itemLogin.setVisible(false);
            }
        }

    }

    /**
     * Opens WebViewActivity with the URL from R.string.urlClientPurchase and the title "Assinar".
     */
    public void openBuyClient() {
        String urlBuyClient = getResources().getString(R.string.urlClientPurchase);
        Intent intent = new Intent(this, com.maven.noticias.WebViewActivity.class);
        intent.putExtra("url", urlBuyClient);
        intent.putExtra("title", "Assinar");
        startActivity(intent);
    }

    public static void colouriseToolbar(AppBarLayout appBarLayout, int colour1, int colour2) {
    }

    /**
     * Runs on autoupdate's thread and posts its work to the UI thread. It re-reads each GridView
     * issue from the database; if none has status 10 or 20, it calls stopUpdate and returns,
     * otherwise the active adapter refreshes its views.
     */
    class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {

            runOnUiThread(() -> {
                // mGridview1 gets an adapter only outside blur mode, so in blur mode only the
                // expandedGridView refresh runs.
                if (mGridview1 != null && (IssueAdapter) mGridview1.getAdapter() != null && ((IssueAdapter) mGridview1.getAdapter()).issues != null) {
                    boolean completed = true;
                    for (Issue issue : ((IssueAdapter) mGridview1.getAdapter()).issues) {
                        Issue issue1 = datasource.getIssue(issue.getDbId());
                        if (issue1.getDownloadStatus() == 10 || issue1.getDownloadStatus() == 20) {
                            completed = false;
                        }
                    }
                    if (completed) {
                        stopUpdate();
                        return;
                    }
                }
                if(blurMode) {
                    ((IssueNewAdapter) expandedGridView.getAdapter()).updateAllIssues();
                } else {
                    ((IssueAdapter) mGridview1.getAdapter()).updateIssues();
                }
            });

        }
    }

    /**
     * One-shot check that runs 1000 ms after scheduling. While App.loadingIssues is true, it
     * queues a copy of itself on timer for another second. Once the flag is false, it reruns the
     * selection query, restarts download polling if any issue has status 10 or 20, installs a new
     * adapter and hides the progress indicators.
     */
    class UpdateTimePublishsTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("SPEED UP LOADING ISSUES", "refresh - inicio updateissues:" + App.loadingIssues);
                    if (!App.loadingIssues) {
                        datasource = App.getDatasourceReadonly();
                        ArrayList<Issue> issues = null;
                        if (getResources().getString(R.string.filtro_ano_inicial).equals("")) {
                            if (App.currentCategoryIdFilter == -1) {
                                if (cd.equals(""))
                                    issues = datasource.getAllIssue();
                                else {
                                    actualPublish = datasource.getPublishByCd(cd);
                                    if (blurMode) {
                                        blurView(datasource.getFirstIssue(cd));
                                        issues = datasource.getAllIssueBlur(cd);
                                    } else {
                                        issues = datasource.getAllIssue(cd);
                                    }
                                }
                            } else {
                                if (cd.equals(""))
                                    issues = datasource.searchIssueByCategory(App.currentCategoryIdFilter);
                                else {
                                    issues = datasource.searchIssueByCategory(App.currentCategoryIdFilter, cd);

                                }

                            }
                        } else {
                            if (App.currentCategoryIdFilter == -1) {

                                if (cd.equals(""))
                                    issues = datasource.searchIssueByDate();
                                else {
                                    actualPublish = datasource.getPublishByCd(cd);
                                    if (blurMode) {
                                        blurView(datasource.searchFirstIssueByDate(cd));
                                        issues = datasource.searchIssueByDateBlur(cd);
                                    } else {
                                        issues = datasource.searchIssueByDate(cd);
                                    }
                                }
                            } else {
                                if (cd.equals(""))
                                    issues = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter);
                                else {
                                    actualPublish = datasource.getPublishByCd(cd);
                                    issues = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter, cd);

                                }

                            }

                        }
                        ArrayList<Issue> issuesFinal = issues;

                        if (issues != null) {
                            //Updaza issues
                            for (Issue issue : issues) {
                                if (issue.getDownloadStatus() == 10 || issue.getDownloadStatus() == 20) {
                                    startUpdate();
                                    break;
                                }
                            }
                        }
                        if (blurMode) {
                            expandedGridView.setAdapter(new IssueNewAdapter(ListIssueActivity.this, issuesFinal, position -> {
                                openIssue(position);
                            }));
                        } else {
                            mGridview1.setAdapter(new IssueAdapter(ListIssueActivity.this, issuesFinal));
                        }
                        setProgressBarIndeterminateVisibility(false);
                        closeProgress();
                    } else {
                        if (timer != null) {
                            // When stopUpdate has already set timer to null, for example after
                            // onStop, the chain ends here and the progress overlay stays as it
                            // was.
                            timer.schedule(new UpdateTimePublishsTask(), 1000);
                        }
                    }
                    Log.i("SPEED UP LOADING ISSUES", "onTask2 - fim updateissues");
                }
            });

        }
    }

    /**
     * Same waiting pattern for the year spinner, but always through the date searches. It also
     * sizes the grid and stops the swipe indicator when it finishes.
     */
    class UpdateTimePublishsTaskByDate extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("SPEED UP LOADING ISSUES", "onTask3 - inicio updateissues:" + App.loadingIssues);
                    if (!App.loadingIssues) {
                        datasource = App.getDatasourceReadonly();
                        ArrayList<Issue> issues = null;

                        //filtro de ano inicial
                        if (App.currentCategoryIdFilter == -1) {

                            if (cd.equals(""))
                                issues = datasource.searchIssueByDate();
                            else {
                                if (blurMode) {
                                    blurView(datasource.searchFirstIssueByDate(cd));
                                    issues = datasource.searchIssueByDateBlur(cd);
                                } else {
                                    issues = datasource.searchIssueByDate(cd);
                                }
                            }
                        } else {
                            if (cd.equals(""))
                                issues = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter);
                            else {
                                actualPublish = datasource.getPublishByCd(cd);
                                issues = datasource.searchIssueByDateAndCategory(App.currentCategoryIdFilter, cd);

                            }

                        }
                        if (issues != null) {
                            //Updaza issues
                            for (Issue issue : issues) {
                                if (issue.getDownloadStatus() == 10 || issue.getDownloadStatus() == 20) {
                                    startUpdate();
                                    break;
                                }
                            }
                        }
                        // Sizing follows updateAllIssues: one issue outside blur mode takes the
                        // screen width, and otherwise columns_width_big or columns_width is used
                        // depending on bigPreview.
                        if (issues != null && issues.size() == 1 && !blurMode) {
                            //Se só possui uma edição
                            //setar o tamanho padrão da lista = tamanho da tela
                            Display display = getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            int screenWidth = size.x;

                            //Salvar ultimo tamanho de tela para recuperamos depois
                            if (mGridview1.getWidth() != screenWidth)
                                lastGridWidth = mGridview1.getWidth();
                            mGridview1.setColumnWidth(screenWidth);
                            lastGridWidth = screenWidth;
                        } else {
                            if (!blurMode) {
                                if (getResources().getString(R.string.bigPreview).equalsIgnoreCase("true")) {
                                    lastGridWidth = (int) getResources().getDimension(R.dimen.columns_width_big);
                                    mGridview1.setColumnWidth(lastGridWidth);

                                } else {
                                    lastGridWidth = (int) getResources().getDimension(R.dimen.columns_width);
                                    mGridview1.setColumnWidth(lastGridWidth);
                                }
                            } else {
                                // In blur mode there is no GridView column to set, so only
                                // lastGridWidth is recorded.
                                if (getResources().getString(R.string.bigPreview).equalsIgnoreCase("true")) {
                                    lastGridWidth = (int) getResources().getDimension(R.dimen.columns_width_big);

                                } else {

                                    lastGridWidth = (int) getResources().getDimension(R.dimen.columns_width);

                                }
                            }
                        }
                        if (blurMode) {
                            ArrayList<Issue> finalIssues = issues;
                            expandedGridView.setAdapter(new IssueNewAdapter(ListIssueActivity.this, finalIssues, position -> {
                                openIssue(position);
                            }));
                        } else {
                            ArrayList<Issue> finalIssues = issues;
                            mGridview1.setAdapter(new IssueAdapter(ListIssueActivity.this, finalIssues));
                        }
                        setProgressBarIndeterminateVisibility(false);
                        closeProgress();
                        mSwipeRefresh.setRefreshing(false);
                    } else {
                        if (timer != null) {
                            timer.schedule(new UpdateTimePublishsTaskByDate(), 1000);
                        }
                    }
                    Log.i("SPEED UP LOADING ISSUES", "onTask3 - fim updateissues");
                }
            });

        }
    }
}
