/*
 * Shows one issue as swipeable pages in a ViewPager, with a horizontal thumbnail strip, a page
 * label, favorite and sound buttons, and sharing actions. onCreate loads the issue, its index
 * sections and its pages from the Repository into the process-wide App.pages list, or reuses that
 * list if it is already filled. It may insert ad virtual pages, wires PagesAdapter and
 * PagesThumbAdapter to the same list, and jumps to the requested or last-read page. One
 * OnPageChangeListener reacts to every page change: it refreshes the buttons and label, shows
 * banner dialogs, records the last-read page and sends analytics events. In landscape each pager
 * item holds two pages, so pager item n maps to real positions 2n-1 and 2n. The layers value
 * drives toolbar visibility, and a handler runnable hides the toolbar after 5 seconds without
 * touches.
 */
package com.maven.mavenflip;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TimingLogger;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.maven.mavenflip.adapter.PagesAdapter;
import com.maven.mavenflip.adapter.PagesThumbAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.CustomViewPager;
import com.maven.mavenflip.util.KissmetricsUtil;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.SimpleGestureFilter;
import com.maven.mavenflip.util.SimpleGestureListener;
import com.maven.mavenflip.util.SmartAdServerUtil;
import com.smartadserver.android.library.SASBannerView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements SimpleGestureListener, so onDoubleTap and onSwipe are called back by the
 * SimpleGestureFilter built in onCreate. dispatchTouchEvent feeds that filter only while the ad
 * server reports an ad popup.
 */
public class ViewActivity extends MavenFlipBaseActivity implements SimpleGestureListener {

    private static final String LOG_TAG = "ViewActivity";

    /**
     * Request code shared by the index and media screens. onActivityResult handles a result from
     * either screen the same way.
     */
    private static final int CHOOSE_INDEX = 1;

    /**
     * Static, so every onCreate replaces the adapter and pager seen by all code that reads them
     * through the class. onDestroy calls callOnDestroy on whichever adapter was set last.
     */
    public static PagesAdapter mAdapter;
    public static CustomViewPager mViewPager;


    // Controle das atividades especiais
    public Bitmap btLink, btAudio, btGaleria, btPlay, btVejaMais;
    /**
     * Created near the end of onCreate. pauseMusic toggles it, onPause pauses it and onDestroy
     * releases it.
     */
    public MediaPlayer mediaPlayer;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView navigationBar;
    private ActionBar actionBar;
    private LinearLayout toolView;
    private Issue actualIssue;
    /**
     * A layers value of 2 means the toolbar layer is shown; updateLayers hides it for any other
     * value. lastPage holds the last selected position plus one and stays 0 until the first
     * selection. downloadStatus comes from the intent, and actualPageItem is the pager item
     * restored from the saved state.
     */
    private int layers = 2, lastPage,
            downloadStatus, actualPageItem;
    /**
     * Index sections of the issue, filled in onCreate. getActualIndex and the label code read it
     * without a null check, so it must be loaded before the first page change.
     */
    private ArrayList<Index> indexes = null;
    /**
     * 2 means no earlier orientation is known, as on a fresh start; 1 means the previous instance
     * was in landscape and 0 means portrait. onResume uses it to convert the restored pager item
     * between the two-page and one-page layouts.
     */
    private int lastPositionLandscape = 2;
    /**
     * virtualPageLoaded becomes true when the selected page is an ad page. updateLayers then keeps
     * the action bar and favorite buttons hidden.
     */
    private boolean landscape, virtualPageLoaded = false;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private int id_issue;
    /**
     * A Handler built without a looper binds to the thread that creates the activity, the main
     * thread. The toolbar-hide and page-label-hide runnables are posted to it.
     */
    private Handler mHandler = new Handler();
    /**
     * Only created while the issue is still downloading, and cancelled in onDestroy.
     */
    private Timer timer;
    private Runnable mRunnable;
    /**
     * Set by changeFavOddVisibility. While true, the left-page favorite button is not shown in
     * landscape.
     */
    public boolean singlePage = false;
    public ImageView btFavOdd, btFav;
    private String DEBUGTAG = "VIEW REVISTA:";
    private ArrayList<View> mPostits;
    private Repository datasource;
    private SimpleGestureFilter detector;
    private SmartAdServerUtil adServerUtil = null;

    private SASBannerView mBannerView;

    /**
     * Shown after each page change and hidden again 2 seconds later by pageLabelGoneRunnable.
     */
    public TextView pageLabel;

    Runnable pageLabelGoneRunnable;

    /**
     * Number of pages that are not ad virtual pages. It is the total in the labels ("de N").
     * Comparing it with App.pages.size() tells whether ad pages were already inserted.
     */
    int realPagesCount = 0;

    public ExecutorService executorService;
    public ImageView btPlaySound;


    /**
     * Must run after setContentView, because every lookup reads the inflated layout. The thumbnail
     * strip gets a horizontal, non-reversed LinearLayoutManager here, before any adapter is set on
     * it.
     */
    private void findViews() {
        viewBackground = (View) findViewById(R.id.activity_view);
        toolView = (LinearLayout) findViewById(R.id.toolView);
        mViewPager = (CustomViewPager) findViewById(R.id.pager);
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        navigationBar = (RecyclerView) findViewById(R.id.gridView);
        navigationBar.setLayoutManager(mLayoutManager);
        btFavOdd = (ImageView) findViewById(R.id.btFavOdd);
        btFav = (ImageView) findViewById(R.id.btFav);
        btPlaySound = (ImageView) findViewById(R.id.play);
        pageLabel = (TextView) findViewById(R.id.pageLabel);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Splits are added through onCreate and printed by dumpToLog at the end; TimingLogger only
        // prints when verbose logging is enabled for its tag.
        TimingLogger theLogger = new TimingLogger("MavenFlipAppSpeedUp", "preparePicturesFromList");
        Log.i(LOG_TAG, "onCreate: savedInstanceState = " + (savedInstanceState == null ? "NULL" : "Not NULL"));

        // After a rotation the saved layers, orientation flag and pager item are restored.
        // onResume later uses the last two to pick the matching item in the new layout.
        if (savedInstanceState != null) {
            setLayers(savedInstanceState.getInt("layers"));
            lastPositionLandscape = savedInstanceState.getInt("landscape");
            actualPageItem = savedInstanceState.getInt("actualpageitem", 0);
        }

        mPostits = new ArrayList<>();
        // A window feature must be requested before setContentView, or the platform throws. This
        // is why this call comes before the content view is set.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        if (adServerUtil != null) {
            adServerUtil.callOnDestroy();
            adServerUtil = null;
        }
        adServerUtil = new SmartAdServerUtil();
        // The orientation at creation fixes the whole layout mode for this instance: landscape
        // shows two pages per pager item.
        landscape = ((getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_LANDSCAPE));
        if (landscape) {
            setContentView(R.layout.activity_view);
        } else {
            setContentView(R.layout.activity_view);
        }
        findViews();
        // Extras read with getInt default to 0 when absent, so an idPage of 0 means no specific
        // page was requested.
        Bundle extras = getIntent().getExtras();
        id_issue = extras.getInt("id_issue");
        downloadStatus = extras.getInt("download");
        int idPage = extras.getInt("id_page");
        actionBar = getSupportActionBar();
        // This sets only a first visibility. updateLayers near the end of onCreate applies the
        // final state from layers.
        if (getLayers() == 2) {
            actionBar.hide();
            toolView.setVisibility(View.INVISIBLE);
        } else {
            toolView.setVisibility(View.VISIBLE);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);

        theLogger.addSplit("Load");

        // indexes is loaded here and again after the adapters are set, then with id_issue replaced
        // by the issue's database id.
        datasource = App.getDatasourcereadonly();
        indexes = datasource.getAllIndex(id_issue);

        try {
            // App.pages caches the page list across activity instances. When it is null, the
            // issue, its publish and its pages are read from the database and the count is built;
            // otherwise the cached list and App.actualIssue are reused and only the non-ad pages
            // are recounted.
            if (App.pages == null) {
                actualIssue = this.datasource.getIssue(id_issue);
                App.actualIssue = actualIssue;
                Publish publish = this.datasource.getPublish(actualIssue.getIdPublish());

                id_issue = actualIssue.getDbId();
                App.pages = this.datasource.getAllPage(actualIssue.getDbId(), false);

                // Each page takes the publish's cd value. Ad pages are not counted, so
                // realPagesCount stays the number of pages the reader can see.
                for (Page pg : App.pages) {
                    if (!pg.isAdVirtualPage()) {
                        realPagesCount++;
                    }
                    pg.setCd(publish.getCd());
                }

                // With download status 0 or 1 the pager is refreshed every 1000 ms, starting 1000
                // ms from now.
                if (downloadStatus < 2) {
                    timer = new Timer();
                    TimerTask task = new UpdatePageTask();
                    timer.scheduleAtFixedRate(task, 1000, 1000);
                }

            } else {
                actualIssue = App.actualIssue;
                realPagesCount = 0;
                for (Page pg : App.pages) {
                    if (!pg.isAdVirtualPage()) {
                        realPagesCount++;
                    }
                }
            }
            theLogger.addSplit("Load Pages from database");
            // Page changes flow through this one listener. onCreate also calls it directly for
            // item 0, because the pager does not report a selection it is already on.
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    Log.d("maven", "on page selected " + position);
                    Page pg = null, pgv = null;
                    Banner bn = null;
                    String page_place = "";
                    int currentPage = 0;
                    ((PagesAdapter) mViewPager.getAdapter()).setPosition(position);
                    // In landscape, pager item n shows the real positions 2n-1 (left) and 2n
                    // (right), and item 0 shows only position 0. For example, item 3 shows
                    // positions 5 and 6, and the thumbnail strip scrolls to 6.
                    if (landscape) {
                        try {
                            navigationBar.smoothScrollToPosition(position * 2);
                        } catch (Exception exPlace) {
                            exPlace.printStackTrace();
                        }

                        btPlaySound.setVisibility(View.INVISIBLE);
                        // A left page exists only from item 1 on, since item 0 gives position -1.
                        if ((mViewPager.getCurrentItem() * 2) - 1 > 0) {
                            pg = ((PagesAdapter) mViewPager.getAdapter()).PageOfPositionReal((mViewPager.getCurrentItem() * 2) - 1);
                            // The label number counts from the start of the page's index section:
                            // page number minus the section's first page plus 1. For example, page
                            // 12 in a section starting at page 10 gives "3".
                            page_place = "" + (pg.getPageNumber() - getActualIndex(pg.getPageNumber()).getNumberPage() + 1);

                            // For an ad page the method returns here, so the label, banner,
                            // last-read page and analytics are skipped and lastPage keeps its old
                            // value.
                            if (pg.isAdVirtualPage()) {
                                virtualPageLoaded = true;
                                Log.d("maven", "Pagina virtual de anuncios");
                                return;
                            } else {
                                virtualPageLoaded = false;
                            }

                            if (pg.getFavority() == 1) {
                                btFavOdd.setImageResource(R.drawable.botaofavoritarrevista);
                            } else {
                                btFavOdd.setImageResource(R.drawable.botaofavoritarrevistaapagado);
                            }
                            // The left favorite button appears only when the toolbar layer is up
                            // and the spread has two pages.
                            if (layers == 2 && !singlePage) {
                                btFavOdd.setVisibility(View.VISIBLE);
                            }


                            if ((pg.getSounds() != null && pg.getSounds().size() > 0) || (mediaPlayer != null && mediaPlayer.isPlaying())) {
                                btPlaySound.setVisibility(View.VISIBLE);
                            }
                            // Only the first banner of a page is shown.
                            if (pg.getBanners().size() > 0) {
                                bn = pg.getBanners().get(0);
                            }
                            currentPage = pg.getPageId();

                        } else {
                            btFavOdd.setVisibility(View.GONE);
                        }

                        // Every item except the last has a right page. On the last item only the
                        // left page is used, and btFav is hidden.
                        if (mViewPager.getCurrentItem() < mViewPager.getAdapter().getCount() - 1) {
                            pgv = ((PagesAdapter)mViewPager.getAdapter()).PageOfPositionReal(mViewPager.getCurrentItem()*2);
                            pg = pgv;
                            // With no left page the label is a single number. Otherwise the two
                            // numbers are joined: left "5" and right "6" give "Páginas 5 e 6 de
                            // 40" with at most one index, or "Pgs. 5 e 6" with several.
                            if (page_place.equals("")) {
                                page_place = "" + (pgv.getPageNumber() - getActualIndex(pgv.getPageNumber()).getNumberPage() + 1);
                                if (indexes.size() <=1 ) {
                                    page_place = "Página " + page_place + " de " + realPagesCount;
                                }
                            } else {
                                page_place = page_place + " e " + (pgv.getPageNumber() - getActualIndex(pgv.getPageNumber()).getNumberPage() + 1);
                                if (indexes.size() <=1 ) {
                                    page_place = "Páginas " + page_place + " de " + realPagesCount;
                                } else {
                                    page_place = "Pgs. " + page_place;
                                }
                            }

                            if (pgv.isAdVirtualPage()) {
                                virtualPageLoaded = true;
                                Log.d("maven", "Pagina virtual de anuncios");
                                return;
                            } else {
                                virtualPageLoaded = false;
                            }
                            if (pgv.getFavority() == 1) {
                                btFav.setImageResource(R.drawable.botaofavoritarrevista);
                            } else {
                                btFav.setImageResource(R.drawable.botaofavoritarrevistaapagado);
                            }
                            if (layers == 2) {
                                btFav.setVisibility(View.VISIBLE);

                            }

                            if (pgv.getSounds().size() > 0 || (mediaPlayer != null && mediaPlayer.isPlaying())) {
                                btPlaySound.setVisibility(View.VISIBLE);
                            }

                            // At the first item the page is read again from the database by its id
                            // before its banners are looked at, so the banner list comes from the
                            // stored record.
                            if (position == 0) {
                                pgv = datasource.getPage(pgv.getDbId());
                            }
                            if (pgv.getBanners().size() > 0) {
                                bn = pgv.getBanners().get(0);
                            }
                            // currentPage keeps the left page's id when one was read, and falls
                            // back to the right page's id.
                            if (currentPage <= 0) {
                                currentPage = pgv.getPageId();
                            }

                        } else {
                            btFav.setVisibility(View.GONE);
                            if (indexes.size() <=1 ) {
                                page_place = "Página " + page_place + " de " + realPagesCount;
                            }
                        }

                        // With several index sections, a single-page label gets the "Pg." prefix,
                        // for example "Pg. 3"; two-page labels already start with "Pgs.".
                        if (!page_place.contains("Pgs") && indexes.size() > 1) {
                            page_place = "Pg. " + page_place;
                        }

                        if (pg != null && !pg.isAdVirtualPage() && getResources().getBoolean(R.bool.pageLabel)) {
                            // Any pending hide is removed first, so the label stays visible for 2
                            // seconds after the latest change and not the earlier one.
                            mHandler.removeCallbacks(pageLabelGoneRunnable);
                            if (indexes.size() <= 1) {
                                pageLabel.setText(page_place);
                            } else {
                                pageLabel.setText(page_place + " - " + getActualIndex(pg.getPageNumber()).getTitle());
                            }
                            pageLabel.setVisibility(View.VISIBLE);
                            mHandler.postDelayed(pageLabelGoneRunnable, 2000);
                        }

                    } else {
                    /*  ACOMPANHA A POSIÇÃO DO RECYCLER VIEW COM A POSIÇÃO DA PAGINA */
                        navigationBar.smoothScrollToPosition((position));

                        // In portrait the pager item and the real page position are the same.
                        pg = ((PagesAdapter) mViewPager.getAdapter()).PageOfPositionReal((mViewPager.getCurrentItem()));

                        if (!pg.isAdVirtualPage() && getResources().getBoolean(R.bool.pageLabel)) {
                            mHandler.removeCallbacks(pageLabelGoneRunnable);
                            // The label first gets the section title. With at most one index it is
                            // replaced by a page count such as "Página 3/40".
                            page_place = "Pg. " + (pg.getPageNumber() - getActualIndex(pg.getPageNumber()).getNumberPage() + 1);
                            pageLabel.setText(page_place + " - " + getActualIndex(pg.getPageNumber()).getTitle());
                            if (indexes.size() <= 1) {
                                page_place = "Página " + (pg.getPageNumber() - getActualIndex(pg.getPageNumber()).getNumberPage() + 1) + "/" + realPagesCount;
                                pageLabel.setText(page_place);
                            }
                            pageLabel.setVisibility(View.VISIBLE);
                            mHandler.postDelayed(pageLabelGoneRunnable, 2000);
                        }


                        if (pg.isAdVirtualPage()) {
                            virtualPageLoaded = true;
                            Log.d("maven", "Pagina virtual de anuncios");
                            return;
                        } else {
                            virtualPageLoaded = false;
                        }

                        if (pg.getFavority() == 1) {
                            btFav.setImageResource(R.drawable.botaofavoritarrevista);
                        } else {
                            btFav.setImageResource(R.drawable.botaofavoritarrevistaapagado);
                        }
                        if (position == 0) {
                            pg = datasource.getPage(pg.getDbId());
                        }
                        if (pg.getBanners().size() > 0) {
                            bn = pg.getBanners().get(0);
                        }
                        if (pg.getSounds().size() > 0 || (mediaPlayer != null && mediaPlayer.isPlaying())) {
                            btPlaySound.setVisibility(View.VISIBLE);
                        } else {
                            btPlaySound.setVisibility(View.INVISIBLE);
                        }

                        currentPage = pg.getPageId();

                    }

                    // Only the in-memory issue is updated. currentPage holds the id of the page
                    // read above.
                    if (actualIssue != null) {
                        actualIssue.setLastreadpage(currentPage);
                    }
                    //Mostra Banner se houver
                    if (bn != null) {
                        // A dialog opens each time a page with a banner is selected. "Imagem"
                        // shows the image through Picasso, and a tap opens a non-empty link in the
                        // browser. "Html" loads the source in a WebView with JavaScript. Any other
                        // media gives a dialog with only the close button.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ViewActivity.this);
                        WebView myWebView = new WebView(ViewActivity.this);
                        if (bn.getMedia().equals("Imagem")) {
                            //Não abre pagina html para banner de imagem
                            final String link = bn.getLink();
                            View dialog = getLayoutInflater().inflate(R.layout.view_image, null);
                            ImageView image = (ImageView) dialog.findViewById(R.id.imageView);
                            builder.setView(dialog);
                            image.setMinimumHeight(300);
                            Picasso.with(App).load(bn.getSrc()).into(image);
                            if (!link.isEmpty()) {
                                image.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                        startActivity(browserIntent);
                                    }
                                });
                            }


                        } else if (bn.getMedia().equals("Html")) {
                            //Abre pagina html para banner de html
                            myWebView.loadUrl(bn.getSrc());
                            myWebView.getSettings().setJavaScriptEnabled(true);
                            builder.setView(myWebView);
                        }
                        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }


                    // The index is looked up by the page number of the page read above, or by the
                    // pager position when no page was read.
                    App.actualIndex = getActualIndex(pg != null ? pg.getPageNumber() : position);
                    // The event label is the issue date, "pag" plus the pager position, and the
                    // section title. Every exception, including a missing tracker, is ignored
                    // here, and t then stays null, which skips the later events.
                    Tracker t = null;
                    try {
                        String nome = actualIssue.getDataFormatada();
                        String capa = "pag " + position;
                        nome += " - " + capa + " - ";
                        nome = nome + App.actualIndex.getTitle();
                        Log.d("maven", "Label analytics: " + nome);

                        t = App.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER);
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("Cliques " + getString(R.string.ga_costumer))
                                .setAction("Avancou Pagina")
                                .setLabel(nome)
                                .build());
                    } catch (Exception ex) {

                    }

                    // The cover (position 0) is sent as its own event. Any other position also
                    // sends the section and the position.
                    if (position <= 0) {
                        KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.VISITOUCAPA, App).addIssue(actualIssue).registerEvent();
                    } else {
                        KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.VISITOUCONTEUDO, App).addIssue(actualIssue).addIndex(App.actualIndex).addPage(position).registerEvent();
                    }
                    // Skipped on the first selection, when lastPage is still 0. The section is
                    // looked up again from position+1 and replaces the one set above.
                    if (lastPage != 0) {
                        int nextPosition = position + 1;
                        App.actualIndex = getActualIndex(nextPosition);

                        if (t != null) {
                            // Moving forward is detected when the previous position+1 is less
                            // than the new position+1, using the values as they are stored.
                            if (lastPage < nextPosition) {
                                // The label counts from the section's first page: position 9 with
                                // a section starting at page 8 gives "pag 1".
                                try {
                                    String nome = actualIssue.getDataFormatada();
                                    String capa = "";
                                    int aposIndex = position - App.actualIndex.getNumberPage();
                                    capa = "pag " + aposIndex;
                                    nome += " - " + capa + " - ";
                                    nome = nome + App.actualIndex.getTitle();
                                    Log.d("maven", "Log do analytics:" + nome);
                                    t.send(new HitBuilders.EventBuilder()
                                            .setCategory("Cliques " + getString(R.string.ga_costumer))
                                            .setAction("Avancou Pagina")
                                            .setLabel(nome)
                                            .build());
                                } catch (Exception ex) {
                                    Log.e("maven", "Erro no analytics", ex);
                                }

                            } else {
                                try {
                                    int aposIndex = position - App.actualIndex.getNumberPage();
                                    t.send(new HitBuilders.EventBuilder()
                                            .setCategory("Cliques " + getString(R.string.ga_costumer))
                                            .setAction("Recuou Pagina")
                                            .setLabel(actualIssue.getDataFormatada() + " - " + "pag " + aposIndex + " - " + App.actualIndex.getTitle())
                                            .build());
                                } catch (Exception ex) {
                                    Log.e("maven", "Erro no analytics", ex);
                                }

                            }
                        }


                    }
                    // Storing position+1 keeps 0 free as the "nothing selected yet" marker, so
                    // position 0 is stored as 1.
                    lastPage = position + 1;
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };

            Log.d("Maven view", "Definindo novo adapter");

            // The ad server must be configured for the issue before isShowAdPages and
            // isAdPagePosition are asked below.
            adServerUtil.callOnCreate(mBannerView, this, App.actualIssue);
            /*LOGICA PARA DETECTAR SE TERÁ ANÚNCIO*/
            if (adServerUtil.isShowAdPages() && realPagesCount == App.pages.size()) {
                int quantidadePaginas = App.pages.size();
                Log.d("maven", "Verificando " + quantidadePaginas + " paginas");
                for (int i = 1; i <= quantidadePaginas; i++) {
                    if (adServerUtil.isAdPagePosition(i)) {
                        Page adPage = new Page();
                        adPage.setAdVirtualPage(true);
                        adPage.setType("Adserver");
                        adPage.setAdPosition(i);
                        App.pages.add(i - 1, adPage);
                    }
                }
                Log.d("maven", "Terminei com " + App.pages.size() + " paginas");
            }
            // The pager adapter and the thumbnail adapter share the same list, ad pages included,
            // so their positions line up.
            mAdapter = new PagesAdapter(this, App.pages, downloadStatus, landscape, adServerUtil, actualIssue);
            mViewPager.setAdapter(mAdapter);

            mViewPager.setOnPageChangeListener(pageChangeListener);


            navigationBar.setAdapter(new PagesThumbAdapter(ViewActivity.this, App.pages, mViewPager, landscape));
            theLogger.addSplit("Load Pages nav thumbs");
            indexes = datasource.getAllIndex(id_issue);


            ImageView indexImg = (ImageView) findViewById(R.id.indexImg);
            if (indexes.size() > 0) {
                indexImg.setVisibility(View.GONE);
            } else {
                indexImg.setVisibility(View.GONE);
            }

            theLogger.addSplit("Load Index from database");

            // The media button is hidden when the issue has no media.
            if (!datasource.haveMidias(id_issue)) {
                ImageView midiasImg = (ImageView) findViewById(R.id.goToMedia);
                midiasImg.setVisibility(View.GONE);
            }

            if (landscape) {
                ImageView newPost = (ImageView) findViewById(R.id.newPostIt);
                newPost.setVisibility(View.GONE);
            }

            // A page id from the intent wins over the last-read page. positionOfID turns the id
            // into a pager position.
            if (idPage > 0) {
                int position = ((PagesAdapter) mViewPager.getAdapter()).positionOfID(idPage);
                mViewPager.setCurrentItem(position);

            } else if (actualIssue.getLastreadpage() > 0) {
                try {
                    int pagePosition = ((PagesAdapter) mViewPager.getAdapter()).positionOfID(actualIssue.getLastreadpage());
                    mViewPager.setCurrentItem(pagePosition);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // On completion the player is stopped and reset, which returns it to the idle state, so it
        // can take a new data source.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        });

        // The post-it button depends on a string resource equal to "true" and is shown only in
        // portrait.
        if (getResources().getString(R.string.postit).equalsIgnoreCase("true")) {
            if (!landscape) {
                ImageView newPost = (ImageView) findViewById(R.id.newPostIt);
                newPost.setVisibility(View.VISIBLE);
            }
        }

        if (!landscape) {
            btFavOdd.setVisibility(View.GONE);
        }

        // Toggles the favorite of the right page in landscape (position 2n) or of the current page
        // in portrait. Each toggle stores the page through updatePage and swaps the icon.
        btFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (landscape) {
                    Page pg = ((PagesAdapter) mViewPager.getAdapter()).PageOfPositionReal((mViewPager.getCurrentItem() * 2));
                    if (pg.getFavority() == 1) {
                        pg.setFavority(0);
                        datasource.updatePage(pg);
                        btFav.setImageResource(R.drawable.botaofavoritarrevistaapagado);
                    } else {
                        pg.setFavority(1);
                        datasource.updatePage(pg);
                        btFav.setImageResource(R.drawable.botaofavoritarrevista);
                    }
                } else {
                    Page pg = ((PagesAdapter) mViewPager.getAdapter()).PageOfPositionReal((mViewPager.getCurrentItem()));
                    if (pg.getFavority() == 1) {
                        pg.setFavority(0);
                        datasource.updatePage(pg);
                        btFav.setImageResource(R.drawable.botaofavoritarrevistaapagado);
                    } else {
                        pg.setFavority(1);
                        datasource.updatePage(pg);
                        btFav.setImageResource(R.drawable.botaofavoritarrevista);
                    }
                }
            }
        });
        // Acts on the left page of the landscape spread, position 2n-1.
        btFavOdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Page pgv = ((PagesAdapter) mViewPager.getAdapter()).PageOfPositionReal((mViewPager.getCurrentItem() * 2) - 1);
                if (pgv.getFavority() == 1) {
                    pgv.setFavority(0);
                    datasource.updatePage(pgv);
                    btFavOdd.setImageResource(R.drawable.botaofavoritarrevistaapagado);
                } else {

                    pgv.setFavority(1);
                    datasource.updatePage(pgv);
                    btFavOdd.setImageResource(R.drawable.botaofavoritarrevista);
                }

            }
        });
        theLogger.addSplit("Config Favoritos");


        // The overlay icons are decoded once per activity and kept in public fields.
        this.btLink = BitmapFactory.decodeResource(getResources(), R.drawable.bt_link);
        this.btAudio = BitmapFactory.decodeResource(getResources(), R.drawable.bt_audio);
        this.btGaleria = BitmapFactory.decodeResource(getResources(), R.drawable.bt_galeria);
        this.btPlay = BitmapFactory.decodeResource(getResources(), R.drawable.bt_play);
        this.btVejaMais = BitmapFactory.decodeResource(getResources(), R.drawable.bt_veja_mais);
        updateLayers();
        if (actualIssue != null && actualIssue.getTitulo() != null) {
            getSupportActionBar().setTitle(actualIssue.getTitulo());
            getSupportActionBar().setSubtitle(actualIssue.getDataText());
        }

        theLogger.addSplit("Loading bitmaps");

        createThreadPoolExecutor();
        detector = new SimpleGestureFilter(this, this);
        // Hides the toolbar layer. It is first run 5 seconds after creation and is rescheduled by
        // touches and by typing in search.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                hideToolbar();
            }
        };
        theLogger.dumpToLog();
        mHandler.postDelayed(mRunnable, 5000);

        pageLabelGoneRunnable = new Runnable() {
            @Override
            public void run() {
                pageLabel.setVisibility(View.GONE);
            }
        };

        // setCurrentItem(0) does not fire onPageSelected when the pager is already on item 0, so the
        // first page's state is set up here, after pageLabelGoneRunnable has been created.
        if (mViewPager.getCurrentItem() == 0) {
            pageChangeListener.onPageSelected(0);
        }

    }

    /**
     * This task runs while the issue is still downloading (download status below 2). It refreshes
     * the pager every second so that newly downloaded pages appear. The timer is cancelled in
     * onDestroy.
     */
    class UpdatePageTask extends TimerTask {
        /**
         * Runs on the timer's thread and posts the refresh to the UI thread, because the adapter
         * is notified from there.
         */
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mViewPager.getAdapter().notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * With more than one section, scans from the last section to the first and returns the first
     * whose start page is at or below position. With sections starting at 1, 10 and 25, position
     * 12 gives the section starting at 10. This holds only when indexes is in ascending start-page
     * order. A position before every start falls through to the first section.
     */
    private Index getActualIndex(int position) {
        if (indexes.size() > 1) {
            for (int i = indexes.size() - 1; i >= 0; i--) {
                if (indexes.get(i).getNumberPage() <= position) {
                    return (indexes.get(i));
                }
            }
        }
        // With no sections, a new index starting at page 1 is built on every call. It is titled
        // with the issue title, or "Sem índice" when the title is null or empty.
        if (indexes.isEmpty()) {

            Index idx = new Index();
            String title = actualIssue.getTitulo();
            if (title == null || title.isEmpty()) {
                idx.setTitle("Sem índice");
            } else {
                idx.setTitle(title);
            }

            idx.setNumberPage(1);
            return idx;
        }
        return indexes.get(0);

    }


    @Override
    public void onDoubleTap() {

    }

    /**
     * While an ad popup is enabled, touches go to the gesture detector and the auto-hide is
     * cancelled without being rescheduled. Otherwise each touch restarts the 5-second hide. The
     * method returns false whatever the views did with the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // chama metodo detecta click de dedos
        if (adServerUtil.isShowAdPopup()) {
            this.detector.onTouchEvent(me);
            super.dispatchTouchEvent(me);
            mHandler.removeCallbacks(mRunnable);
        } else {
            super.dispatchTouchEvent(me);
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 5000);
        }
        return false;
    }

    /**
     * Only direction codes 3 and 4 are forwarded to the ad server, unchanged. Other codes, and all
     * swipes while no ad popup is enabled, are ignored.
     */
    @Override
    public void onSwipe(int direction) {
        if (adServerUtil.isShowAdPopup()) {
            switch (direction) {
                case 3:
                    adServerUtil.callOnSwipe(3);
                    break;

                case 4:
                    adServerUtil.callOnSwipe(4);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Uses twice the processor count, at least 1, as both core and maximum size, so the pool has a
     * fixed size; the keep-alive applies only above core size. With 4 cores there are 8 threads
     * and an 8-slot queue. CallerRunsPolicy makes the submitting thread run the task itself once
     * both are full.
     */
    private void createThreadPoolExecutor() {

        int numberofThreads = (int) (Double.valueOf(Runtime.getRuntime().availableProcessors()) * 2);

        if (numberofThreads <= 0) {
            numberofThreads = 1;
        }
        executorService = new ThreadPoolExecutor(numberofThreads, numberofThreads, 1, TimeUnit.MINUTES,
                new ArrayBlockingQueue<Runnable>(numberofThreads, true), new ThreadPoolExecutor.CallerRunsPolicy());
    }


    /**
     * Converts the restored item between layouts. From landscape item n to portrait it goes to
     * 2n-1, so item 3 becomes page 5. From portrait page p to landscape it goes to p/2 + p%2, so
     * pages 5 and 6 both become item 3. The current orientation is then recorded for the next
     * save.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (lastPositionLandscape != 2) {
            if (lastPositionLandscape == 1 && !landscape) {
                mViewPager.setCurrentItem((actualPageItem * 2) - 1);
            } else if (lastPositionLandscape == 0 && landscape) {
                mViewPager.setCurrentItem(((actualPageItem / 2) + (actualPageItem % 2)));
            }
        }
        lastPositionLandscape = landscape ? 1 : 0;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view, menu);
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search view uses the searchable configuration declared for this activity's
        // component.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        // The index entry is hidden when no sections were loaded.
        if (indexes == null || indexes.size() == 0) {
            menu.findItem(R.id.menuIndex).setVisible(false);
        }
        // Typing in search counts as activity: it restarts the 5-second toolbar hide.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                mHandler.removeCallbacks(mRunnable);
                mHandler.postDelayed(mRunnable, 5000);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

        });

        // The comments, social and help entries are each controlled by a string resource.
        if (!getResources().getString(R.string.showComments).equalsIgnoreCase("true")) {
            menu.findItem(R.id.menuComment).setVisible(false);
        }
        if (!getResources().getString(R.string.showSocial).equalsIgnoreCase("true")) {
            menu.findItem(R.id.subMenuSocial).setVisible(false);
        }
        if (getResources().getString(R.string.help_view).isEmpty()) {
            menu.findItem(R.id.menu_help).setVisible(false);
        }

        return true;
    }

    /**
     * Cycles layers 0 → 1 → 2 → 0, and 2 is the only value that shows the toolbar.
     */
    public void toogleLayers() {
        setLayers(getLayers() + 1);
        setLayers(getLayers() % 3);
        updateLayers();
    }

    /**
     * Layer 2 shows toolView. The action bar and favorite buttons are shown only when, in
     * addition, the current page is not an ad page. In landscape the left button is skipped on
     * item 0 and for single-page spreads, and the right button on the last item.
     */
    public void updateLayers() {
        if (getLayers() == 2) {
            toolView.setVisibility(View.VISIBLE);
        } else {
            toolView.setVisibility(View.INVISIBLE);
        }
        if ((getLayers() == 2) && !virtualPageLoaded) {
            actionBar.show();
            if (!landscape) {
                btFav.setVisibility(View.VISIBLE);
            } else {
                if (mViewPager.getCurrentItem() != 0 && !singlePage) {
                    btFavOdd.setVisibility(View.VISIBLE);
                }
                if (mViewPager.getCurrentItem() != mViewPager.getAdapter().getCount() - 1) {
                    btFav.setVisibility(View.VISIBLE);
                }
            }
        } else {
            actionBar.hide();
            btFav.setVisibility(View.INVISIBLE);
            btFavOdd.setVisibility(View.INVISIBLE);
        }
        Log.d("LAYER_VISIBILITY", "Odd " + (btFavOdd.getVisibility() == View.VISIBLE));
    }

    /**
     * Used by the auto-hide runnable. Setting layer 0 hides the toolbar, action bar and favorite
     * buttons.
     */
    public void hideToolbar() {
        setLayers(0);
        updateLayers();
    }

    /**
     * These three values are read back in onCreate and used by onResume after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("layers", getLayers());
        outState.putInt("landscape", lastPositionLandscape);
        outState.putInt("actualpageitem", mViewPager.getCurrentItem());
    }


    /**
     * Takes a page id, not a position. positionOfID maps it to the pager item.
     */
    public void gotoPage(int i) {
        int position = ((PagesAdapter) mViewPager.getAdapter()).positionOfID(i);
        mViewPager.setCurrentItem(position, true);
    }

    public int PosView() {
        return mViewPager.getCurrentItem();
    }

    /**
     * Opens the index screen for the issue. onActivityResult jumps to the chosen page.
     */
    public void openIndex(View v) {
        Intent index = new Intent(this, IndexActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", id_issue);
        index.putExtras(bundle);
        startActivityForResult(index, CHOOSE_INDEX);
    }


    /**
     * Same as the View overload, for a menu item.
     */
    public void openIndex(MenuItem item) {
        Intent index = new Intent(this, IndexActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", id_issue);
        index.putExtras(bundle);
        startActivityForResult(index, CHOOSE_INDEX);
    }

    /**
     * Toggles playback, and the icon shows the next action: play while paused, pause while
     * playing.
     */
    public void pauseMusic(View v) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            btPlaySound.setImageResource(R.drawable.bt_sound_play);
        } else {
            mediaPlayer.start();
            btPlaySound.setImageResource(R.drawable.bt_sound_pause);
        }
    }

    /**
     * The post-it is added for the current pager item.
     */
    public void newPostIt(View v) {
        ((PagesAdapter) mViewPager.getAdapter()).AddPostIt(mViewPager.getCurrentItem());
    }

    /**
     * Uses the same request code as the index screen, so a page chosen here is handled by the same
     * code in onActivityResult.
     */
    public void openMedia(View v) {
        Intent indexIntent = new Intent(this, MediaActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", id_issue);
        indexIntent.putExtras(bundle);
        startActivityForResult(indexIntent, CHOOSE_INDEX);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result code other than 0, the cancelled code, is followed. The long "numberPage"
        // extra is narrowed to int and passed to gotoPage(int), which treats it as a page id.
        if (requestCode == CHOOSE_INDEX && resultCode != 0) {
            int item = (int) intent.getLongExtra("numberPage", 0);
            gotoPage(item);
        }
    }

    public void firstPage(View v) {
        mViewPager.setCurrentItem(0, true);
    }

    /**
     * Passes the item count itself; ViewPager clamps a position past the end to the last item.
     */
    public void lastPage(View v) {
        int count = mViewPager.getAdapter().getCount();
        mViewPager.setCurrentItem(count, true);
    }

    /**
     * The dialog gets the item count and the orientation as arguments.
     */
    public void gotoPage(View v) {
        DialogFragment newFragment = new GoToDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("count", mViewPager.getAdapter().getCount());
        bundle.putBoolean("landscape", landscape);
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), "gotoPage");
    }

    /**
     * Converts a 1-based number to a pager item: 1 becomes item 0.
     */
    public void gotoPageNumber(final int i) {
        mViewPager.setCurrentItem(i - 1, true);
    }

    /**
     * The shared URL is the issue's share link plus "&ipg=" and the page id. The first
     * text-sharing activity whose package starts with the Facebook app's package gets the intent;
     * when none is found, an error dialog is shown.
     */
    public void openFacebook(MenuItem item) {

        Page pg = ((PagesAdapter) mViewPager.getAdapter()).PageOfPosition(mViewPager.getCurrentItem());
        String pageurl = actualIssue.getLinkshare() + "&ipg=" + pg.getPageId();
        boolean facebookAppFound = false;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, pageurl);
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(shareIntent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                ActivityInfo activityInfo = info.activityInfo;
                new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                shareIntent.setPackage(info.activityInfo.packageName);
                facebookAppFound = true;
                break;
            }
        }
        if (facebookAppFound) {
            startActivity(shareIntent);
        } else {
            errorSocial("Facebook");
        }

    }


    /**
     * The intent is bound to the Google Plus package. Any exception, such as no activity being
     * found to start, leads to the error dialog.
     */
    public void openGoogle(MenuItem item) {
        try {
            Page pg = ((PagesAdapter) mViewPager.getAdapter()).PageOfPosition(mViewPager.getCurrentItem());
            String pageurl = actualIssue.getLinkshare() + "&ipg=" + pg.getPageId();
            Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                    .setText(getResources().getString(R.string.googlePlusMsg) + " " + pageurl)
                    .setType("text/plain").getIntent()
                    .setPackage("com.google.android.apps.plus");
            startActivity(shareIntent);
        } catch (Exception e) {
            errorSocial("Google Plus");
        }
    }


    /**
     * Sends the message and page URL through the system chooser, so any sharing app can be picked.
     */
    public void openShare(MenuItem item) {
        Page pg = ((PagesAdapter) mViewPager.getAdapter()).PageOfPosition(mViewPager.getCurrentItem());
        String pageurl = actualIssue.getLinkshare() + "&ipg=" + pg.getPageId();
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getResources().getString(R.string.otherMsg);
        shareBody = shareBody + " " + pageurl;
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share using generico"));

    }


    /**
     * Shows the issue's comments anchor in a WebView inside a dialog. The client loads each link
     * in the same view, so navigation stays inside the dialog.
     */
    public void openComment(MenuItem item) {
        WebView wv = new WebView(this);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        dialog.setView(wv);
        wv.loadUrl(actualIssue.getLinkshare() + "#comments");
        dialog.setTitle(R.string.app_name);
        dialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * The first text-sharing activity whose class name contains "twitter" becomes the explicit
     * target, started in a new task. Without a match, the error dialog is shown.
     */
    public void openTwitter(MenuItem item) {
        Page pg = ((PagesAdapter) mViewPager.getAdapter()).PageOfPosition(mViewPager.getCurrentItem());
        String pageurl = actualIssue.getLinkshare() + "&ipg=" + pg.getPageId();
        String tweetText = String.format(getResources().getString(R.string.twitterMsg), actualIssue.getTitulo(), actualIssue.getNumero());
        tweetText = tweetText + " " + pageurl;
        boolean twitterAppFound = false;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, tweetText);
        List<ResolveInfo> matches = getPackageManager().queryIntentActivities(shareIntent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.name.contains("twitter")) {
                ActivityInfo activityInfo = info.activityInfo;
                final ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                twitterAppFound = true;
                shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                shareIntent.setComponent(name);
                break;
            }
        }
        if (twitterAppFound) {
            startActivity(shareIntent);
        } else {
            errorSocial("Twitter");
        }
    }

    /**
     * The social network name is put into the error message through the format string.
     */
    public void errorSocial(String rede) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getResources().getString(R.string.socialError), rede))
                .setTitle(R.string.socialError_title);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * @return the layers
     */
    public int getLayers() {
        return layers;
    }

    /**
     * @param layers the layers to set
     */
    public void setLayers(int layers) {
        this.layers = layers;
    }

    @Override
    protected void onPause() {
        // Playback is only paused. The player is released in onDestroy.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        super.onPause();
    }

    /**
     * The timer is cancelled so UpdatePageTask stops posting refreshes. The ad server and the last
     * adapter then clean up, and the player is released.
     */
    @Override
    protected void onDestroy() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
        adServerUtil.callOnDestroy();
        mAdapter.callOnDestroy();
        mediaPlayer.release();
    }

    /**
     * i is a real page position. In landscape it maps to pager item (i+1)/2: 5 and 6 both give
     * item 3, and 0 gives the cover. The analytics label is the 1-based number i+1.
     */
    public void setNavigationPage(Integer i) {
        Log.i("Click : ", " go to page" + i);
        try {
            Tracker t = App.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER);
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Cliques " + getString(R.string.ga_costumer))
                    .setAction("Selecionou Pagina")
                    .setLabel("" + (i + 1))
                    .build());
        } catch (Exception ex) {

        }

        if (i <= 0) {
            KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.VISITOUCAPA, App).addIssue(actualIssue).addIndex(App.actualIndex).addPage(i).registerEvent();
        } else {
            KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.VISITOUCONTEUDO, App).addIssue(actualIssue).addIndex(App.actualIndex).addPage(i).registerEvent();
        }
        if (landscape) {
            mViewPager.setCurrentItem((i + 1) / 2, true);
        } else {
            mViewPager.setCurrentItem(i, true);
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The ad server sees every key-up before the default handling runs.
        adServerUtil.handleKeyUpEvent(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Any visibility other than VISIBLE marks the spread as single-page. The null check allows
     * calls before findViews has run.
     */
    public void changeFavOddVisibility(int visibility) {
        if (btFavOdd != null) {
            btFavOdd.setVisibility(visibility);
        }
        if (visibility == View.VISIBLE) {
            singlePage = false;
        } else {
            singlePage = true;
        }
    }

}
