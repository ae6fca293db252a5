/*
 * Hosts the news screen. It registers itself with the app, builds the drawer from stored sections
 * and then again from the server's menu, adds or recovers the tag and news fragments, and wires
 * the toolbar search, the new-articles bar, the login button and the radio. Drawer clicks and
 * searches end in calls on the news fragment, which reads the selection (selectedId, selectedItem,
 * favSelected) and the static query back from here. The menu, radio and search requests are
 * asynchronous Retrofit calls whose callbacks update the views, so the drawer can be filled twice:
 * once from the database, then from the response.
 */
package com.maven.noticias;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.csergipe.R;

import com.maven.UtilActivity;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.util.SessionManager;
import com.maven.mavenflip.view.dialog.LoginDialogSplash;
import com.maven.noticias.adapter.TagAdapter;
import com.maven.noticias.adapter.TagAdapterNews;
import com.maven.noticias.fragment.NewsFragment;
import com.maven.noticias.fragment.TagsFragment;
import com.maven.noticias.fragment.TagsFragmentNews;
import com.maven.noticias.model.Content;
import com.maven.noticias.model.DrawerItem;
import com.maven.noticias.model.Radio;
import com.maven.noticias.util.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Main screen of the news app (R.bool.paginaNoticias): the tag bar over the news grid, a drawer
 * with the user bar and the sections (home, the menu's vertical items, favourites), the article
 * search in the toolbar, the bar announcing new articles, and the radio button when the app has
 * radios. The fragments read the selection from here: an id above 0 is a section, 0 the home and
 * -2 the favourites.
 */
public class NewsActivity extends UtilActivity {

    /**
     * This id lies outside the server sections (above 0) and home (0), so the same id field can
     * tell the favourites entry apart.
     */
    private static final int FAVORITES_ID = -2;
    /**
     * This request code is matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 1000;

    /** The active search, "" when none; the news adapter highlights it. */
    private static String query = "";

    public SessionManager session;
    private Repository datasource;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private TagAdapter adapter;
    private RecyclerView drawerList;
    private TextView userName;
    private Button logButton;
    private TextView newsNotification;
    private ImageButton radioButton;
    private ProgressBar radioLoader;
    private NewsFragment newsFragment;
    private TagsFragment tagFragment;
    private TagsFragmentNews tagFragmentNews;
    private DrawerItem selectedItem;
    /**
     * Starts at 0, the home entry, until a section is picked.
     */
    private int selectedId;
    /**
     * Set only by a favourites click in the drawer, and cleared by setSelectedById and
     * openMinhaRegiao.
     */
    private boolean favSelected;
    /**
     * Becomes true at the end of the first fillDrawer, which onCreate runs from stored items, so
     * it is already true when onCreate returns.
     */
    private boolean initialized;
    /**
     * A local mirror of the player's state, used only to pick the play or pause icon.
     */
    private boolean radioPlaying;

    public static String getQuery() {
        return query;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noticias);
        MavenFlipApp app = getApp();
        // Registers this instance with the app, and onDestroy clears the registration only while
        // it still points here.
        app.setNewsActivity(this);
        session = new SessionManager(this);
        datasource = app.getDatasourceWrite();
        // The query is static, so resetting it here drops any search left by an earlier instance.
        query = "";

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (RecyclerView) findViewById(R.id.drawer_list);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        userName = (TextView) findViewById(R.id.user_name);
        logButton = (Button) findViewById(R.id.log_button);
        newsNotification = (TextView) findViewById(R.id.news_notification);
        newsNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newsNotification.setVisibility(View.GONE);
                // The bar hides first, then the fragment adds the recent articles it announced.
                newsFragment.addRecentNews();
            }
        });

        SearchView searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                search(text);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Returning false lets the SearchView handle typing itself, so only a submit
                // starts a search.
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clearing the query before refreshing makes the fragment reload normal news
                // instead of search results. Returning false lets the SearchView close as usual.
                query = "";
                newsFragment.onRefresh();
                return false;
            }
        });

        radioButton = (ImageButton) findViewById(R.id.radio_button);
        radioLoader = (ProgressBar) findViewById(R.id.radio_loader);
        // The radio button becomes visible only from loadRadios, and only when at least one radio
        // arrives.
        if (app.hasRadio()) {
            loadRadios();
        }

        // The drawer starts with the sections stored by the last run, and is refilled when the
        // menu arrives.
        fillDrawer(datasource.getAllDrawerItems());
        loadMenu();
        setUserBar();

        // On a fresh start both fragments are created, and the tag bar is the newspaper variant
        // when the app is a newspaper.
        if (savedInstanceState == null) {
            newsFragment = NewsFragment.newInstance();
            androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (app.isNewspaper()) {
                tagFragmentNews = TagsFragmentNews.newInstance();
                ft.add(R.id.tags_container, tagFragmentNews);
            } else {
                tagFragment = TagsFragment.newInstance();
                ft.add(R.id.tags_container, tagFragment);
            }
            ft.add(R.id.news_container, newsFragment).commit();
        } else {
            // After recreation the fragment manager has already restored the fragments, so only
            // the references are picked up again. The tag container's type decides which field is
            // set, and the other stays null.
            newsFragment = (NewsFragment) getSupportFragmentManager().findFragmentById(R.id.news_container);
            Object tags = getSupportFragmentManager().findFragmentById(R.id.tags_container);
            if (tags instanceof TagsFragmentNews) {
                tagFragmentNews = (TagsFragmentNews) tags;
            } else {
                tagFragment = (TagsFragment) tags;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing only when still registered keeps a newer instance's registration if it was
        // created before this one is destroyed.
        if (getApp().getNewsActivity() == this) {
            getApp().setNewsActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The navigation icon opens the drawer, or goes back when back is set; the title shows only
     * when asked, the search and the tag bar take its place.
     */
    public void setToolbar(int icon, boolean showTitle, final boolean back) {
        toolbar.setNavigationIcon(icon);
        getSupportActionBar().setDisplayShowTitleEnabled(showTitle);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (back) {
                    onBackPressed();
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
    }

    /**
     * Sections from the server, stored for the offline list and the next start.
     */
    private void loadMenu() {
        // The debug flag from resources is passed to the menu request.
        MavenFlipApp.getService(0, this).menuItems(MavenFlipApp.API_KEY, getResources().getBoolean(R.bool.debug))
                .enqueue(new Callback<List<DrawerItem>>() {
                    @Override
                    public void onResponse(Response<List<DrawerItem>> response, Retrofit retrofit) {
                        if (response.body() != null) {
                            // The stored sections are wiped and rewritten only when a body
                            // arrives, so a failed request leaves the previous run's sections in
                            // the drawer.
                            datasource.clearDrawerItems();
                            for (DrawerItem item : response.body()) {
                                datasource.createdrawerItem(item);
                            }
                            fillDrawer(response.body());
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        t.printStackTrace();
                    }
                });
    }

    /**
     * Home first, then the sections meant for the vertical menu, then the favourites. A click
     * opens a section's page URL, the region list, the favourites, or the section's articles.
     */
    private void fillDrawer(List<DrawerItem> items) {
        // The adapter is rebuilt on every call, starting with the home entry of id 0.
        List<DrawerItem> home = new ArrayList<>();
        home.add(new DrawerItem(0, getString(R.string.home)));
        adapter = new TagAdapter(this, home);
        List<DrawerItem> vertical = new ArrayList<>();
        for (DrawerItem item : items) {
            // Only sections flagged "S" for the vertical menu, in any case, enter the drawer, in
            // the order the list gives them.
            if ("S".equalsIgnoreCase(item.getAppVertical())) {
                vertical.add(item);
            }
        }
        DrawerItem favorites = new DrawerItem(FAVORITES_ID, getString(R.string.my_favorites));
        favorites.setType("M");
        favorites.setEnvironment("T");
        vertical.add(favorites);
        adapter.addAll(vertical);
        // Reapplying the current selection keeps the highlight when the menu response refills the
        // drawer.
        adapter.setItemSelectedId(selectedId);
        drawerList.setAdapter(adapter);
        ItemClickSupport.addTo(drawerList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                DrawerItem item = adapter.getItem(position);
                drawerLayout.closeDrawer(GravityCompat.START);
                // A page URL takes precedence over every other action, and null or "" means the
                // entry has none.
                if (item.getPageUrl() != null && !item.getPageUrl().equals("")) {
                    Intent intent = new Intent(NewsActivity.this, WebViewActivity.class);
                    intent.putExtra("url", item.getPageUrl());
                    startActivity(intent);
                } else if (item.getName().equalsIgnoreCase("minha região")) {
                    if (checkGLpermissions()) {
                        openMinhaRegiao(item);
                    } else {
                        requestForSpecificPermission();
                    }
                } else {
                    // Paging restarts before the new section is set, so its articles load from the
                    // first page.
                    newsFragment.setPagesLoaded(0);
                    setSelectedById(item.getId());
                    if (item.getId() == FAVORITES_ID) {
                        // This has to follow setSelectedById, which sets favSelected back to
                        // false.
                        favSelected = true;
                    }
                    setTag(item.getId());
                }
            }
        });
        initialized = true;
    }

    /**
     * Reads the sections last stored by loadMenu and passes them to whichever tag fragment variant
     * exists.
     */
    public void refreshTagItems() {
        List<DrawerItem> items = datasource.getAllDrawerItems();
        if (tagFragment != null) {
            tagFragment.refreshTagItems(items);
        } else if (tagFragmentNews != null) {
            tagFragmentNews.refreshTagItems(items);
        }
    }

    /**
     * The user bar at the top of the drawer: the logged reader's name, or nothing.
     */
    public void setUserBar() {
        if (session.isLoggedIn()) {
            String name = session.getUserDetails().getName();
            // Falls back to the email when the stored name is null or empty.
            userName.setText(name != null && !name.isEmpty() ? name : session.getUserDetails().getEmail());
            userName.setVisibility(View.VISIBLE);
        } else {
            userName.setText("");
            userName.setVisibility(View.GONE);
        }
        setLogAction();
    }

    /**
     * The drawer's button logs out a logged reader, or opens the login dialog.
     */
    public void setLogAction() {
        if (session.isLoggedIn()) {
            logButton.setText(R.string.exit);
            logButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    session.logoutUser(NewsActivity.this);
                    // After logging out, setUserBar hides the name and calls setLogAction again,
                    // which turns this button back into login.
                    setUserBar();
                }
            });
        } else {
            logButton.setText(R.string.login);
            logButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    // Uses the platform fragment manager, and the login dialog's tag is its layout
                    // id written as a string.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(LoginDialogSplash.newInstance(true), String.valueOf(R.layout.fragment_login_splash));
                    ft.commit();
                }
            });
        }
    }

    private void search(String text) {
        // The query is set before the request, so the news adapter can highlight the terms when
        // results arrive. It stays set until the SearchView closes.
        query = text;
        MavenFlipApp.getService(0, this).searchResults(MavenFlipApp.API_KEY, text).enqueue(new Callback<Content>() {
            @Override
            public void onResponse(Response<Content> response, Retrofit retrofit) {
                // Paging restarts at 0 for the result list.
                newsFragment.setPagesLoaded(0);
                newsFragment.showSearchResults(response);
            }

            @Override
            public void onFailure(Throwable t) {
                newsFragment.onFailure(t);
            }
        });
    }

    public void showNewsNotification(int count) {
        // The count is both the plural quantity and the format argument, so 3 picks the plural
        // form and fills in 3.
        newsNotification.setText(getResources().getQuantityString(R.plurals.noticias_novas, count, count));
        newsNotification.setVisibility(View.VISIBLE);
    }

    public void setPagesLoaded(int pagesLoaded) {
        newsFragment.setPagesLoaded(pagesLoaded);
    }

    public void setTag(int id) {
        newsFragment.setTag(id);
    }

    public void setSelectedById(int id) {
        selectedId = id;
        favSelected = false;
        // The drawer entry with this id becomes selectedItem, and the adapter redraws with it
        // highlighted.
        selectedItem = adapter.getItemById(id);
        adapter.setItemSelectedId(id);
        adapter.notifyDataSetChanged();
    }

    public void openMinhaRegiao(DrawerItem item) {
        // Records the region as the selection without changing the drawer highlight, then has the
        // fragment load it from the first page.
        selectedId = item.getId();
        selectedItem = item;
        favSelected = false;
        newsFragment.setPagesLoaded(0);
        newsFragment.setMinhaRegiao();
    }

    public boolean checkGLpermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestForSpecificPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only fine location counts. With it granted the app starts location tracking, and the
        // region opens on a later click.
        if (requestCode == REQUEST_LOCATION && checkGLpermissions()) {
            getApp().startGPSsmart();
        }
    }

    /**
     * The radios the server lists go to the app's player; the button plays and pauses the first.
     */
    private void loadRadios() {
        MavenFlipApp.getService(0, this).getRadios(MavenFlipApp.API_KEY).enqueue(new Callback<ArrayList<Radio>>() {
            @Override
            public void onResponse(Response<ArrayList<Radio>> response, Retrofit retrofit) {
                // A null or empty reply leaves the app's radio list and the button untouched.
                if (response.body() != null && !response.body().isEmpty()) {
                    getApp().setRadios(response.body());
                    // Index 0 points the player at the first radio of the list just stored.
                    getApp().setPlayerUrl(0);
                    radioButton.setVisibility(View.VISIBLE);
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The app's player toggles between play and pause on each call.
                            radioPlaying = !radioPlaying;
                            getApp().playPause();
                            radioButton.setImageResource(radioPlaying ? R.drawable.bt_sound_pause : R.drawable.bt_sound_play);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
            }
        });
    }

    public void showloader() {
        // INVISIBLE rather than GONE keeps the button's layout space while the loader shows.
        radioButton.setVisibility(View.INVISIBLE);
        radioLoader.setVisibility(View.VISIBLE);
    }

    public void stoploader() {
        radioLoader.setVisibility(View.GONE);
        radioButton.setVisibility(View.VISIBLE);
        // The icon follows radioPlaying, so it shows pause while playing and play otherwise.
        radioButton.setImageResource(radioPlaying ? R.drawable.bt_sound_pause : R.drawable.bt_sound_play);
    }

    public void stoploaderfail() {
        // A failed start counts as stopped, so the icon shows play and the next tap sets
        // radioPlaying to true again.
        radioPlaying = false;
        stoploader();
        Toast.makeText(this, R.string.radio_erro, Toast.LENGTH_SHORT).show();
    }

    /**
     * This is the drawer's adapter, which every fillDrawer replaces, so a held reference can go
     * stale.
     */
    public TagAdapter getAdapter() {
        return adapter;
    }

    public TagAdapter getTagAdapter() {
        // Valid only when the TagsFragment variant exists, which means the app is not a newspaper.
        // Otherwise tagFragment is null.
        return tagFragment.getAdapter();
    }

    public TagAdapterNews getTagAdapterNews() {
        // Valid only when the newspaper tag bar exists. Otherwise tagFragmentNews is null.
        return tagFragmentNews.getAdapter();
    }

    public TagsFragment getTagFragment() {
        return tagFragment;
    }

    public int getSelectedId() {
        return selectedId;
    }

    public DrawerItem getSelectedItem() {
        return selectedItem;
    }

    public boolean isFavSelected() {
        return favSelected;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
