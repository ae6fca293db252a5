/*
 * Shows one issue's pages in a paging view, with a horizontal thumbnail strip, a tool bar that
 * hides on its own, favourite buttons, page sounds and optional spoken reading of the page text.
 * onCreate loads the issue, its pages and its sections from the repository into the shared
 * App.pages list, adding virtual ad pages when the ad helper asks for them. Both adapters are then
 * built over that same list. In landscape each pager item is a two-page spread: item i holds pages
 * 2i-1 and 2i, and item 0 holds only the cover. Many methods convert between spread and page
 * positions for this reason. The page-change listener drives most of the state: labels, favourite
 * icons, the sound button, banner dialogs, the last read page, analytics and the virtualPageLoaded
 * flag that updateLayers reads.
 */
package com.maven.mavenflip.view.activity;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TimingLogger;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ShareCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.CustomViewPager;
import com.maven.mavenflip.util.FirebaseAnalyticsUtil;
import com.maven.mavenflip.util.KissmetricsUtil;
import com.maven.mavenflip.util.SimpleGestureFilter;
import com.maven.mavenflip.util.SimpleGestureListener;
import com.maven.mavenflip.util.SmartAdServerUtil;
import com.maven.mavenflip.util.SpeechDelegate;
import com.maven.mavenflip.util.SpeechUtil;
import com.maven.mavenflip.view.adapter.PagesAdapter;
import com.maven.mavenflip.view.adapter.PagesThumbAdapter;
import com.maven.mavenflip.view.fragment.GoToDialogFragment;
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
 * Also acts as the gesture listener for its own SimpleGestureFilter, so swipes can be passed to
 * the ad helper while an ad popup is on screen.
 */
public class ViewActivity extends MavenFlipBaseActivity implements SimpleGestureListener {
    private static final String LOG_TAG = ViewActivity.class.getSimpleName();

    /**
     * One request code serves both IndexActivity and MediaActivity, so onActivityResult handles
     * their results in the same way.
     */
    private static final int CHOOSE_INDEX = 1;
    /**
     * Static, so UpdatePageTask reaches the pager through the class. Each onCreate replaces both
     * fields with the new instance's pager and adapter.
     */
    public static CustomViewPager mViewPager;
    public static PagesAdapter mAdapter;
    private RecyclerView navigationBar;
    private LinearLayoutManager mLayoutManager;
    public ImageView btFavOdd;
    public ImageView btFav;
    public ImageView btPlaySound;
    public TextView pageLabel;
    private LinearLayout toolView;
    private RelativeLayout playBar;
    /**
     * Tool layer state. Only the value 2 shows the tool view, the action bar and the favourite
     * buttons; toggleLayers cycles 0, 1, 2 and hideToolbar sets 0.
     */
    private int layers = 2;
    private Issue actualIssue;
    private Repository datasource;
    private ActionBar actionBar;
    /**
     * Taken from the intent, then replaced by the issue's database id when the pages are loaded
     * fresh from the repository.
     */
    private int id_issue;

    private SimpleGestureFilter detector;
    /**
     * Decoded once in onCreate from drawable resources and kept in public fields for reading from
     * outside the activity.
     */
    public Bitmap btLink;
    public Bitmap btAudio;
    public Bitmap btGaleria;
    public Bitmap btPlay;
    public Bitmap btVejaMais;
    /**
     * Download state passed in the intent. Values below 2 start the once-a-second adapter refresh,
     * and the value is also handed to PagesAdapter.
     */
    private int downloadStatus;
    /**
     * Sections of the issue. getActualIndex scans them from the end, so it relies on them being in
     * ascending order of start page.
     */
    private ArrayList<Index> indexes = null;
    /**
     * Orientation seen at the last onResume: 1 is landscape, 0 is portrait, and 2 means none
     * recorded yet. It is saved in the bundle so onResume can remap the item after a rotation.
     */
    private int lastPositionLandscape = 2;
    private boolean landscape;
    /**
     * Pager item restored from the saved bundle. onResume converts it between a spread index and a
     * page index when the orientation changed.
     */
    private int actualPageItem;
    /**
     * One-based position of the previously selected item. It stays 0 until the first selection,
     * and the analytics code uses it to tell an advance from a step back.
     */
    private int lastPage;
    /**
     * True while the selected item is an ad virtual page. updateLayers then keeps the action bar
     * and favourite buttons hidden.
     */
    private boolean virtualPageLoaded = false;
    /**
     * Created with the activity, on the main thread. It runs the 5-second toolbar hide and the
     * 2-second page label hide.
     */
    private Handler mHandler = new Handler();
    /**
     * Created only while the download is unfinished, and cancelled in onDestroy so the refresh
     * task stops.
     */
    private Timer timer;
    private Runnable mRunnable;
    /**
     * Set by changeFavOddVisibility. When true, the left-page favourite button stays hidden in
     * landscape.
     */
    public boolean singlePage = false;
    private SmartAdServerUtil adServerUtil = null;

    // navbar and sound buttons
    private ImageView imgPlayBook;
    private Button btnThisPage;
    private Button btnToEnd;
    private Button btnStopRead;

    /**
     * Number of pages that are not ad virtual pages. It is the total shown in "de N" labels, and
     * onCreate compares it with the list size to tell whether ad pages were already inserted.
     */
    int realPagesCount = 0;
    public MediaPlayer mediaPlayer;

    private ViewPager.OnPageChangeListener pageChangeListener;
    Runnable pageLabelGoneRunnable;

    SpeechUtil speechUtil = null;

    /**
     * When true, finishing the speech for one page moves to the next item and reads it too.
     */
    private Boolean readUntilEnd = false;

    public ExecutorService executorService;
    private ArrayList<View> mPostits;

    /**
     * Must run after setContentView. It also gives the thumbnail strip a horizontal layout
     * manager, which the strip needs before an adapter can lay it out.
     */
    private void findViews() {
        viewBackground = findViewById(R.id.activity_view);
        toolView = findViewById(R.id.toolView);
        playBar = findViewById(R.id.playBar);
        mViewPager = findViewById(R.id.pager);
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        navigationBar = findViewById(R.id.gridView);
        navigationBar.setLayoutManager(mLayoutManager);
        btFavOdd = findViewById(R.id.btFavOdd);
        btFav = findViewById(R.id.btFav);
        btPlaySound = findViewById(R.id.play);
        pageLabel = findViewById(R.id.pageLabel);

        // navbar and sound buttons
        imgPlayBook = findViewById(R.id.img_play_book);
        btnThisPage = findViewById(R.id.btn_read_this_page);
        btnToEnd = findViewById(R.id.btn_read_end);
        btnStopRead = findViewById(R.id.btn_stop_read);

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (speechUtil != null) {
            speechUtil.stopService();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TimingLogger mTimingLogger = new TimingLogger("MavenFlipAppSpeedUp", "preparePicturesFromList");

        Log.i(LOG_TAG, "onCreate: savedInstanceState = " + ((savedInstanceState == null) ? "NULL" : "Not NULL"));

        // Restores the tool layer, the orientation marker and the pager item written by
        // onSaveInstanceState. The item defaults to 0 when missing.
        if (savedInstanceState != null) {
            setLayers(savedInstanceState.getInt("layers"));
            lastPositionLandscape = savedInstanceState.getInt("landscape");
            actualPageItem = savedInstanceState.getInt("actualpageitem", 0);
        }

        mPostits = new ArrayList<>();
        // Must be requested before setContentView, otherwise the window throws. The overlay lets
        // the action bar float over the pages instead of pushing them down.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // Recria o SmartAdserver
        if (adServerUtil != null) {
            adServerUtil.callOnDestroy();
            adServerUtil = null;
        }
        // A new ad helper for this instance. onDestroy calls its callOnDestroy.
        adServerUtil = new SmartAdServerUtil();

        //verifica se o dispositivo está em landscape
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            setContentView(R.layout.activity_view);
        } else {
            setContentView(R.layout.activity_view);
        }

        findViews();

        //pega os parâmetros passados pela activity anterior
        Bundle extras = getIntent().getExtras();
        // The intent must carry extras, because getExtras() is used without a null check. An
        // id_page of 0 means no page was requested, and the last read page is used instead.
        id_issue = extras.getInt("id_issue");
        downloadStatus = extras.getInt("download");
        int id_page = extras.getInt("id_page");
        actionBar = getSupportActionBar();

        // oculta o menu
        if (getLayers() == 2) {
            actionBar.hide();
            toolView.setVisibility(View.INVISIBLE);
        } else
            toolView.setVisibility(View.VISIBLE);

        // habilita o botão voltar
        actionBar.setDisplayHomeAsUpEnabled(true);
        mTimingLogger.addSplit("Load");

        // recupera indices da edicao
        datasource = App.getDatasourceReadonly();
        indexes = datasource.getAllIndex(id_issue);

        try {

            // páginas ainda não estão em memória
            if (App.pages == null) {
                actualIssue = datasource.getIssue(id_issue);
                App.actualIssue = actualIssue;

                Publish pub = datasource.getPublish(actualIssue.getIdPublish());
                id_issue = actualIssue.getDbId();

                App.pages = datasource.getAllPage(actualIssue.getDbId(), false);

                for (Page page : App.pages) {
                    if (!page.isAdVirtualPage()) {
                        realPagesCount++;
                    }
                    // Every page receives the publication's cd value while the real (non-ad) pages
                    // are counted.
                    page.setCd(pub.getCd());
                }

                // While the download is unfinished, the adapter is refreshed every second,
                // starting after one second, so newly downloaded pages appear.
                if (downloadStatus < 2) {
                    // atualiza as páginas enquanto o download não termina
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new UpdatePageTask(), 1000, 1000);
                }
            } else {
                actualIssue = App.actualIssue;
                // Recounted from the cached list, which may already hold virtual ad pages from an
                // earlier instance; those are left out of the count.
                realPagesCount = 0;
                for (Page page : App.pages) {
                    if (!page.isAdVirtualPage()) {
                        realPagesCount++;
                    }
                }
            }

            mTimingLogger.addSplit("Load Pages from database");

            // Called for every selection, and also by hand for item 0 at the end of onCreate.
            // ViewPager does not report the item that is current when the adapter is set.
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {
                    Log.d("maven", "on page selected " + position);

                    ((PagesAdapter) mViewPager.getAdapter()).setPosition(position);

                    String label = "";
                    Page actual = null;
                    int idPageGa = 0;
                    Banner banner = null;

                    // Landscape: item i shows real positions 2i-1 (left, odd) and 2i (right,
                    // even). For example, item 3 shows positions 5 and 6, and item 0 has no left
                    // page.
                    if (landscape) {
                        try {
                            // scroll na barra e navigation
                            navigationBar.smoothScrollToPosition(position * 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        btPlaySound.setVisibility(View.GONE);

                        //retorna a página impar corrente
                        if ((mViewPager.getCurrentItem() * 2) - 1 > 0) {
                            actual = ((PagesAdapter) mViewPager.getAdapter()).PageOfPositionReal((mViewPager.getCurrentItem() * 2) - 1);
                            // Page numbers are relative to their section: pageNumber minus the
                            // section's start page plus 1. For example, page 14 in a section
                            // starting at page 10 gives "5".
                            label = "" + (actual.getPageNumber() - getActualIndex(actual.getPageNumber()).getNumberPage() + 1);
                            if (actual.isAdVirtualPage()) {
                                virtualPageLoaded = true;
                                Log.d("maven", "Pagina virtual de anuncios");
                                // Returning here skips the banner, last-read page, analytics and
                                // lastPage updates for ad pages.
                                return;
                            }
                            virtualPageLoaded = false;
                            if (actual.getFavority() == 1)
                                btFavOdd.setImageResource(R.drawable.botaofavoritarrevista);
                            else
                                btFavOdd.setImageResource(R.drawable.botaofavoritarrevistaapagado);
                            // The left favourite button appears only when the tool layer is shown
                            // and the spread really has two pages.
                            if (layers == 2 && !singlePage)
                                btFavOdd.setVisibility(View.VISIBLE);

                            if (((actual.getSounds() != null) && (actual.getSounds().size() > 0)) || (mediaPlayer != null && mediaPlayer.isPlaying()))
                                btPlaySound.setVisibility(View.VISIBLE);
                            if (actual.getBanners().size() > 0)
                                banner = actual.getBanners().get(0);

                            idPageGa = actual.getPageId();
                        } else {
                            btFavOdd.setVisibility(View.GONE);
                        }
                        //retorna próxima página PAR
                        if (mViewPager.getCurrentItem() < (mViewPager.getAdapter().getCount() - 1)) {
                            actual = ((PagesAdapter) mViewPager.getAdapter()).PageOfPositionReal((mViewPager.getCurrentItem() * 2));
                            if (!label.isEmpty()) {
                                String labelPgs = "Pgs. " + label + " e " + (actual.getPageNumber() - getActualIndex(actual.getPageNumber()).getNumberPage() + 1);
                                // With one section or none, the label reads "Páginas a e b de N".
                                // With several sections it reads "Pgs. a e b", and the section
                                // title is added further down.
                                if (indexes.size() <= 1) {
                                    label = "Páginas " + label + " e " + (actual.getPageNumber() - getActualIndex(actual.getPageNumber()).getNumberPage() + 1) + " de " + realPagesCount;
                                } else {
                                    label = labelPgs;
                                }
                            } else {
                                label = "" + (actual.getPageNumber() - getActualIndex(actual.getPageNumber()).getNumberPage() + 1);
                                if (indexes.size() <= 1) {
                                    label = "Página " + label + " de " + realPagesCount;
                                }
                            }
                            if (actual.isAdVirtualPage()) {
                                virtualPageLoaded = true;
                                Log.d("maven", "Pagina virtual de anuncios");
                                return;
                            }
                            virtualPageLoaded = false;
                            if (actual.getFavority() == 1)
                                btFav.setImageResource(R.drawable.botaofavoritarrevista);
                            else
                                btFav.setImageResource(R.drawable.botaofavoritarrevistaapagado);
                            if (layers == 2)
                                btFav.setVisibility(View.VISIBLE);


                            if ((actual.getSounds().size() > 0) || (mediaPlayer != null && mediaPlayer.isPlaying()))
                                btPlaySound.setVisibility(View.VISIBLE);

                            // Only the cover item reads its page record from the database again.
                            // Other items use the banners and sounds of the in-memory page.
                            Page pageApp = actual;
                            if (position == 0) {
                                //pegando dados da pagina a partir do banco pelo DBID
                                pageApp = datasource.getPage(actual.getDbId());
                            }
                            if (pageApp.getBanners().size() > 0)
                                banner = pageApp.getBanners().get(0);

                            // The left page's id wins; the right page's id is used only when no
                            // left page set one.
                            if (idPageGa <= 0)
                                idPageGa = pageApp.getPageId();
                        } else {
                            btFav.setVisibility(View.GONE);
                            if (indexes.size() <= 1)
                                label = "Página " + label + " de " + realPagesCount;
                        }

                        // With several sections, any label not already in the "Pgs." form gets
                        // "Pg. " in front. For example, the cover alone becomes "Pg. 1".
                        boolean contain = label.contains("Pgs");
                        if (contain == false && indexes.size() > 1)
                            label = "Pg. " + label;

                        // The label shows only for real pages and only when the pageLabel flag is
                        // on. Removing the pending hide first restarts the 2-second timer, so
                        // quick swipes keep the label up until 2 seconds after the last one.
                        if (actual != null && !actual.isAdVirtualPage() && getResources().getBoolean(R.bool.pageLabel)) {
                            mHandler.removeCallbacks(pageLabelGoneRunnable);
                            if (indexes.size() <= 1)
                                pageLabel.setText(label);
                            else
                                pageLabel.setText(label + " - " + getActualIndex(actual.getPageNumber()).getTitle());
                            if (getResources().getBoolean(R.bool.paginadorRotulo)) {
                                pageLabel.setVisibility(View.VISIBLE);
                                mHandler.postDelayed(pageLabelGoneRunnable, 2000);
                            }
                        }

                    } else { //é portrait
                        // Portrait: the pager item equals the real page position, and the
                        // thumbnail index matches it too.
                        navigationBar.smoothScrollToPosition(position);
                        actual = ((PagesAdapter) mViewPager.getAdapter()).PageOfPositionReal(mViewPager.getCurrentItem());

                        if (!actual.isAdVirtualPage() && getResources().getBoolean(R.bool.pageLabel)) {
                            mHandler.removeCallbacks(pageLabelGoneRunnable);
                            // The "Pg. n - section" text is overwritten just below by "Página n/N"
                            // when the issue has at most one section.
                            pageLabel.setText("Pg. " + (actual.getPageNumber() - getActualIndex(actual.getPageNumber()).getNumberPage() + 1) + " - " + getActualIndex(actual.getPageNumber()).getTitle());

                            if (indexes.size() <= 1)
                                pageLabel.setText("Página " + (actual.getPageNumber() - getActualIndex(actual.getPageNumber()).getNumberPage() + 1) + "/" + realPagesCount);

                            if (getResources().getBoolean(R.bool.paginadorRotulo)) {
                                pageLabel.setVisibility(View.VISIBLE);
                                mHandler.postDelayed(pageLabelGoneRunnable, 2000);
                            }
                        }

                        if (actual.isAdVirtualPage()) {
                            virtualPageLoaded = true;
                            Log.d("maven", "Pagina virtual de anuncios");
                            return;
                        }

                        virtualPageLoaded = false;

                        if (actual.getFavority() == 1)
                            btFav.setImageResource(R.drawable.botaofavoritarrevista);
                        else
                            btFav.setImageResource(R.drawable.botaofavoritarrevistaapagado);

                        Page pageApp = actual;
                        if (position == 0) {
                            //pegando dados da pagina a partir do banco pelo DBID
                            pageApp = datasource.getPage(actual.getDbId());
                        }
                        if (pageApp.getBanners().size() > 0)
                            banner = pageApp.getBanners().get(0);

                        // Unlike landscape, portrait always sets the sound button, hiding it when
                        // the page has no sounds and nothing is playing.
                        if ((pageApp.getSounds().size() > 0) || (mediaPlayer != null && mediaPlayer.isPlaying()))
                            btPlaySound.setVisibility(View.VISIBLE);
                        else
                            btPlaySound.setVisibility(View.GONE);

                        idPageGa = pageApp.getPageId();
                    }
                    // Kept on the issue object. When no id_page is given, onCreate reads
                    // getLastreadpage and maps it back to an item with positionOfID.
                    if (actualIssue != null) {
                        actualIssue.setLastreadpage(idPageGa);
                    }
                    // The first banner of the page opens as a dialog. "Imagem" loads the image
                    // with Picasso and, if the link is not empty, a tap opens the link in a
                    // browser. "Html" loads the source in a WebView with JavaScript on. Any other
                    // media value gives a dialog that has only the close button.
                    if (banner != null) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(ViewActivity.this);
                        WebView webView = new WebView(ViewActivity.this);
                        if (banner.getMedia().equals("Imagem")) {
                            final String link = banner.getLink();
                            View showBanner = ViewActivity.this.getLayoutInflater().inflate(R.layout.view_image, null);
                            ImageView imageView = showBanner.findViewById(R.id.imageView);

                            alert.setView(showBanner);
                            imageView.setMinimumHeight(300);
                            Picasso.get().load(banner.getSrc()).into(imageView);

                            if (!link.isEmpty()) {
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                        startActivity(browserIntent);
                                    }
                                });
                            }
                        } else if (banner.getMedia().equals("Html")) {
                            webView.loadUrl(banner.getSrc());
                            WebSettings webSettings = webView.getSettings();
                            webSettings.setJavaScriptEnabled(true);
                            alert.setView(webView);
                        }

                        alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                    }

                    // Stored on the application object as the current section. The item position
                    // stands in as the page number when no page was resolved.
                    ViewActivity.this.App.actualIndex = getActualIndex(actual != null ? actual.getPageNumber() : position);
                    Tracker defaultTracker = null;

                    // Sends the page event to Firebase when it is enabled, otherwise to the client
                    // tracker. Any exception in this block is ignored, so analytics problems do
                    // not stop the rest of the selection handling.
                    try {
                        String utmLabel = ViewActivity.this.actualIssue.getDataFormatada() + " - pag " + (position) + " - " + ViewActivity.this.App.actualIndex.getTitle();
                        Log.d("maven", "Label analytics: " + utmLabel);

                        //FIREBASE
                        if (FirebaseAnalyticsUtil.useFirebaseAnalytics(App)) {
                            FirebaseAnalyticsUtil.addEntry(App, "Cliques " + getString(R.string.ga_costumer), utmLabel, "Avancou Pagina");
                        } else {
                            // Get tracker.
                            defaultTracker = App.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER);

                            // Build and send an Event.
                            defaultTracker.send(new HitBuilders.EventBuilder().setCategory("Cliques " + getString(R.string.ga_costumer)).setAction("Avancou Pagina").setLabel(utmLabel).build());
                        }

                    } catch (Exception e) {
                    }

                    // Item 0 records a cover visit. Later items record a content visit with the
                    // section and the item position.
                    if (position <= 0) {
                        KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.VISITOUCAPA, ViewActivity.this.App).addIssue(ViewActivity.this.actualIssue).registerEvent();
                    } else {
                        KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.VISITOUCONTEUDO, ViewActivity.this.App).addIssue(ViewActivity.this.actualIssue).addIndex(ViewActivity.this.App.actualIndex).addPage(Integer.valueOf(position)).registerEvent();
                    }
                    // Runs only after a first selection and only with the tracker (not Firebase).
                    // For example, moving from item 4 to item 5 compares lastPage 5 with 6 and
                    // reports an advance; any other move is reported as "Recuou Pagina".
                    if (ViewActivity.this.lastPage != 0) {
                        // The section is looked up again using position + 1 as a page number, so
                        // the label below can differ from the one built above.
                        ViewActivity.this.App.actualIndex = ViewActivity.this.getActualIndex(position + 1);
                        if (defaultTracker != null) {
                            if (ViewActivity.this.lastPage < position + 1) {
                                try {

                                    String label2 = ViewActivity.this.actualIssue.getDataFormatada() + " - pag " + (position - ViewActivity.this.App.actualIndex.getNumberPage()) + " - " + ViewActivity.this.App.actualIndex.getTitle();
                                    Log.d("maven", "Log do analytics:" + label2);
                                    defaultTracker.send(new HitBuilders.EventBuilder().setCategory("Cliques " + getString(R.string.ga_costumer)).setAction("Avancou Pagina").setLabel(label2).build());
                                } catch (Exception e2) {
                                    Log.e("maven", "Erro no analytics", e2);
                                }
                            } else {
                                try {
                                    defaultTracker.send(new HitBuilders.EventBuilder().setCategory("Cliques " + getString(R.string.ga_costumer)).setAction("Recuou Pagina").setLabel(ViewActivity.this.actualIssue.getDataFormatada() + " - pag " + (position - ViewActivity.this.App.actualIndex.getNumberPage()) + " - " + ViewActivity.this.App.actualIndex.getTitle()).build());
                                } catch (Exception e2) {
                                    Log.e("maven", "Erro no analytics", e2);
                                }
                            }
                        }
                    }
                    // Stored one-based, so 0 keeps meaning "nothing selected yet" even after item
                    // 0 is selected.
                    ViewActivity.this.lastPage = position + 1;
                }
            };

            Log.d("Maven view", "Definindo novo adapter");

            // Verifica se deve exibir páginas de anúncios
            if (adServerUtil.isShowAdPages() && realPagesCount == App.pages.size()) {
                // Adicionar paginas virtuais na lista de App.pages
                int total = App.pages.size();
                Log.d("maven", "Verificando " + total + " paginas");
                // i is the one-based position the ad will hold in the final list. With 10 pages
                // and ads flagged at 3 and 6, the first ad goes to index 2, shifting later pages,
                // and the second goes to index 5. The loop stops at the original total, so
                // positions past it are never checked.
                for (int i = 1; i <= total; i++) {
                    if (adServerUtil.isAdPagePosition(i)) {
                        Page pg = new Page();
                        pg.setAdVirtualPage(true);
                        pg.setType("Adserver");
                        pg.setAdPosition(i);
                        App.pages.add(i - 1, pg);
                    }
                }
                Log.d("maven", "Terminei com " + App.pages.size() + " paginas");
            }

            // Both adapters share the App.pages list, including any inserted ad pages.
            mAdapter = new PagesAdapter(this, App.pages, downloadStatus, landscape, adServerUtil, actualIssue);

            mViewPager.setAdapter(mAdapter);
            mViewPager.setOnPageChangeListener(pageChangeListener);

            PagesThumbAdapter mAdapterThumb = new PagesThumbAdapter(this, App.pages, mViewPager, landscape);
            navigationBar.setAdapter(mAdapterThumb);
            mTimingLogger.addSplit("Load Pages nav thumbs");

            // Reloaded because id_issue may have been replaced with the database id above.
            indexes = datasource.getAllIndex(id_issue);

            // Index
            ImageView indexImg = findViewById(R.id.indexImg);
            if (indexes.size() > 0)
                indexImg.setVisibility(View.GONE);
            else
                indexImg.setVisibility(View.GONE);

            mTimingLogger.addSplit("Load Index from database");

            // Medias
            if (!datasource.haveMidias(id_issue)) {
                ImageView goToMedia = findViewById(R.id.goToMedia);
                goToMedia.setVisibility(View.GONE);
            }

            // Postit
            if (landscape) {
                ImageView newPostitLandscape = findViewById(R.id.newPostIt);
                newPostitLandscape.setVisibility(View.GONE);
            }

            //Setando a página inicial ou a ultima página lida
            if (id_page > 0) {
                // A page id from the intent wins. positionOfID maps a page id to its pager item.
                mViewPager.setCurrentItem(((PagesAdapter) mViewPager.getAdapter()).positionOfID(id_page));
            } else {
                if (actualIssue.getLastreadpage() > 0) {
                    try {
                        // Failures while restoring the last read page are only logged, and the
                        // pager stays on item 0.
                        int position = ((PagesAdapter) mViewPager.getAdapter()).positionOfID(actualIssue.getLastreadpage());
                        mViewPager.setCurrentItem(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            // Any failure while loading is logged, and onCreate carries on with the rest of the
            // setup.
            e.printStackTrace();
        }

        mediaPlayer = new MediaPlayer();
        // After a sound finishes, the player is stopped and reset to its idle state so it can take
        // a new data source. It is released in onDestroy.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        });

        // Exibe o botão de post-it somente se não for landscape
        if (getResources().getString(R.string.postit).equalsIgnoreCase("true") && !landscape) {
            ImageView btNewPostIt = findViewById(R.id.newPostIt);
            btNewPostIt.setVisibility(View.VISIBLE);
        }

        if (!landscape)
            btFavOdd.setVisibility(View.GONE);

        // In landscape this button belongs to the right page (real position 2i); in portrait it
        // belongs to the current page. Each tap flips the favourite flag between 1 and 0, stores
        // it with updatePage and swaps the icon.
        btFav.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (landscape) {
                    Page page = ((PagesAdapter) mViewPager.getAdapter()).PageOfPositionReal(mViewPager.getCurrentItem() * 2);
                    if (page.getFavority() == 1) {
                        page.setFavority(0);
                        datasource.updatePage(page);
                        btFav.setImageResource(
                                R.drawable.botaofavoritarrevistaapagado);
                    } else {
                        page.setFavority(1);
                        datasource.updatePage(page);
                        btFav.setImageResource(
                                R.drawable.botaofavoritarrevista);
                    }
                } else {
                    Page page = ((PagesAdapter) mViewPager.getAdapter()).PageOfPositionReal(mViewPager.getCurrentItem());
                    if (page.getFavority() == 1) {
                        page.setFavority(0);
                        datasource.updatePage(page);
                        btFav.setImageResource(
                                R.drawable.botaofavoritarrevistaapagado);
                    } else {
                        page.setFavority(1);
                        datasource.updatePage(page);
                        btFav.setImageResource(
                                R.drawable.botaofavoritarrevista);
                    }
                }
            }
        });

        btFavOdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The left page of the spread, 2i-1. This button is only shown in landscape.
                Page page = ((PagesAdapter) mViewPager.getAdapter()).PageOfPositionReal(mViewPager.getCurrentItem() * 2 - 1);
                if (page.getFavority() == 1) {
                    page.setFavority(0);
                    datasource.updatePage(page);
                    btFavOdd.setImageResource(
                            R.drawable.botaofavoritarrevistaapagado);
                } else {
                    page.setFavority(1);
                    datasource.updatePage(page);
                    btFavOdd.setImageResource(
                            R.drawable.botaofavoritarrevista);
                }
            }
        });

        mTimingLogger.addSplit("Config Favoritos");

        btLink = BitmapFactory.decodeResource(getResources(), R.drawable.bt_link);
        btAudio = BitmapFactory.decodeResource(getResources(), R.drawable.bt_audio);
        btGaleria = BitmapFactory.decodeResource(getResources(), R.drawable.bt_galeria);
        btPlay = BitmapFactory.decodeResource(getResources(), R.drawable.bt_play);
        btVejaMais = BitmapFactory.decodeResource(getResources(), R.drawable.bt_veja_mais);

        // Brings the tool view, action bar and favourite buttons in line with the restored layer
        // value.
        updateLayers();

        if (actualIssue != null && actualIssue.getTitulo() != null) {
            getSupportActionBar().setTitle(actualIssue.getTitulo());
            getSupportActionBar().setSubtitle(actualIssue.getDataText());
        }

        mTimingLogger.addSplit("Loading bitmaps");

        createThreadPoolExecutor();

        // Fed by dispatchTouchEvent, which passes it touches only while an ad popup is on screen.
        detector = new SimpleGestureFilter(this, this);

        mRunnable = new Runnable() {
            @Override
            public void run() {
                hideToolbar();
            }
        };

        mTimingLogger.dumpToLog();
        // The tool bar hides 5 seconds after start-up unless a touch resets the timer.
        mHandler.postDelayed(mRunnable, 5000);

        //pageLabel
        pageLabelGoneRunnable = new Runnable() {
            @Override
            public void run() {
                pageLabel.setVisibility(View.GONE);
            }
        };

        // When setCurrentItem moved to another item, the listener already ran. Item 0 gets no
        // event from ViewPager, so it is selected by hand here.
        if (mViewPager.getCurrentItem() == 0) {
            pageChangeListener.onPageSelected(0);
        }

        // The spoken-reading controls exist only when the leitura_dinamica flag is on. "This page"
        // is selected at start, so reading stops after one page.
        if (getResources().getBoolean(R.bool.leitura_dinamica)) {

            setButton(btnToEnd);
            setButtonSelected(btnThisPage);

            btnThisPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    readUntilEnd = false;
                    setButton(btnToEnd);
                    setButtonSelected(btnThisPage);

                }
            });

            btnToEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    readUntilEnd = true;
                    setButtonSelected(btnToEnd);
                    setButton(btnThisPage);
                }
            });

            btnStopRead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    speechUtil.stopService();
                    stoppedRead();
                }
            });

        } else {
            imgPlayBook.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the issue again from the database to get its current download status, and starts only
     * when that status equals 30. A second press while speech is playing stops it. Otherwise the
     * stored text of the page at the current item is read aloud.
     */
    public void bookPlay(View view) {

        actualIssue = datasource.getIssue(id_issue);

        if (actualIssue.getDownloadStatus() != 30) {
            Toast.makeText(this, "Aguarde, download em andamento", Toast.LENGTH_SHORT).show();
            return;
        }

        if (speechUtil != null && speechUtil.getPlaying()) {
            speechUtil.stopService();
            stoppedRead();
            return;
        }

        Page page = ((PagesAdapter) mViewPager.getAdapter()).PageOfPositionReal(mViewPager.getCurrentItem());

        String msg = datasource.getPageText(page.getPageId()).getTextContent();

        startSpeech(msg);

    }

    /**
     * Undoes each change made by startedRead: the screen may sleep again, the play bar is hidden,
     * the play icon returns, paging is enabled and the thumbnail strip is unfrozen.
     */
    private void stoppedRead() {

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playBar.setVisibility(View.GONE);

        imgPlayBook.setImageResource(R.drawable.ic_book_play2);
        mViewPager.setPagingEnabled(true);
        navigationBar.setLayoutFrozen(false);

    }

    /**
     * While reading, the screen stays on and both paging and the thumbnail strip are locked, so
     * the page cannot change under the speech.
     */
    private void startedRead() {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playBar.setVisibility(View.VISIBLE);

        imgPlayBook.setImageResource(R.drawable.ic_book_stop3);
        mViewPager.setPagingEnabled(false);
        navigationBar.setLayoutFrozen(true);

    }

    /**
     * A new SpeechUtil is made for each page. The started callback locks the UI and then speaks
     * msg. The done callback runs on the UI thread and either stops or moves one item forward and
     * calls this method again for the next page's text.
     */
    private void startSpeech(final String msg) {


        speechUtil = new SpeechUtil(new SpeechDelegate() {

            @Override
            public void error() {
                Toast.makeText(ViewActivity.this, "Houve uma erro no áudio", Toast.LENGTH_SHORT).show();
                stoppedRead();
            }

            @Override
            public void done() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!readUntilEnd) {
                            stoppedRead();
                            return;
                        }

                        PagesAdapter pagesAdapter = (PagesAdapter) mViewPager.getAdapter();

                        // Reading until the end stops on the last item. For example, with 10 items
                        // it stops after reading item 9.
                        if ((mViewPager.getCurrentItem() + 1) == pagesAdapter.getCount()) {
                            stoppedRead();
                            return;
                        }

                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);

                        Page page = ((PagesAdapter) mViewPager.getAdapter()).PageOfPositionReal(mViewPager.getCurrentItem());

                        String msg = datasource.getPageText(page.getPageId()).getTextContent();

                        startSpeech(msg);

                    }
                });
            }

            @Override
            public void started() {
                startedRead();
                speechUtil.speech(msg);
            }

            @Override
            public void finalized() {
                stoppedRead();
            }
        });

        speechUtil.startService(this);
    }

    /**
     * Unselected style (light). It is paired with setButtonSelected so that exactly one of the two
     * reading-mode buttons looks selected.
     */
    private void setButton(Button btn) {

        btn.setBackgroundResource(R.drawable.bg_play_read);
        btn.setTextColor(getResources().getColor(R.color.dynamic_read_light));

        Drawable img = getResources().getDrawable(R.drawable.ic_book_play3_light);
        btn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

    }

    /**
     * Selected style (dark) for the active reading mode.
     */
    private void setButtonSelected(Button btn) {

        btn.setBackgroundResource(R.drawable.bg_play_read_selected);
        btn.setTextColor(getResources().getColor(R.color.dynamic_read_dark));

        Drawable img = getResources().getDrawable(R.drawable.ic_book_play3_dark);
        btn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
    }

    /**
     * The argument is a page number. The method returns the last section whose start page is at or
     * below it; for example, with sections at 1, 10 and 25, page 14 gives the section at 10. With
     * exactly one section, or when the page is before every start, it returns the first section.
     * With none, it builds a section starting at page 1, titled with the issue title or "Sem
     * índice".
     */
    private Index getActualIndex(int position) {
        //pega o index atual da página
        if (indexes.size() > 1) {
            for (int i = indexes.size() - 1; i >= 0; i--) {
                if (indexes.get(i).getNumberPage() <= position) {
                    return indexes.get(i);
                }
            }
        }
        if (indexes.isEmpty()) {
            Index index = new Index();
            String okTitle = actualIssue.getTitulo();
            if (okTitle == null || okTitle.isEmpty()) {
                index.setTitle("Sem índice");
            } else {
                index.setTitle(okTitle);
            }
            index.setNumberPage(1);
            return index;
        }
        return indexes.get(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // Call onTouchEvent of SimpleGestureFilter class
        if (adServerUtil.isShowAdPopup()) {
            detector.onTouchEvent(me);
            super.dispatchTouchEvent(me);
            mHandler.removeCallbacks(mRunnable);
        } else {
            super.dispatchTouchEvent(me);
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 5000);
        }
        return false;
    }

    @Override
    public void onSwipe(int direction) {
        // Only left and right swipes are forwarded, and only while an ad popup is showing.
        if (adServerUtil.isShowAdPopup()) {
            switch (direction) {

                case SimpleGestureFilter.SWIPE_LEFT:
                    adServerUtil.callOnSwipe(SimpleGestureFilter.SWIPE_LEFT);
                    break;
                case SimpleGestureFilter.SWIPE_RIGHT:
                    adServerUtil.callOnSwipe(SimpleGestureFilter.SWIPE_RIGHT);
                    break;
            }
        }
    }

    @Override
    public void onDoubleTap() {
    }

    /**
     * Builds a fixed pool of twice the core count, with a fair bounded queue of the same size.
     * When all threads are busy and the queue is full, CallerRunsPolicy runs the task on the
     * thread that submitted it. For example, with 4 cores there are 8 threads and 8 queued tasks,
     * and a 17th task runs on the caller. Since the core and maximum sizes are equal, the
     * keep-alive time does not shrink the pool.
     */
    private void createThreadPoolExecutor() {

        /*
         * Twice the number of available cores (not always the same as the
         * maximum number of cores)
         */
        int NUMBER_OF_CORES = (int) (Runtime.getRuntime().availableProcessors() * 2.0);

        // Sets the amount of time an idle thread waits before terminating
        int KEEP_ALIVE_TIME = 1;
        // Sets the Time Unit to minutes
        TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MINUTES;

        if (NUMBER_OF_CORES <= 0) {
            NUMBER_OF_CORES = 1;
        }
            /*
             * Creates a thread pool manager
             */
        executorService = new ThreadPoolExecutor(
                NUMBER_OF_CORES,       // Initial pool size
                NUMBER_OF_CORES,       // Max pool size
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                new ArrayBlockingQueue<Runnable>(NUMBER_OF_CORES, true),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * Runs on the Timer's thread and posts the adapter refresh to the UI thread, where pager
     * adapter changes must happen.
     */
    class UpdatePageTask extends TimerTask {
        public void run() {

            runOnUiThread(new Runnable() {
                public void run() {
                    ViewActivity.mViewPager.getAdapter().notifyDataSetChanged();
                }
            });

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Se o aparelho gira, ajusta a página atual
        if ((lastPositionLandscape != 2)) {
            if ((lastPositionLandscape == 1) && (!landscape)) {
                // Vindo do Landscape
                mViewPager.setCurrentItem((actualPageItem * 2) - 1);
            } else if ((lastPositionLandscape == 0) && (landscape)) {
                // Voltando para o Landscape
                int odd = actualPageItem % 2;
                mViewPager.setCurrentItem((actualPageItem / 2) + odd);
            }
        }
        if (landscape)
            lastPositionLandscape = 1;
        else
            lastPositionLandscape = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view, menu);
        final SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));

        if (null != searchView) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        if ((indexes == null) || (indexes.size() == 0)) {
            menu.findItem(R.id.menuIndex).setVisible(false);
        }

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

        if (!getResources().getString(R.string.showComments).equalsIgnoreCase("true"))
            menu.findItem(R.id.menuComment).setVisible(false);

        if (!getResources().getString(R.string.showSocial).equalsIgnoreCase("true"))
            menu.findItem(R.id.subMenuSocial).setVisible(false);

        if (getResources().getString(R.string.help_view).isEmpty()) {
            menu.findItem(R.id.menu_help).setVisible(false);
        }

        return true;
    }

    /**
     * Cycles the layer through 0, 1 and 2; for example, 2 becomes 3 % 3 = 0.
     */
    public void toggleLayers() {
        setLayers(getLayers() + 1);
        setLayers(getLayers() % 3);
        updateLayers();
    }

    /**
     * The bar and favourites appear only on layer 2 and only when the current item is not an ad
     * page. In landscape the left button is also kept off on the cover item and on single-page
     * spreads, and the right button on the last item.
     */
    public void updateLayers() {
        toolView.setVisibility((getLayers() == 2 ? View.VISIBLE : View.INVISIBLE));

        if ((getLayers() == 2) && (!virtualPageLoaded)) {
            actionBar.show();
            if (!landscape) {
                btFav.setVisibility(View.VISIBLE);
            } else {
                if ((mViewPager.getCurrentItem() != 0) && (!singlePage)) {
                    btFavOdd.setVisibility(View.VISIBLE);
                }
                if (mViewPager.getCurrentItem() != (mViewPager.getAdapter().getCount() - 1)) {
                    btFav.setVisibility(View.VISIBLE);
                }
            }
        } else {
            actionBar.hide();
            btFav.setVisibility(View.GONE);
            btFavOdd.setVisibility(View.GONE);
        }

        // 0 is View.VISIBLE. With the tool view showing, the play bar sits above it; otherwise the
        // play bar moves to the bottom of the parent.
        if (toolView.getVisibility() == 0) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playBar.getLayoutParams();

            lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ABOVE, R.id.toolView);

            playBar.setLayoutParams(lp);

        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playBar.getLayoutParams();

            lp.removeRule(RelativeLayout.ABOVE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

            playBar.setLayoutParams(lp);
        }

        Log.d("LAYER_VISIBILITY", "Odd " + (btFavOdd.getVisibility() == View.VISIBLE));
    }

    public void hideToolbar() {
        setLayers(0);
        updateLayers();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("layers", getLayers());
        savedInstanceState.putInt("landscape", lastPositionLandscape);
        savedInstanceState.putInt("actualpageitem", mViewPager.getCurrentItem());
    }

    /**
     * The argument is a page id, mapped to its pager item by positionOfID, and the pager then
     * scrolls there smoothly.
     */
    public void gotoPage(int position) {
        int position2 = ((PagesAdapter) mViewPager.getAdapter()).positionOfID(position);
        mViewPager.setCurrentItem(position2, true);
    }

    public int PosView() {
        return mViewPager.getCurrentItem();
    }

    // Open the index activity
    public void openIndex(View view) {
        Intent intent = new Intent(this, IndexActivity.class);
        Bundle b = new Bundle();
        b.putInt("id", id_issue);
        intent.putExtras(b);
        // Activity returns an result if called with startActivityForResult
        startActivityForResult(intent, CHOOSE_INDEX);
    }

    public void openIndex(MenuItem menuItem) {
        Intent intent = new Intent(this, IndexActivity.class);
        Bundle b = new Bundle();
        b.putInt("id", id_issue);
        intent.putExtras(b);
        // Activity returns an result if called with startActivityForResult
        startActivityForResult(intent, CHOOSE_INDEX);
    }

    /**
     * Toggles the shared player; the icon shows the action the next tap will take.
     */
    public void pauseMusic(View view) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            btPlaySound.setImageResource(R.drawable.bt_sound_play);

        } else {
            mediaPlayer.start();
            btPlaySound.setImageResource(R.drawable.bt_sound_pause);
        }
    }

    public void newPostIt(View view) {
        ((PagesAdapter) mViewPager.getAdapter()).AddPostIt(mViewPager.getCurrentItem());
    }

    /**
     * Uses the same request code as the index, so a page chosen in the media screen is handled the
     * same way.
     */
    public void openMedia(View view) {
        Intent intent = new Intent(this, MediaActivity.class);
        Bundle b = new Bundle();
        b.putInt("id", id_issue);
        intent.putExtras(b);

        // Activity returns an result if called with startActivityForResult
        startActivityForResult(intent, CHOOSE_INDEX);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        if (requestCode == CHOOSE_INDEX) {
            if (resultCode != RESULT_CANCELED) {
                gotoPage((int) imageReturnedIntent.getLongExtra("numberPage", 0));
            }
        }
    }

    public void firstPage(View view) {
        mViewPager.setCurrentItem(0, true);
    }

    public void lastPage(View view) {
        int tamanho = mViewPager.getAdapter().getCount();
        // Passing the count, one past the last index, works because ViewPager clamps an item
        // beyond the end to its last item.
        mViewPager.setCurrentItem(tamanho, true);
    }

    /**
     * The dialog gets the item count and the orientation, and reports back through gotoPageNumber.
     */
    public void gotoPage(View view) {
        DialogFragment newFragment = new GoToDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("count", mViewPager.getAdapter().getCount());
        bundle.putBoolean("landscape", landscape);
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), "gotoPage");
    }

    /**
     * Takes a one-based number; for example, 5 selects item 4.
     */
    public void gotoPageNumber(int position) {
        mViewPager.setCurrentItem(position - 1, true);
    }

    public void openFacebook(MenuItem menuItem) {
        // The share link is the issue's share link plus "&ipg=" and the page id of the current
        // item.
        Page actualPage = ((PagesAdapter) mViewPager.getAdapter()).PageOfPosition(mViewPager.getCurrentItem());
        String shareUrl = this.actualIssue.getLinkshare() + "&ipg=" + actualPage.getPageId();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);

        // Only ACTION_SEND handlers for plain text are checked. The first one whose package starts
        // with the given prefix receives the intent, and errorSocial runs when none matches.
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (packageName.toLowerCase().startsWith("com.facebook.katana")) {
                ComponentName comp = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                startActivity(shareIntent);
                return;
            }

        }
        errorSocial("Facebook");
    }

    public void openGoogle(MenuItem menuItem) {
        try {
            Page actualPage = ((PagesAdapter) mViewPager.getAdapter()).PageOfPosition(mViewPager.getCurrentItem());
            String shareUrl = this.actualIssue.getLinkshare() + "&ipg=" + actualPage.getPageId();
            // The target package is set on the intent, so startActivity throws when that app is
            // missing, and the catch shows the error dialog instead.
            Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                    .setText(getResources().getString(R.string.googlePlusMsg) + " " + shareUrl)
                    .setType("text/plain")
                    .getIntent()
                    .setPackage("com.google.android.apps.plus");
            startActivity(shareIntent);
        } catch (Exception e) {
            errorSocial("Google Plus");
        }
    }

    public void openShare(MenuItem menuItem) {
        Page actualPage = ((PagesAdapter) mViewPager.getAdapter()).PageOfPosition(mViewPager.getCurrentItem());
        String shareUrl = this.actualIssue.getLinkshare() + "&ipg=" + actualPage.getPageId();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.otherMsg) + " " + shareUrl);
        // Lets the user pick any app that takes plain text.
        startActivity(Intent.createChooser(shareIntent, "Share using generico"));
    }

    public void openComment(MenuItem menuItem) {
        WebView webView = new WebView(this);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Returning false keeps link navigation inside the dialog's WebView instead of opening a
        // browser.
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        alert.setView(webView);
        webView.loadUrl(this.actualIssue.getLinkshare() + "#comments");
        alert.setTitle(R.string.app_name);

        alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    public void openTwitter(MenuItem menuItem) {
        Page actualPage = ((PagesAdapter) mViewPager.getAdapter()).PageOfPosition(mViewPager.getCurrentItem());
        String shareUrl = this.actualIssue.getLinkshare() + "&ipg=" + actualPage.getPageId();

        // The message format gets the issue title and number, and the share link is appended after
        // a space.
        String entradaTwitter = String.format(getResources().getString(R.string.twitterMsg), this.actualIssue.getTitulo(), this.actualIssue.getNumero());
        String twitterMsg = entradaTwitter + " " + shareUrl;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, twitterMsg);

        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
        for (ResolveInfo ri : resInfo) {
            // The first handler whose activity class name contains "twitter" is started explicitly
            // as a new task; errorSocial runs if none is found.
            if (ri.activityInfo.name.contains("twitter")) {
                ComponentName comp = new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
                shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                shareIntent.setComponent(comp);
                ViewActivity.this.startActivity(shareIntent);
                return;
            }

        }
        errorSocial("Twitter");
    }

    /**
     * Shows a dialog with the network name placed into the socialError message.
     */
    public void errorSocial(String rede) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getResources().getString(R.string.socialError), rede))
                .setTitle(R.string.socialError_title);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public int getLayers() {
        return layers;
    }

    public void setLayers(int layers) {
        this.layers = layers;
    }

    @Override
    protected void onPause() {

        // Pauses any page sound before the activity loses focus; resuming it is left to
        // pauseMusic.
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.pause();

        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // The player is released here, so it cannot be used after this call. The timer is
        // cancelled so UpdatePageTask stops, speech is stopped, and the ad helper and adapter are
        // told to clean up.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        mediaPlayer.release();

        if (timer != null) {
            timer.cancel();
        }

        if (speechUtil != null) {
            speechUtil.stopService();
        }

        super.onDestroy();

        adServerUtil.callOnDestroy();
        mAdapter.callOnDestroy();

    }

    /**
     * The argument is a zero-based page position, and analytics report it one-based. In landscape
     * it maps to spread (page+1)/2: pages 5 and 6 both give spread 3, and page 0 gives the cover.
     */
    public void setNavigationPage(Integer page) {
        Log.i("Click : ", " go to page" + page);

        try {
            //FIREBASE
            if (FirebaseAnalyticsUtil.useFirebaseAnalytics(this)) {
                FirebaseAnalyticsUtil.addEntry(this, "Cliques " + getString(R.string.ga_costumer), "" + (page + 1), "Selecionou Pagina");
            } else {
                App.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Cliques " + getString(R.string.ga_costumer)).setAction("Selecionou Pagina").setLabel("" + (page + 1)).build());
            }
        } catch (Exception e) {
        }

        if (page <= 0) {
            KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.VISITOUCAPA, App).addIssue(actualIssue).addIndex(App.actualIndex).addPage(page).registerEvent();
        } else {
            KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.VISITOUCONTEUDO, App).addIssue(actualIssue).addIndex(App.actualIndex).addPage(page).registerEvent();
        }

        if (landscape) {
            mViewPager.setCurrentItem((page + 1) / 2, true);
        } else {
            mViewPager.setCurrentItem(page, true);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent ev) {

        // Callback do SmartAdserver
        adServerUtil.handleKeyUpEvent(keyCode, ev);

        return super.onKeyUp(keyCode, ev);
    }

    /**
     * A visible left button means the spread has two pages. Any other visibility (INVISIBLE or
     * GONE) marks the spread as a single page.
     */
    public void changeFavOddVisibility(int visibility) {

        if (btFavOdd != null) btFavOdd.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            singlePage = false;
        } else {
            singlePage = true;
        }
    }
}
