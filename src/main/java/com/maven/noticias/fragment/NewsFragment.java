/*
 * Shows a paged grid of news articles fetched from the app's web service, stores every received
 * article in the local repository, and falls back to that cache when the device is offline or a
 * page request fails. The section requests from onRefresh, setTag, setHome, setMinhaRegiao and the
 * scroll listener all enqueue this fragment as their callback, so onResponse builds or extends the
 * adapter and advances pagesLoaded, while the loading flag keeps the scroll listener from asking
 * for a page twice. A shared single-thread scheduler polls for articles newer than the latest
 * stored timestamp; it starts when results are shown and stops in onPause or when favorites are
 * chosen. Taps go through canOpenNews, which applies the lock mode read from the stored labels and
 * the session's login and subscriber state before loadNews opens the article in WebViewActivity.
 */
package com.maven.noticias.fragment;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.com.csergipe.R;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.maven.UtilFragment;
import com.maven.mavenflip.view.dialog.LoginDialogSplash;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.User;
import com.maven.mavenflip.util.SessionManager;
import com.maven.noticias.NewsActivity;
import com.maven.noticias.WebViewActivity;
import com.maven.noticias.adapter.NewsAdapter;
import com.maven.noticias.model.Content;
import com.maven.noticias.model.DrawerItem;
import com.maven.noticias.model.Labels;
import com.maven.noticias.model.News;
import com.maven.noticias.util.AnalyticsApplication;
import com.maven.noticias.util.ItemClickSupport;
import com.maven.noticias.util.ProgressLoader;
import com.maven.noticias.util.ScalableTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Implements the page callback and the swipe listener itself, so section responses and refresh
 * gestures both land on this instance.
 */
public class NewsFragment extends UtilFragment implements Callback<Content>, SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recycler;
    /**
     * One layout manager is reused for every adapter swap; its column count is fixed to
     * countItemGrid when onCreateView creates it, and each data path installs its own span lookup.
     */
    private GridLayoutManager glm;

    /**
     * Count of pages shown in the current list; reset to 0 before a fresh section load so requests
     * ask for page pagesLoaded+1, and compared with maxpages to stop paging.
     */
    int pagesLoaded;
    /**
     * Total pages reported by the latest page or search response.
     */
    int maxpages;

    /**
     * Lock mode from the stored label named tipobloqueio; canOpenNews acts on "n", "t" and "e" and
     * does nothing for any other value.
     */
    public String TIPO_BLOQUEIO;

    /**
     * True while a scroll-triggered page request is pending; set before enqueueing and cleared on
     * every response and failure path, and onResponse uses it to count the appended page.
     */
    private boolean loading = false;

    public SessionManager session;

    /**
     * Scratch values refreshed by the scroll listener on each downward scroll.
     */
    int pastVisiblesItems, visibleItemCount, totalItemCount;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Static column count chosen in onCreate from screen size and orientation, readable by other
     * classes through getCountItemGrid.
     */
    private static int countItemGrid;
    private NewsAdapter adapter;
    private RecyclerView.OnScrollListener scrollListener;
    private ProgressLoader pLoader;
    /**
     * Retry counter for autenticateToken failures; reset to 0 in onCreate.
     */
    public int count;
    private ImageView noImg;
    private SearchView searchView;
    private ScalableTextView noText;
    private RelativeLayout noResults;
    /**
     * Static polling task built in onCreate; it captures the fragment instance that built it, and
     * both scheduling sites run this one task.
     */
    private static Runnable runnable;
    /**
     * Analytics tracker obtained in onCreate and used for the screen view, article opens and
     * refresh events.
     */
    public static Tracker tracker;
    /**
     * Set to false in onCreate and read in onCreateView, where true would show cached news before
     * the first request.
     */
    private boolean serviceError;
    private Repository datasource;
    /**
     * Static scheduler; null means polling is stopped. onPause and the favorites branch of setTag
     * shut it down and null it, and isRunning keeps onResume and showViewResults from scheduling
     * the task twice.
     */
    private static ScheduledExecutorService scheduler;
    /**
     * Last non-empty poll result, held until addRecentNews merges it into the list.
     */
    private Content recentNewsContent;
    /**
     * Newest stored article timestamp; sent with each poll and recomputed after polled articles
     * are stored. Zero means the repository held no articles.
     */
    private Long lastBdTimeStamp;
    /**
     * True once the polling task is scheduled on the current scheduler.
     */
    private boolean isRunning;


    public static int getCountItemGrid() {
        return countItemGrid;
    }

    public void setPagesLoaded(int pagesLoaded) {
        this.pagesLoaded = pagesLoaded;
    }

    public NewsAdapter getAdapter() {
        return adapter;
    }

    /**
     * All state is built in onCreate; the argument bundle is empty.
     */
    public static NewsFragment newInstance() {
        Bundle args = new Bundle();

        NewsFragment fragment = new NewsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Repository handle from the application; every later cache read and write goes through
        // it.
        datasource = ((MavenFlipApp) getActivity().getApplicationContext()).getDatasourceWrite();
        count = 0;
        // Seeds the poll baseline before any network call, so the first poll asks only for
        // articles newer than what is cached.
        lastBdTimeStamp = getLastTimestamp();
        //Registro da tela no Google Analytics
        //----------------------------------------------------------------------------
        AnalyticsApplication app = new AnalyticsApplication();
        // Reports the screen view once per creation, then blanks the screen name for later hits.
        tracker = app.getDefaultTracker();
        tracker.setScreenName("newsFragment");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        tracker.setScreenName("");
        //----------------------------------------------------------------------------
        session = new SessionManager(getContext());
        User usuario = session.getUserDetails();
        if (usuario.getToken() != null) {
            // Revalidates a stored token only when online, the token is non-empty and it does not
            // contain "social"; tokens with that marker are never sent.
            if (isOnline() && !usuario.getToken().equalsIgnoreCase("") && !usuario.getToken().contains("social")) {
                autenticateToken(usuario.getToken());
            }
        }
        serviceError = false;
        List<Labels> labels = datasource.getAllLabels();

        // Every label is scanned; if several are named tipobloqueio, the last one read wins.
        for (Labels label : labels) {
            if (label.getName().equalsIgnoreCase("tipobloqueio")) {
                Log.d("CLICKNEWS", "tipobloqueio setando tipo: " + label.toString());
                TIPO_BLOQUEIO = label.getValue();
            }
        }

        // Retained across configuration changes, so the fields set here, including the column
        // count, survive activity recreation and onCreate does not run again for it.
        setRetainInstance(true);

        // Large screens get 4 columns in landscape and 3 otherwise; other screens get 3 in
        // landscape and 2 otherwise.
        int orientation = this.getResources().getConfiguration().orientation;
        if (this.getResources().getBoolean(R.bool.isLarge)) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                countItemGrid = 4;
            } else {
                countItemGrid = 3;
            }
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                countItemGrid = 3;
            } else {
                countItemGrid = 2;
            }
        }
        // Created here but not started: showViewResults(true) schedules the task when results
        // first show, and onResume schedules only when the scheduler is null, that is after
        // onPause.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        runnable = new Runnable() {
            public void run() {
                // Each poll asks for articles newer than lastBdTimeStamp in the section currently
                // selected in NewsActivity.
                MavenFlipApp.getService(0, getContext()).newArticles(
                        MavenFlipApp.API_KEY, lastBdTimeStamp, ((NewsActivity) getContext()).getSelectedId(), getResources().getBoolean(R.bool.debug)).enqueue(new Callback<Content>() {
                    @Override
                    public void onResponse(Response<Content> response, Retrofit retrofit) {

                        try {
                            // Empty results are ignored, and so is every poll while the selected
                            // id is zero or negative.
                            if (response.body() != null && response.body().getTotalElements() > 0 && ((NewsActivity) getContext()).getSelectedId() > 0) {
                                recentNewsContent = response.body();
                                for (News news : recentNewsContent.getNews()) {
                                    // Each polled article is stored so later timestamps and
                                    // offline views include it.
                                    datasource.createNewNews(news);
                                }
                                // Compares against the baseline from before this batch was stored;
                                // a zero baseline means an empty cache, so the first fill
                                // announces nothing.
                                Long timeNow = lastBdTimeStamp;
                                if (timeNow != 0) {
                                    if (recentNewsContent != null) {
                                        int count = 0;
                                        // Counts only categorized articles newer than the
                                        // baseline. Example: baseline 1000 with articles at 1200,
                                        // 900 and 1500, where the 1500 one has no category, gives
                                        // count 1.
                                        for (int i = 0; i < recentNewsContent.getNews().size(); i++) {
                                            Long timeRecent = recentNewsContent.getNews().get(i).getTimestamp();
                                            if (timeRecent > timeNow && recentNewsContent.getNews().get(i).getCategory() != null) {
                                                count++;

                                            }
                                        }
                                        if (count > 0) {
                                            // The notice goes through the activity; an exception
                                            // there is printed and the baseline is still advanced
                                            // below.
                                            try {
                                                ((NewsActivity) getActivity()).showNewsNotification(count);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                // Moves the baseline to the newest stored timestamp so the next
                                // poll starts after this batch.
                                lastBdTimeStamp = getLastTimestamp();

                            }
                        } catch (Exception e) {
                            // An exception thrown before the baseline update leaves
                            // lastBdTimeStamp unchanged, so the next poll asks for the same range
                            // again.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        t.printStackTrace();
                    }
                });
            }


        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        int layout;
        // Skins "master" and "newspaper" use the newspaper layout; every other skin uses the
        // default news layout.
        switch (getSkin())
        {
            case "master":
            case "newspaper":
                layout = R.layout.fragment_newspaper;
                break;
            default:
                layout = R.layout.fragment_news;
                break;
        }
        // Inflated without a parent, so the root's layout params from XML are not applied.
        View view = inflater.inflate(layout, null);

        ((NewsActivity) getActivity()).setToolbar(R.drawable.ic_drawer,false,false);

        recycler = (RecyclerView) view.findViewById(R.id.recycler_news);

        MavenFlipApp app = (MavenFlipApp) getActivity().getApplicationContext();
        app.hasRadio();

        noImg = (ImageView) view.findViewById(R.id.imageview);

        noText = (ScalableTextView) view.findViewById(R.id.textview);

        MavenFlipApp.addTV(noText);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_news);
        swipeRefreshLayout.setOnRefreshListener(this);
        noResults = (RelativeLayout) view.findViewById(R.id.rl_no_results);

        pLoader = new ProgressLoader(getActivity());

        setHasOptionsMenu(true);
        // Vertical grid with countItemGrid columns; span lookups set later decide how many columns
        // each item takes.
        glm = new GridLayoutManager(getContext(), countItemGrid, GridLayoutManager.VERTICAL, false);

        recycler.setLayoutManager(glm);

        // Shows cached news at once when offline; onRefresh below still runs and sends its
        // request.
        if (!isOnline() || serviceError) {
            inflateOffline();
        }

        scrollListener = new RecyclerView.OnScrollListener() {
            @Override

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    visibleItemCount = glm.getChildCount();
                    totalItemCount = glm.getItemCount();
                    pastVisiblesItems = glm.findFirstVisibleItemPosition();

                    // Loads the next page when the last item is visible, no request is pending and
                    // pages remain. Example: 4 children visible from position 16 in a 20-item list
                    // gives 16 + 4 >= 20, so page pagesLoaded+1 is requested.
                    if (!loading && pagesLoaded < maxpages && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        // Set before enqueueing so further scroll events can't request the same
                        // page again; onResponse then counts the page.
                        loading = true;
                        NewsActivity activity = ((NewsActivity) getActivity());
                        // The next page of the section chosen last, on the tag bar or in the
                        // drawer, as onRefresh loads its first page.
                        MavenFlipApp.getService(0, getContext()).taggedArticles(
                                MavenFlipApp.API_KEY,
                                pagesLoaded+1,
                                activity.getSelectedId(),
                                getResources().getBoolean(R.bool.debug))
                                .enqueue(NewsFragment.this);
                        // The screen stays blocked until onResponse or onFailure unblocks it.
                        pLoader.blockScreen();
                    }

                }
                super.onScrolled(recyclerView, dx, dy);
            }
        };

        // The tapped item is looked up in whatever adapter the recycler holds at that moment, so
        // taps follow adapter swaps.
        ItemClickSupport.addTo(recycler) .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                News noticia = ((NewsAdapter)recycler.getAdapter()).getArrNews().get(position);
                Log.d("CLICKNEWS", "TIPOBLOQUEIO: " + TIPO_BLOQUEIO);
                Log.d("CLICKNEWS", "NOTICIA: " + noticia.toString());
                canOpenNews(noticia);
            }
        });

        // Starts the first page load for the current section as the view is created.
        onRefresh();
        return view;
    }


    /**
     * Only R.string.must_login gets a Login button that opens LoginDialogSplash next to a Cancel
     * button; any other message gets a single OK that dismisses the dialog.
     */
    public void buildDialog(@StringRes  int msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.atencao);
        builder.setMessage(msg);
        DialogInterface.OnClickListener answer;
        if (msg == R.string.must_login)
        {
            answer = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                    LoginDialogSplash loginDialog = LoginDialogSplash.newInstance(true);
                    // The login dialog is added through the platform fragment manager, tagged with
                    // its layout id as text.
                    ft.add(loginDialog, String.valueOf(R.layout.fragment_login_splash));
                    ft.commit();

                }
            };
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.login, answer);
        }
        else
        {
            answer = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            };

            builder.setPositiveButton(R.string.ok, answer);
        }



        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Rebuilds the list from the repository without network. Ids 0, 1 and -2 show every stored
     * article with a span lookup and start polling through showViewResults; any other id shows the
     * stored articles tagged with that drawer item's name, keeping the span lookup already on glm.
     * Taps then go through loadOfflineNews.
     */
    public void inflateOffline() {
        NewsActivity activity = (NewsActivity)getActivity();

        activity.refreshTagItems();

        // Resets paging so a later scroll or refresh starts again from page 1.
        pagesLoaded = 0;

        int selectedId = activity.getAdapter().getItemSelectedId();

        if (selectedId != 1 && selectedId!= 0 && selectedId!= -2) {
            // The drawer item's name is the tag used to filter stored news.
            DrawerItem selectedDrawer = datasource.getDrawerItem(selectedId);
            adapter = new NewsAdapter(datasource.getAllNewsTag(selectedDrawer.getName()), this.getContext(), countItemGrid);
            recycler.setAdapter(adapter);
            recycler.setLayoutManager(glm);
            adapter.notifyDataSetChanged();
            // Replaces the tap handler with the offline one, which marks the item read before
            // opening it.
            ItemClickSupport c = ItemClickSupport.addTo(recycler);
            c.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {

                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                    News noticia = ((NewsAdapter)recycler.getAdapter()).getArrNews().get(position);
                    loadOfflineNews(noticia);
                }
            });
        } else {
            try {
                if (!datasource.getAllNews().isEmpty()) {
                    showViewResults(true);
                    adapter = new NewsAdapter(datasource.getAllNews(), getContext(), countItemGrid);
                    // Search results fill a whole row. On large screens, or other screens not in
                    // portrait, importance 5 or more takes 2 columns and the rest 1; small
                    // portrait screens give every item 2 columns, one per row. Example: a tablet
                    // in landscape has 4 columns, so two important items fill a row.
                    glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (hasSearchResults()) {
                                return countItemGrid;
                            } else {
                                if (getResources().getBoolean(R.bool.isLarge) || (!getResources().getBoolean(R.bool.isLarge) && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)) {
                                    if (adapter.getArrNews().get(position).getImportance() >= 5) {
                                        return 2;
                                    }
                                    return 1;
                                } else {
                                    return 2;
                                }
                            }
                        }
                    });
                    recycler.setAdapter(adapter);
                    recycler.setLayoutManager(glm);
                    adapter.notifyDataSetChanged();
                    ItemClickSupport c = ItemClickSupport.addTo(recycler);
                    c.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {

                        @Override
                        public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                            News noticia = ((NewsAdapter)recycler.getAdapter()).getArrNews().get(position);

                            loadOfflineNews(noticia);
                        }
                    });
                } else {
                    // Nothing cached: clears the loading flag and shows the no-results panel
                    // instead of the grid.
                    loading = false;
                    showViewResults(false);
                }

            } catch (Exception e) {
                // The exception is printed and only the loading flag is reset; the current list
                // stays as it was.
                e.printStackTrace();
                loading = false;
            }
        }
    }

    /**
     * Validates the token with the service as a form-encoded request. A success status stores the
     * returned user; any other status shows a non-cancelable session-expired dialog whose OK logs
     * the user out. An empty body does nothing.
     */
    public void autenticateToken(final String token) {
        MavenFlipApp.getService(0, getContext()).authToken(MavenFlipApp.API_KEY, "application/x-www-form-urlencoded", token).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Response<User> response, Retrofit retrofit) {
                if (response.body() != null) {

                    if (response.body().getStatus().equalsIgnoreCase("success")) {
                        User user = response.body();
                        datasource.createUser(user);

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        String textStatus = "Sua sessão expirou.";
                        builder.setMessage(textStatus).setTitle("AVISO");
                        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                session.logoutUser((AppCompatActivity) getContext());
                            }
                        });
                        builder.setCancelable(false);
                        AlertDialog dialog = builder.create();

                        dialog.show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Retries with the token currently in the session while count is at most 2; count
                // starts at 0, so three retries follow the first failure, four attempts in all.
                if (count <= 2) {
                    autenticateToken(session.getUserDetails().getToken());
                }
                count++;
            }
        });

    }

    /**
     * When the noticiasLidas flag is on, marks the article read in memory and in the repository
     * and decides whether to hide it, then opens it through canOpenNews. The item is removed only
     * after canOpenNews runs, whether or not the open was allowed.
     */
    public void loadOfflineNews(News noticia) {
        boolean hideRead = false;
        if (getResources().getBoolean(R.bool.noticiasLidas)) {
            noticia.setRead(true);
            datasource.setNewsAsRead(noticia);
            // Hiding applies only when the config ocultar_lidas is exactly "1".
            if ((datasource.isNewsRead(noticia.getId()) || noticia.isRead()) && datasource.getConfig("ocultar_lidas").equals("1")) {
                hideRead = true;
            }
            adapter.notifyDataSetChanged();
        }
        canOpenNews(noticia);
        if (hideRead) {
            adapter.removeNews(noticia);
        }

    }

    /**
     * Every tap passes here. Each allowed open sends an Article/open event labeled with the id and
     * the item's text before loadNews. Mode "n" always opens; "t" opens only for a logged-in
     * session and otherwise asks to log in; "e" opens items without the paywall for anyone and
     * paywalled ones only for a logged-in user of type ASSINANTE, otherwise asking to subscribe.
     */
    public void canOpenNews(News noticia) {
        if (TIPO_BLOQUEIO.equalsIgnoreCase("n")) {
            Log.d("CLICKNEWS", "caiu em N");
            tracker.send(
                    new HitBuilders.EventBuilder()
                            .setCategory("Article")
                            .setAction("open")
                            .setLabel("ID: " + noticia.getId() + " - TITLE: " + noticia.toString())
                            .build());
            loadNews(noticia);
        } else if (TIPO_BLOQUEIO.equalsIgnoreCase("t")) {
            Log.d("CLICKNEWS", "caiu em T");
            if (!((NewsActivity) getActivity()).session.isLoggedIn()) {
                buildDialog(R.string.must_login);
            } else {
                tracker.send(
                        new HitBuilders.EventBuilder()
                                .setCategory("Article")
                                .setAction("open")
                                .setLabel("ID: " + noticia.getId() + " - TITLE: " + noticia.toString())
                                .build());
                loadNews(noticia);
            }
        } else if (TIPO_BLOQUEIO.equalsIgnoreCase("e")) {
            if (!noticia.isBloqueioPaywall()) {
                tracker.send(
                        new HitBuilders.EventBuilder()
                                .setCategory("Article")
                                .setAction("open")
                                .setLabel("ID: " + noticia.getId() + " - TITLE: " + noticia.toString())
                                .build());

                loadNews(noticia);
            } else {

                if (((NewsActivity) getActivity()).session.isLoggedIn()) {

                    if (((NewsActivity) getActivity()).session.getUserDetails().getType()
                            .equalsIgnoreCase("ASSINANTE")) {
                        tracker.send(
                                new HitBuilders.EventBuilder()
                                        .setCategory("Article")
                                        .setAction("open")
                                        .setLabel("ID: " + noticia.getId() + " - TITLE: " + noticia.toString())
                                        .build());

                        loadNews(noticia);
                    } else {
                        buildDialog(R.string.must_subscribe);
                    }
                } else {
                    buildDialog(R.string.must_subscribe);
                }
            }
        }
    }

    /**
     * Returns the largest timestamp among stored articles, or 0 when the repository is empty; the
     * poll reads that zero as an empty cache.
     */
    public Long getLastTimestamp() {

        Long maxID = Long.valueOf(0);
        if (datasource.getAllNews().size() > 0) {

            for (News news : datasource.getAllNews()) {
                if (news.getTimestamp() > maxID) {
                    maxID = news.getTimestamp();

                }
            }
        }
        return maxID;
    }

    @Override
    public void onResume() {
        // Redraws every row when the fragment comes back to the foreground.
        if (recycler != null && recycler.getAdapter() != null)
            recycler.getAdapter().notifyDataSetChanged();
        /*Reinicia a verificação periódica de novas notícias*/
        if (scheduler == null && ((NewsActivity) getActivity()).getSelectedId() > 0) {
            // The scheduler is null only after onPause or favorites, so the first resume after
            // onCreate leaves scheduling to showViewResults. Here the task runs at once and then
            // every 30 seconds, while showViewResults uses a 3 second delay and 15 seconds.
            scheduler = Executors.newSingleThreadScheduledExecutor();
            if(!isRunning)
            {
                scheduler.scheduleAtFixedRate(runnable, 0, 30, TimeUnit.SECONDS);
                isRunning = true;
            }
        }

        super.onResume();
    }

    @Override
    public void onPause() {

       // Stops polling whenever the fragment pauses; shutdown drops later periodic runs, and
       // nulling the scheduler and clearing isRunning lets onResume or showViewResults start a
       // fresh one.
       if(scheduler != null){
            scheduler.shutdown();
        }
        scheduler= null;
        isRunning = false;
        super.onPause();

    }

    /**
     * Fetches one article by id and opens it through loadNews(News) without passing canOpenNews;
     * an empty body does nothing, and a failure rebuilds the list from the cache.
     */
    public void loadNews(int id) {
        MavenFlipApp.getService(0, getActivity()).article(MavenFlipApp.API_KEY, (id)).enqueue(new Callback<News>() {
            @Override
            public void onResponse(Response<News> response, Retrofit retrofit) {
                if (response.body() != null) {

                    News news = response.body();
                    loadNews(news);

                }

            }

            @Override
            public void onFailure(Throwable t) {
                inflateOffline();

            }
        });


    }


    /**
     * Reports whether any listed article has the same title as item; titles, not ids, decide, and
     * the whole list is scanned even after a match.
     */
    public boolean Contains(ArrayList<News> news, News item) {

        Boolean found = false;

        for (News i : news) {
            String id1 = i.getTitle();
            String id2 = item.getTitle();
            if (id1.equals(id2)) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Merges the held poll result into the list, skipping articles whose title is already listed,
     * and passes true to addAll where paging passes false. The list is redrawn and scrolled to the
     * top only if this adapter is still the one displayed.
     */
    public void addRecentNews() {
        try {
            ArrayList<News> toBeAdded = new ArrayList<News>();
            for (News news : recentNewsContent.getNews()) {
                if (!this.Contains(adapter.getArrNews(), news)) {
                    toBeAdded.add(news);
                }

            }
            adapter.addAll(toBeAdded, true);

            if (adapter == recycler.getAdapter()) {
                adapter.notifyDataSetChanged();
                recycler.scrollToPosition(0);
                // After the jump to position 0, scrolls up a further 1000 pixels so the first row
                // shows from its top.
                recycler.scrollBy(0, -1000);
            }

        } catch (Exception e) {
            // With no held result or no adapter, the exception is printed and the list is left
            // unchanged.
            e.printStackTrace();
        }
        // Cleared in every case so a poll result is merged at most once.
        recentNewsContent = null;
    }

    /**
     * Opens an article in WebViewActivity. Types "B" and "V" without a URL are dropped before
     * anything is stored. Otherwise the article is stored and marked read, the list is redrawn,
     * and the activity gets the article plus the session token under "acess-token", or an empty
     * string when there is none.
     */
    public void loadNews(News noticia) {

        if (((noticia.getType() != null)&&(noticia.getType().equalsIgnoreCase("B")||noticia.getType().equalsIgnoreCase("V")))&&(noticia.getUrl()==null||noticia.getUrl().equalsIgnoreCase("")))
        {
            return;
        }
        else
        {
            datasource.createNews(noticia);
        }

        boolean hideRead = false;


        noticia.setRead(true);
        datasource.setNewsAsRead(noticia);

        // Since the article was just marked read, the config ocultar_lidas alone decides here, as
        // in loadOfflineNews.
        if ((datasource.isNewsRead(noticia.getId()) || noticia.isRead()) && datasource.getConfig("ocultar_lidas").equals("1")) {
            hideRead = true;
        }

        adapter.notifyDataSetChanged();

        StringBuilder url = new StringBuilder();


        url.append(noticia.getUrl());
        if (hasSearchResults()) {
            String joinSymbol = "";
            if (url.toString().contains("?")) {
                joinSymbol = "&";
            } else {
                joinSymbol = "?";
            }
            try {
                String query = NewsActivity.getQuery();
                query = URLEncoder.encode(query, "utf-8");
                url.append(joinSymbol + "keywords=" + query);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }


        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("news", noticia);
        if (session.getUserDetails().getToken() != null) {
            intent.putExtra("acess-token", session.getUserDetails().getToken());
        } else {
            intent.putExtra("acess-token", "");
        }

        startActivity(intent);
        // The item leaves the list only after the article screen has been started.
        if (hideRead) {
            adapter.removeNews(noticia);
        }

    }


    /**
     * Swaps between the grid and the no-results panel. Showing results also starts polling 3
     * seconds later and every 15 seconds, unless isRunning says it is already scheduled; hiding
     * leaves polling as it is.
     */
    private void showViewResults(boolean isVisible) {

        if (isVisible) {
            recycler.setVisibility(View.VISIBLE);
            noResults.setVisibility(View.GONE);
            if(!isRunning)
            {
                if (scheduler == null) {
                    scheduler = Executors.newSingleThreadScheduledExecutor();
                }
                scheduler.scheduleAtFixedRate(runnable, 3, 15, TimeUnit.SECONDS);
                isRunning = true;
            }



        } else {
            recycler.setVisibility(View.GONE);
            noResults.setVisibility(View.VISIBLE);


        }
    }

    @Override
    public void onResponse(Response<Content> response, Retrofit retrofit) {

        try {
            Content json = response.body();
            // A null body throws here, before the null checks below, and the catch only resets
            // loading.
            int qtd = json.getNews().size();

            // maxpages follows the latest response, so paging stops at the server's page count.
            maxpages = (int) json.getTotalPages();

            // A response that is both the first and the last page holds everything, so the scroll
            // listener is detached; otherwise it is attached for paging.
            if (json != null && json.getFirst() && json.getLast())
            {
                recycler.setOnScrollListener(null);
            }
            else
            {
                recycler.setOnScrollListener(scrollListener);
            }

            // Stores and shows the page only while pagesLoaded is below maxpages; otherwise, or
            // when the page is empty, an empty adapter replaces the list and the no-results panel
            // shows.
            if (json != null && qtd > 0 && pagesLoaded < maxpages) {
                for (News news : json.getNews())
                    datasource.createNews(news);
                ArrayList<News> arrNews;
                showViewResults(true);

                // A first page replaces the adapter and counts as page 1; later pages are appended
                // to the current adapter.
                if (json.getFirst()) {
                    arrNews = json.getNews();
                    adapter = new NewsAdapter(arrNews, getContext(), countItemGrid);
                    glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (hasSearchResults()) {
                                return countItemGrid;
                            } else {
                                if (getResources().getBoolean(R.bool.isLarge) || (!getResources().getBoolean(R.bool.isLarge) && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)) {
                                    if (adapter.getArrNews().get(position).getImportance() >= 5) {
                                        return 2;
                                    }
                                    return 1;
                                } else {
                                    return 2;
                                }
                            }
                        }
                    });


                    pagesLoaded++;

                    recycler.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                } else {
                    adapter.addAll(json.getNews(),false);
                    adapter.notifyDataSetChanged();

                }
                // A scroll-triggered page adds to the count. Trace: refresh sets pagesLoaded to 0
                // and page 1 makes it 1; a scroll then asks for page 2 with loading true, its
                // response makes it 2, and with maxpages 2 paging ends.
                if (loading) {
                    pagesLoaded++;
                }
                loading = false;
            } else {
                adapter = new NewsAdapter(new ArrayList<News>(), getActivity(), countItemGrid);
                recycler.setAdapter(adapter);
                loading = false;
                showViewResults(false);

            }
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
        }
        // Always unblocks, matching the blockScreen calls of the request paths.
        pLoader.unblockScreen();
    }

    @Override
    public void onFailure(Throwable t) {
        loading = false;
        Log.d("TAG", "error -> " + t.toString());

        try {
            inflateOffline();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pLoader.unblockScreen();
    }

    /**
     * Works like onResponse for a search response handed in by the caller, with these differences:
     * the first page uses the two-argument NewsAdapter constructor, results are not stored in the
     * repository, the scroll listener is left as it is, and pages show even when pagesLoaded has
     * reached maxpages.
     */
    public void showSearchResults(Response<Content> response) {
        Content json = response.body();

        try {
            // A null body throws here and ends in the catch, which only resets loading.
            int qtd = json.getNews().size();

            maxpages = (int) json.getTotalPages();

            if (json != null && qtd > 0) {
                ArrayList<News> arrNews;
                showViewResults(true);

                if (json.getFirst()) {
                    arrNews = json.getNews();
                    adapter = new NewsAdapter(getActivity(), arrNews);
                    glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (hasSearchResults()) {
                                return countItemGrid;
                            } else {
                                if (getResources().getBoolean(R.bool.isLarge) || (!getResources().getBoolean(R.bool.isLarge) && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)) {
                                    if (adapter.getArrNews().get(position).getImportance() >= 5) {
                                        return 2;
                                    }
                                    return 1;
                                } else {
                                    return 2;
                                }
                            }
                        }
                    });
                    pagesLoaded++;

                    recycler.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                } else {
                    adapter.addAll(json.getNews(),false);
                    adapter.notifyDataSetChanged();

                }
                if (loading) {
                    pagesLoaded++;
                }
                loading = false;
            } else {
                adapter = new NewsAdapter(new ArrayList<News>(), getActivity(), countItemGrid);
                recycler.setAdapter(adapter);
                loading = false;
                showViewResults(false);

            }
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
        }
        pLoader.unblockScreen();
    }

    /**
     * False whenever no adapter exists, such as after cleanAdapter.
     */
    public boolean hasSearchResults() {
        if (adapter != null) {
            return adapter.hasSearchResults();
        }
        return false;
    }

    public void removeSearchResults() {
        adapter.removeSearchResults();
    }

    /**
     * Drops the adapter reference so hasSearchResults reports false until a new adapter is built;
     * the recycler keeps displaying its current one.
     */
    public void cleanAdapter() {
        adapter = null;
    }

    /**
     * True when an active network exists and is connected or connecting; connecting counts as
     * online, so a request may still fail and land in onFailure.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    @Override
    public void onRefresh() {
        // Offline, the cache is shown first, but the request below is still sent, and its failure
        // shows the cache again.
        if (!isOnline()) {
            inflateOffline();
        }
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Atualizar noticias")
                .build());
        // The swipe spinner stops at once; the progress loader covers the wait on the paths that
        // block the screen.
        swipeRefreshLayout.setRefreshing(false);


        recycler.setLayoutManager(glm);

        NewsActivity activity = (NewsActivity)getActivity();

        activity.refreshTagItems();

        // Reset so the request below asks for page 1 and onResponse counts from zero.
        pagesLoaded = 0;
        try {
            int selectedId;
            // Favorites come from the repository through setTag(-2), with no request.
            if (activity.isFavSelected()) {
                setTag(-2);
                return;
            } else if (isNewspaper()) {
                // Newspaper builds take the id from NewsActivity's tag adapter.
                selectedId = activity.getTagAdapterNews().getItemSelectedId();
            }
            else {
                // The section chosen last, on the tag bar or in the drawer.
                selectedId = activity.getSelectedId();
            }
            MavenFlipApp.getService(0, getContext()).taggedArticles(
                    MavenFlipApp.API_KEY,
                    pagesLoaded+1,
                    selectedId,
                    getResources().getBoolean(R.bool.debug))
                    .enqueue(this);
        }
        catch (Exception e){

            // Fallback when reading the selection throws: a selected drawer item other than home
            // or the digital edition is requested by its id; otherwise favorites, then any
            // selected id above 1, and finally id 0.
            DrawerItem selectedItem = activity.getSelectedItem();
            String homeTitle = getString(R.string.home);
            String paperTitle = getString(R.string.edicao_digital);
            if (activity.isInitialized() && selectedItem != null && !selectedItem.getName().equals(homeTitle) && !selectedItem.getName().equals(paperTitle)) {
                MavenFlipApp.getService(0, getContext()).taggedArticles(
                        MavenFlipApp.API_KEY,
                        pagesLoaded+1,
                        selectedItem.getId(),
                        getResources().getBoolean(R.bool.debug))
                        .enqueue(this);
            } else if (activity.isInitialized() && ((NewsActivity) getContext()).isFavSelected()) {
                setTag(-2);
            } else if (((NewsActivity) getContext()).getSelectedId() > 1) {
                MavenFlipApp.getService(0, getContext()).taggedArticles(
                        MavenFlipApp.API_KEY,
                        pagesLoaded+1,
                        ((NewsActivity) getContext()).getSelectedId(),
                        getResources().getBoolean(R.bool.debug))
                        .enqueue(this);
            } else {
                MavenFlipApp.getService(0, getContext()).taggedArticles(
                        MavenFlipApp.API_KEY,
                        pagesLoaded+1,
                        0,
                        getResources().getBoolean(R.bool.debug))
                        .enqueue(this);
            }
            // Only this fallback path blocks the screen and reattaches the scroll listener, and it
            // skips both for favorites.
            if(!((NewsActivity) getContext()).isFavSelected())
            {
                pLoader.blockScreen();
                recycler.setOnScrollListener(scrollListener);
            }

        }
    }

    /**
     * Id -2 shows favorites from local storage and stops the section's polling (a poll with no
     * section is ignored). Any other id requests the first page for that tag and shows an empty
     * list until it arrives, which starts polling again.
     */
    public void setTag(int selectedId) {
        if (selectedId != -2) {
            recycler.setOnScrollListener(scrollListener);
            // Requests page pagesLoaded+1, which is page 1 only when pagesLoaded is 0, as
            // onRefresh leaves it.
            MavenFlipApp.getService(0, getContext()).taggedArticles(
                    MavenFlipApp.API_KEY,
                    pagesLoaded+1,
                    selectedId,
                    getResources().getBoolean(R.bool.debug))
                    .enqueue(this);
            pLoader.blockScreen();
            // Sets the empty panel's image and text ahead of time, so an empty tag response shows
            // the articles message.
            Glide.with(getActivity()).load(R.drawable.no_results).into(noImg);
            noText.setText(R.string.erro_materias);
            adapter = new NewsAdapter(new ArrayList<News>(), getActivity(), countItemGrid);
            recycler.setAdapter(adapter);
        } else {
            if(scheduler != null){
                scheduler.shutdown();
            }
            scheduler = null;
            isRunning = false;
            Glide.with(getActivity()).load(R.drawable.no_fav).into(noImg);
            noText.setText(R.string.erro_fav);
            ArrayList<News> aux = new ArrayList<News>();
            // Favorites are copied into a new list for the adapter.
            aux.addAll(datasource.getAllFavNews());
            adapter = new NewsAdapter(aux, getActivity(), countItemGrid);
            recycler.setAdapter(adapter);

            // Favorites have no pages, so scrolling never requests more.
            recycler.setOnScrollListener(null);
            if(aux.size() == 0){
                showViewResults(false);
            }else{
                showViewResults(true);
            }
            // Same span rule as the other lists, reading the item from the recycler's current
            // adapter.
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (hasSearchResults()) {
                        return countItemGrid;
                    } else {
                        if (getResources().getBoolean(R.bool.isLarge) || (!getResources().getBoolean(R.bool.isLarge) && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)) {
                            if (((NewsAdapter) recycler.getAdapter()).getArrNews().get(position).getImportance() >= 5) {
                                return 2;
                            }

                            return 1;
                        } else {
                            return 2;
                        }
                    }
                }
            });

        }

    }

    /**
     * Loads page pagesLoaded+1 of the untagged article feed, showing an empty list behind the
     * blocked screen until onResponse fills it.
     */
    public void setHome() {
        recycler.setOnScrollListener(scrollListener);
        MavenFlipApp.getService(0, getContext()).articles(
                MavenFlipApp.API_KEY,
                pagesLoaded+1,
                getResources().getBoolean(R.bool.debug))
                .enqueue(this);

    	adapter = new NewsAdapter(new ArrayList<News>(), getActivity(), countItemGrid);
        recycler.setAdapter(adapter);
        pLoader.blockScreen();
    }
    
    /**
     * Same as setHome, but requests the articles for the app's latitude and longitude strings.
     */
    public void setMinhaRegiao() {

    	recycler.setOnScrollListener(scrollListener);

    	MavenFlipApp.getService(0, getContext()).articlesReg(
                MavenFlipApp.API_KEY,
                pagesLoaded+1,
				getApp().getLatitudeString(),
				getApp().getLongitudeString(),
                getResources().getBoolean(R.bool.debug))
                .enqueue(this);
    	adapter = new NewsAdapter(new ArrayList<News>(), getActivity(), countItemGrid);
        recycler.setAdapter(adapter);
        pLoader.blockScreen();
    }

    public boolean isNewspaper () {
        return ((MavenFlipApp)getContext().getApplicationContext()).isNewspaper();
    }

    /**
     * Skin name from the application; onCreateView picks its layout from it.
     */
    public String getSkin()
    {
        return ((MavenFlipApp)getContext().getApplicationContext()).getSkin();
    }

    /**
     * Builds a fixed sample article with id 99, type "B" and importance 5, so on large or
     * non-portrait screens it takes 2 columns; since it has a URL, loadNews does not drop it.
     */
    public News getBannerTeste()
    {
        News news = new News();
        news.setId(99);
        news.setTitle("Vídeo da capa teste");
        news.setCategory("Canal");
        news.setVideoCapa("http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4");
        news.setHtml("http://www.google.com");
        news.setUrl("http://www.google.com");
        news.setVideoCapaAutoPlay("S");
        news.setPermiteCompartilhar("S");
        news.setPermiteComentarios("N");
        news.setBloqueioPaywall("N");
        news.setCommentsCount(0);
        news.setPublicationDateLabel("");
        news.setTimestamp(0L);
        news.setType("B");
        news.setImportance(5);

        return news;
    }

    /**
     * Same sample with autoplay "n" and another cover video; its URL is copied from the html
     * field, which this method never sets.
     */
    public News getBannerTeste2()
    {
        News news = new News();
        news.setId(99);
        news.setTitle("Vídeo da capa teste");
        news.setCategory("Canal");
        news.setVideoCapa("https://www.youtube.com/watch?v=VPg2WcEV7Oc&list=PL88x469rTKjP5ogw4iGE1U9Vf-YN5SKTs");
        news.setUrl(news.getHtml());
        news.setVideoCapaAutoPlay("n");
        news.setPermiteCompartilhar("S");
        news.setPermiteComentarios("N");
        news.setBloqueioPaywall("N");
        news.setCommentsCount(0);
        news.setPublicationDateLabel("");
        news.setTimestamp(0L);
        news.setType("B");
        news.setImportance(5);

        return news;
    }

}
