/*
 * Builds the navigation drawer. A tab bar switches the menu adapter between all items and
 * favourites, and a search view filters the items by name. A RecyclerView shows AppMenu entries,
 * seeded from JSON cached in the default shared preferences and updated through EventBus events.
 * The host must implement NavigationDrawerCallbacks, which onAttach enforces, and must call setUp,
 * which wires an ActionBarDrawerToggle and opens the drawer on first use. Item clicks arrive as
 * EventMenuItemClick events, close the drawer and are passed to the host. When the
 * navigationDrawer flag is off, onCreateView returns before the tabs, adapter, search and EventBus
 * are set up.
 */
package com.maven.mavenflip.view.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.google.android.material.internal.ScrimInsetsFrameLayout;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.view.adapter.NavDrawerAdapter;
import com.maven.mavenflip.events.EventMenuItemClick;
import com.maven.mavenflip.events.EventMenuJson;
import com.maven.mavenflip.model.AppMenu;
import com.maven.mavenflip.view.activity.ListIssueActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener {

    /**
     * Bundle key for mCurrentSelectedPosition across recreation.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Preference key, written the first time the drawer opens.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    public MavenFlipApp App;
    public TabLayout tabLayout;
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private RecyclerView mRecycler;
    /**
     * Only written by selectItem and restored from the saved state here; it is saved but nothing
     * else reads it.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * True after recreation, so setUp does not open the drawer again automatically.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;
    /**
     * The drawer view passed to the open, close and isDrawerOpen calls; it is null until setUp
     * runs.
     */
    private View mFragmentContainerView;
    private TypedArray navMenuIcons;
    private TypedArray navMenuSubIcons;
    private String[] navMenuTitles;
    private String[] navMenuSubTitles;
    public NavDrawerAdapter mAdapter;
    private ProgressBar progressBar;
    private ImageView imageView;
    private TabLayout.Tab tabTodos;
    private TabLayout.Tab tabFavoritos;
    private LinearLayout headerLayout;
    private ScrimInsetsFrameLayout mLinearLayout;
    private TextView userNameTv;
    private SearchView searchView;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is the host's, not the Facebook SDK's (set only once that SDK
        // has initialized).
        App = (MavenFlipApp) getActivity().getApplicationContext();
        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The default of false means that on first launch setUp opens the drawer to show it.
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mLinearLayout = (ScrimInsetsFrameLayout) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);

        mRecycler = (RecyclerView) mLinearLayout.findViewById(R.id.recycler);

        progressBar = (ProgressBar) mLinearLayout.findViewById(R.id.progress_bar);
        imageView = (ImageView)mLinearLayout.findViewById(R.id.image);
        headerLayout = (LinearLayout)mLinearLayout.findViewById(R.id.headerLayout);


        tabLayout = (TabLayout) mLinearLayout.findViewById(R.id.tabLayout);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.navigationDrawerColor));


        // With the flag off, the bare layout is returned, and mAdapter, searchView and the
        // EventBus registration stay unset.
        if (!getResources().getBoolean(R.bool.navigationDrawer)) {
            return mLinearLayout;
        }

        tabTodos = tabLayout.newTab().setText("Todos");
        tabFavoritos = tabLayout.newTab().setText("Favoritos");

        tabLayout.addTab(tabTodos);
        tabLayout.addTab(tabFavoritos);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Position 0 shows all items and position 1 shows favourites. The search is then
                // collapsed so an old query does not stay over the new list.
                if (tab.getPosition() == 0) {
                    mAdapter.showAll();

                } else if (tab.getPosition() == 1) {
                    mAdapter.showFavorites();
                }

                clearSearchView();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // setting the nav drawer list adapter
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // The adapter is built with the current App.appMenu before the cached JSON is read. If the
        // cache is not empty, App.appMenu is then replaced with the parsed array.
        mAdapter = new NavDrawerAdapter(getActivity(), App.appMenu);

        String previousMenuJson = null;

        previousMenuJson = PreferenceManager.getDefaultSharedPreferences(App).getString(
                "menuJson", "");

        if (!previousMenuJson.isEmpty()) {

            Gson gson = new Gson();
            // Gson throws JsonSyntaxException on malformed cached JSON, and nothing here catches
            // it.
            AppMenu[] menu = gson.fromJson(previousMenuJson, AppMenu[].class);
            App.appMenu = new ArrayList<>(Arrays.asList(menu));

        }

        // With no menu yet, the list is not initialised and the progress bar keeps its layout
        // state until an EventMenuJson event arrives.
        if (App.appMenu != null) {
            mAdapter.initMenu();

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            if (mRecycler != null)
                mRecycler.setVisibility(View.VISIBLE);
        }

        mRecycler.setAdapter(mAdapter);


        searchView = (SearchView) mLinearLayout.findViewById(R.id.sv);
        searchView.setIconified(true);
        searchView.setOnQueryTextListener(this);
        // The view starts collapsed, and a click on it expands it for typing.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });


        // In landscape on a non-tablet, the header image is hidden, which leaves more height for
        // the list.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!getResources().getBoolean(R.bool.isTablet)) {
                imageView.setVisibility(View.GONE);
            }
        }

        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        userNameTv = (TextView) mLinearLayout.findViewById(R.id.userNameTv);
        // Sets a fixed label, and nothing in this class replaces it.
        userNameTv.setText("Nome do usuário");

        return mLinearLayout;
    }

    public int dpToPixel(int dp) {
        //Converting DP to pixels
        float density = getResources().getDisplayMetrics().density;
        // Truncates toward zero. For example, 16 dp at density 2.0 gives 32, and 3 dp at density
        // 1.33 gives 3.99, which becomes 3.
        return (int) (dp * density);
    }

    public void initSearch() {

    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {

        // The fragmentId must match a view in the host's layout; later drawer calls use that view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {

                // Guards against getActivity being null once the fragment has been detached.
                if (!isAdded()) {
                    return;
                }

                // This cast means setUp works only under ListIssueActivity. If a back press is
                // pending, closing the drawer sets closeApp and replays the back press. Otherwise
                // the close proceeds normally and the menu is rebuilt.
                if (((ListIssueActivity) getActivity()).backPressed == true) {
                    ((ListIssueActivity) getActivity()).closeApp = true;
                    getActivity().onBackPressed();
                } else {
                    super.onDrawerClosed(drawerView);
                    getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!isAdded()) {
                    return;
                }

                // The flag is saved only on the first open; apply writes it asynchronously.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Registers the toggle to receive drawer events; without it, the onDrawerOpened and
        // onDrawerClosed overrides would not run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Subscribe
    public void onEvent(EventMenuItemClick e) {
        // With no thread mode set, EventBus delivers this on the thread that posted the event, and
        // selectItem works with views.
        selectItem(e.position, e.menuItem);
    }

    public void selectItem(int position, AppMenu item) {

        // Records the position, closes the drawer if setUp has run, and passes the choice to the
        // host only while attached.
        mCurrentSelectedPosition = position;
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position, item);
        }



    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a clearer message,
            // rather than later.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops selectItem from calling back into a detached activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onDestroy() {

        try {
            // The finally block makes sure super.onDestroy runs even if unregistering throws.
            EventBus.getDefault().unregister(this);
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context', rather than just what's in the
     * current screen.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // The title is the current publication's getTitulo when one is set, and the app name
        // otherwise.
        if (App.actualPublish != null) {
            actionBar.setTitle(App.actualPublish.getTitulo());
        } else {
            actionBar.setTitle(R.string.app_name);
        }

    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position, AppMenu pathMenu);
    }


    // SEARCH ---------------------------------->

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView carry out its default submit handling; filtering already
        // happens as the user types.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke filters the adapter's full list, not the list currently shown, animates
        // to the result, and scrolls to the top.
        final List<AppMenu> filteredModelList = filter(mAdapter.allMenu, newText);
        mAdapter.animateTo(filteredModelList);
        mRecycler.scrollToPosition(0);
        return true;
    }

    private List<AppMenu> filter(List<AppMenu> models, String query) {
        // Matching uses lower-cased substrings in the default locale. For example, "news" matches
        // "Local News". An empty query matches every item because contains("") is true, and a null
        // list gives an empty result.
        query = query.toLowerCase();

        final List<AppMenu> filteredModelList = new ArrayList<>();

        if (models == null)
            models = new ArrayList<>();

        for (AppMenu model : models) {
            final String text = model.nome.toLowerCase();
            if (text.contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }


    @Override
    public void onClick(View v) {

    }

    /**
     * MAIN delivery lets the view changes below run directly. The event is skipped when no adapter
     * exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMenuJson e) {

        if (mAdapter != null) {

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            if (mRecycler != null)
                mRecycler.setVisibility(View.VISIBLE);

            mAdapter.updateMenu(e.menuJson);
        }
    }

    public void clearSearchView() {
        if(searchView != null) {
            // The view is collapsed only when expanded; onActionViewCollapsed also drops any typed
            // query.
            boolean isIconified = searchView.isIconified();

            if(isIconified == false) {
                // Collapse the view
                searchView.setIconified(true);

                searchView.onActionViewCollapsed();
            }
        }
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp has provided the drawer layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }


}
