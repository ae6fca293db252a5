/*
 * Application object that starts the app's services and holds state shared by its activities:
 * stored config, login and session data, menu favorites, the two Repository handles, the
 * downloader, analytics trackers, the billing connection, GPS updates and an optional streaming
 * radio player. onCreate runs in a fixed order. It sets up static URLs and the context, loads
 * config and theme, and starts the SDKs. It then opens both repositories, starts a data refresh
 * and reads flags from the repository's config table. Last, it registers a connectivity receiver,
 * arms the auto-download alarm and checks a stored login token in the background. Many fields are
 * public or static and are read and written directly by activities and background tasks.
 * Preferences hold Gson JSON for config, login user and favorites.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.multidex.MultiDex;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.kissmetrics.sdk.KISSmetricsAPI;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.downloader.DownloaderController;
import com.maven.mavenflip.downloader.IDownloaderController;
import com.maven.mavenflip.downloader.UpdateDataDownloader;
import com.maven.mavenflip.downloader.pdf.PdfController;
import com.maven.mavenflip.events.EventChangeCategoryLayout;
import com.maven.mavenflip.events.EventUpdateIssueList;
import com.maven.mavenflip.model.AppMenu;
import com.maven.mavenflip.model.AppMenuSearchResult;
import com.maven.mavenflip.model.Config;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.PostIt;
import com.maven.mavenflip.model.PostItJson;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Theme;
import com.maven.mavenflip.model.User;
import com.maven.mavenflip.parser.PermissionXmlParser;
import com.maven.mavenflip.util.AlarmReceiver;
import com.maven.mavenflip.util.LoginUtil;
import com.maven.mavenflip.util.SessionManager;
import com.maven.mavenflip.util.StorageUtils;
import com.maven.mavenflip.util.util_iab.SkuDetails;
import com.maven.mavenflip.view.activity.IssueDetailActivity;
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;
import com.maven.noticias.model.Metadata;
import com.maven.noticias.model.Radio;
import com.maven.noticias.model.RegisterLocation;
import com.maven.noticias.services.TDService;
import com.maven.noticias.services.retro.MultBuilderRetrofit;
import com.maven.noticias.util.PushRegistrationUtil;
import com.maven.noticias.util.ScalableEditText;
import com.maven.noticias.util.ScalableTextView;
import com.onesignal.OneSignal;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;
import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Implements OnLocationUpdatedListener, but startGPSsmart registers its own anonymous listener,
 * and that listener is the one that calls registerId.
 */
public class MavenFlipApp extends Application implements OnLocationUpdatedListener {
    /**
     * Values kept in blockType through setBlockType; the field starts at 0, which is
     * BLOCK_TYPE_ALL.
     */
    public static final int BLOCK_TYPE_ALL = 0;
    public static final int BLOCK_TYPE_PARTIAL = 1;
    public static final int BLOCK_TYPE_NONE = 2;
    /**
     * Assigned by the ServiceConnection built in inapbilling. It is null until the billing service
     * binds and again after it disconnects, so every user must check for null.
     */
    public static IInAppBillingService mService;
    /**
     * ROOT_URL, API_KEY and ROOT_URL_CONTENT are filled from string resources at the start of
     * onCreate and stay null before that. They are static so that static helpers and the Retrofit
     * setup can read them.
     */
    public static String ROOT_URL;
    public static String API_KEY;
    public static String ROOT_URL_CONTENT;
    public static ProgressDialog progress;
    public static ServiceConnection mServiceConn;
    public static String BILLING_TAG = "LOG_billing-";
    /**
     * Both lists are replaced with empty ones each time inapbilling runs; subs then fills with
     * subscription details once the billing service answers.
     */
    public static List<SkuDetails> subs;
    public static ArrayList<String> subsArray;
    public static boolean OPENAPPFROMPUSH = false;
    public String openFromPush = "";
    public String openCdFromPush = "";
    public String openEdFromPush = "";
    public String openUrlFromPush = "";
    public boolean allowPreviewEdition = true;
    /**
     * Cached copy of the stored Config. Every getConfig call replaces it with what preferences
     * hold, so changes made here are lost unless saveConfig runs first.
     */
    public Config config;
    private com.maven.noticias.NewsActivity newsActivity;
    /**
     * Set through setCurrentActivity and may be null. The token-refresh callback in onCreate,
     * hideSoftKeyboard and playPause all act on whatever activity is stored here.
     */
    private Activity mCurrentActivity = null;
    /**
     * Control if user is logged inside MavenFlip server
     */
    public boolean isLogin = false;
    public int maxTextureSize = 0;
    /**
     * refreshIssues only starts a download when both flags are false, and then sets both to true;
     * refreshIssuesOnly checks and sets only loadingIssues.
     */
    public boolean loadingIssues = false;
    public boolean loadingPublishs = false;
    public Issue actualIssue;
    public Publish actualPublish;
    public ArrayList<Page> pages = null;
    public String TAG_DEBUG = "MAVENFLIP";
    public String mavenID = "";
    public String mavenIDNEWS = "";
    public String contactUrl = "";
    public Boolean allowRegister = false;
    public Boolean allowForget = false;
    public Boolean isPermission = false;
    /**
     * Taken from the calendar when the Application object is built; month starts at 0.
     */
    public int year = Calendar.getInstance().get(Calendar.YEAR);
    public int month = 0;
    public boolean newsOn;
    public boolean loginOn;
    public boolean aboutOn;
    public boolean languageOn;
    public boolean appRelatedOn;
    public boolean facebookLogin;
    public boolean googleLogin;
    /**
     * Favorites tree of at most three levels (top items, their filhos and the filhos of those),
     * saved as JSON under the "menuFavorites" preference key.
     */
    public ArrayList<AppMenu> menuFavorites = new ArrayList<AppMenu>();
    public String lastcd = "";
    public Drawable background;
    public Drawable backgroundLand;
    public Drawable logo;
    public Drawable publishDefault;
    public String pushUrl;
    public String installUrl;
    /**
     * Set to false on every connectivity broadcast and to true when autoDownloadIssues runs.
     */
    public boolean isAlwaysOnine;
    public Theme mavenTheme;
    /**
     * Replaced in onCreate with an event built from View.GONE and a null second argument.
     */
    public EventChangeCategoryLayout currentCategoryEvent;

    /**
     * Returns the skin string resource in lower case, so callers can compare it without worrying
     * about case.
     */
    public String getSkin() {
        return getResources().getString(R.string.skin).toLowerCase();
    }

    /**
     * True when the skin resource is "newspaper" or "master", ignoring case.
     */
    public boolean isNewspaper() {
        return (getResources().getString(R.string.skin).equalsIgnoreCase("newspaper")) || (getResources().getString(R.string.skin).equalsIgnoreCase("master"));
    }

    public boolean isNews() {
        return getResources().getBoolean(R.bool.paginaNoticias);
    }

    /**
     * Stores the new distance and calls startGPSsmart again. The listener compares this value with
     * Location.distanceTo, which is in meters.
     */
    public void setGpsRange(int gpsRange) {
        this.gpsRange = gpsRange;
        startGPSsmart();
    }

    /**
     * The string resource is compared to "true" ignoring case, so "TRUE" and "True" also turn the
     * feature on; hasGps below works the same way.
     */
    public boolean hasRadio() {
        return getResources().getString(R.string.hasradio).equalsIgnoreCase("true");
    }

    public boolean hasGps() {
        return getResources().getString(R.string.hasgps).equalsIgnoreCase("true");
    }

    public void setNewsActivity(com.maven.noticias.NewsActivity newsActivity) {
        this.newsActivity = newsActivity;
    }

    public boolean isSearchAvailable() {
        return isSearchAvailable;
    }

    public void setSearchAvailable(boolean searchAvailable) {
        isSearchAvailable = searchAvailable;
    }

    public boolean isCommAvailable() {
        return isCommAvailable;
    }

    public void setCommAvailable(boolean commAvailable) {
        isCommAvailable = commAvailable;
    }

    public boolean isAccessClear() {
        return isAccessClear;
    }

    public void setAccessClear(boolean accessClear) {
        isAccessClear = accessClear;
    }

    public int getBlockType() {
        return blockType;
    }

    public void setBlockType(int blockType) {
        this.blockType = blockType;
    }

    public static User getSessionUser() {
        return sessionUser;
    }

    public static void setSessionUser(User sessionUser) {
        MavenFlipApp.sessionUser = sessionUser;
    }

    /**
     * Plain substring test on the publish webservice URL, so any occurrence of "v3" anywhere in
     * the URL counts.
     */
    public boolean isv3() {
        return getString(R.string.urlWebservicePublish).contains("v3");
    }

    private Tracker appTracker;
    private Repository datasourcereadonly;

    /**
     * Returns the instance that onCreate creates and opens. The null branch only constructs a
     * Repository with the second argument false.
     */
    public Repository getDatasourceWrite() {
        if (datasourceWrite == null) {
            datasourceWrite = new Repository(MavenFlipApp.this, false);
        }
        return datasourceWrite;
    }

    private Repository datasourceWrite;
    private IDownloaderController downloaderController;
    public SessionManager session;
    /**
     * Filled from the GA string resource in onCreate and used only for the CLIENT_TRACKER tracker
     * in getTracker.
     */
    private String PROPERTY_ID = "";
    public String id = "";
    public String tipo = "";
    public Index actualIndex = new Index();
    private boolean isSearchAvailable = true;
    private boolean isCommAvailable = false;
    private boolean isAccessClear = false;
    private int blockType = 0;
    private static String TWITTER_KEY;
    private static String TWITTER_SECRET;
    /**
     * The same map is returned by every getHeader call and is never cleared, so a key put by one
     * call stays present in later results.
     */
    private Map<String, String> clientHeader = new HashMap<String, String>();
    /**
     * Static copy of the application context, set in onCreate. getAppContext, the static helpers,
     * SmartLocation and PushRegistrationUtil all read it, so it is null if used before onCreate.
     */
    private static Context context;
    private static NotificationChannel channel;
    public boolean isLogin() {
        return isLogin;
    }

    /**
     * Font scale applied by setTextSizeMultiplier. onCreate sets it from the stored
     * "font_multiplier" value as value / 10 + 1; for example "3" gives 1.3 and an empty value
     * gives 1.
     */
    private static float textSizeMultiplier = 1.0f;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String PROPERTY_ID_EXCEPTION = "UA-00000000-0";
    /**
     * Holds one tracker per TrackerName, filled lazily by getTracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    public ArrayList<AppMenu> appMenu = null;
    public int currentCategoryIdFilter = -1;
    public ArrayList<Integer> selectedCategoriesFilter = new ArrayList<Integer>();
    /**
     * These static coordinates start at 0.0 rather than null, so hasCoordinates is true and
     * getRegisterLocation sends 0.0 until a real fix is stored.
     */
    private static Location lastLocation = null;
    private static Double latitude = 0.0;
    private static Double longitude = 0.0;
    private static User sessionUser;
    /**
     * Registered in onCreate for connectivity-change broadcasts, so it runs each time the network
     * state changes.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) arg0.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netArray = cm.getAllNetworkInfo();
            // The flag is cleared on every change. When a network is connected, the issue list is
            // refreshed and downloads restart; refreshIssues does nothing if a refresh is already
            // running.
            isAlwaysOnine = Boolean.FALSE;
            if (isOnline()) {
                refreshIssues();
                getDownloaderController().restartDownload();
            }
        }
    };
    /**
     * Static registry of scalable text views, created in onCreate; addTV and setTextSizeMultiplier
     * need onCreate to have run first.
     */
    private static ArrayList<TextView> textViews;
    private Tracker mTracker;
    private ArrayList<Radio> radios;
    /**
     * Starts at a value no station index will match, so the first setPlayerUrl call always builds
     * a media source.
     */
    private int selectedradio = 99999999;
    /**
     * True means the next playPause must build and prepare the media source again. It is cleared
     * once playback is requested and set again on error or when the station changes.
     */
    private boolean intialstage = true;
    /**
     * True while playback has been requested through playPause; pause and the error listener clear
     * it.
     */
    private boolean playPause;
    private SimpleExoPlayer exoPlayer;
    private LoadControl loadControl;
    private DefaultBandwidthMeter bandwidthMeter;
    private TrackSelector trackSelector;
    private TrackSelection.Factory videoTrackSelectionFactory;
    private DefaultDataSourceFactory dataSourceFactory;
    private DefaultExtractorsFactory extractorsFactory;
    private ExtractorMediaSource mediaSource;
    /**
     * Set by setPlayerUrl, so it reports whether a station has ever been chosen.
     */
    private boolean isinitialized = false;
    /**
     * Minimum move in meters between registered locations; 5000 is 5 km.
     */
    private int gpsRange = 5000;

    public static Context getAppContext() {
        return MavenFlipApp.context;
    }

    public com.maven.noticias.NewsActivity getNewsActivity() {
        return newsActivity;
    }

    @Override
    public void onLocationUpdated(Location location) {
        Toast.makeText(getAppContext(), "batataaaa", Toast.LENGTH_LONG).show();
    }

    /**
     * Serializes the current config with Gson and writes it under "config"; apply writes to disk
     * in the background.
     */
    public void saveConfig() {
        String jsonCart = new Gson().toJson(config);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putString("config", jsonCart).apply();
    }

    /**
     * Reads preferences on every call. When nothing is stored, a new Config built from the context
     * is used, and it is not saved until saveConfig runs.
     */
    public Config getConfig() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String jsonConfig = sp.getString("config", "");
        if (!jsonConfig.isEmpty()) {
            config = new Gson().fromJson(jsonConfig, Config.class);
        } else {
            config = new Config(getApplicationContext());
        }

        return config;
    }

    /**
     * Builds request headers by priority. The session's user-service id is sent as "user-id" when
     * it is non-empty; otherwise a non-empty session user name is sent as "username". With
     * neither, the method returns null. session must exist, so this cannot run before onCreate.
     */
    public Map getHeader() {
        if (!session.getUserService().getId().equalsIgnoreCase("")) {
            clientHeader.put("user-id", session.getUserService().getId());
            return clientHeader;
        } else if (sessionUser != null && sessionUser.getName() != null && !sessionUser.getName().isEmpty()) {
            clientHeader.put("username", sessionUser.getName());
            return clientHeader;
        } else {
            return null;
        }
    }

    /**
     * Never returns null: when no JSON is stored, a new LoginUser marked as not logged in is
     * returned.
     */
    public LoginUser getLoginUser() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String jsonConfig = sp.getString("loginUser", "");
        LoginUser user;
        if (!jsonConfig.isEmpty()) {
            user = new Gson().fromJson(jsonConfig, LoginUser.class);
        } else {
            user = new LoginUser();
            user.setLogged(false);
        }

        return user;
    }

    public void saveLoginUser(LoginUser user) {
        String jsonCart = new Gson().toJson(user);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putString("loginUser", jsonCart).apply();
    }

    /**
     * Removes the stored login user and every WebView cookie. API 21 and later use the
     * asynchronous removeAllCookies with no callback, while older versions use the synchronous
     * removeAllCookie.
     */
    public void clearLoginUser() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().remove("loginUser").apply();

        // remover os cookies
        CookieSyncManager.createInstance(MavenFlipApp.context);
        // CookieSyncManager.createInstance runs first because older platforms require it before
        // CookieManager is used.
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
    }

    /**
     * Replaces all WebView cookies with one "wrs" cookie for each domain in the dominios array.
     * The value is the Base64-decoded argument, read as UTF-8, with path "/". With two non-empty
     * domains, setCookie is called twice with the same value.
     */
    public void storeCookie(String wrsCookie) {

        String[] dominios = getResources().getStringArray(R.array.dominios);
        // With no domains configured, the method returns before anything is cleared, so existing
        // cookies stay.
        if (dominios.length == 0)
            return;

        CookieSyncManager cookieSyncMngr = null;
        // Before API 21, a CookieSyncManager is started here and stopped and synced at the end, so
        // the new cookies reach storage.
        if (Build.VERSION.SDK_INT < 21) {
            cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
            cookieSyncMngr.startSync();
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Every cookie, session cookies included, is removed before the new ones are set.
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();

        for (int i = 0; i < dominios.length; i++) {
            String dominio = dominios[i];

            if (dominio.isEmpty())
                continue;

            String cookieDecoded = null;
            try {
                // Decoding is repeated for each domain and always gives the same string. A
                // malformed Base64 input makes Base64.decode throw IllegalArgumentException, which
                // this catch does not handle.
                byte[] data = Base64.decode(wrsCookie, Base64.DEFAULT);
                cookieDecoded = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (cookieDecoded == null)
                continue;

            String cookieString = "wrs=" + cookieDecoded + "; path=/";
            cookieManager.setCookie(dominio, cookieString);
            Log.d("1291", "Setting Cookie for " + dominio);

        }
        if (cookieSyncMngr != null) {
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }

    }

    /**
     * Shows a login dialog that cannot be cancelled. When result is false, the Ok button casts
     * context to MavenFlipBaseActivity to open the login screen, so in that case context must be
     * that type.
     */
    public void showLoginAlert(final Context context, String msg, final boolean result) {
        new AlertDialog.Builder(context)
                .setTitle("Login")
                .setMessage(msg)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (result) {
                            dialog.dismiss();
                        } else {
                            ((MavenFlipBaseActivity) context).openLogin();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Creates each tracker once and caches it by name. CLIENT_TRACKER uses the app's GA property
     * with exception reporting off; every other name uses PROPERTY_ID_EXCEPTION with exception
     * reporting on and a fixed app version. synchronized keeps two threads from creating the same
     * entry.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerName.CLIENT_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
                t.enableExceptionReporting(false);

            } else {
                t = analytics.newTracker(PROPERTY_ID_EXCEPTION);
                t.enableExceptionReporting(true);
                t.setAppVersion("1.55-MAVEN");
            }
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Calling getTracker makes sure APP_TRACKER is in the map, but the tracker returned is
     * mTracker, built once from the global_tracker XML configuration.
     */
    public synchronized Tracker getDefaultTracker() {
        Tracker tracker = getTracker(TrackerName.APP_TRACKER);
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    /**
     * Gets the {@link Tracker} for the given property id, creating it on first use.
     *
     * @return tracker
     */
    synchronized public Tracker getAppTracker(String GA) {
        // Only the GA id from the first call is used; later calls get the same tracker whatever id
        // they pass.
        if (appTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
            appTracker = analytics.newTracker(GA);
        }
        return appTracker;
    }

    /*
    Verifica se o menuItem passado ja existe e se estiver, remove
     */
    public void removeFavoriteMenuItem(AppMenu menuItem) {
        // Scans the favorites tree from the end, on three levels, comparing ids by int value. The
        // first match is removed and saved; if nothing matches, nothing is saved.
        for (int i = menuFavorites.size() - 1; i >= 0; i--) {
            if (menuFavorites.get(i).id.intValue() == menuItem.id.intValue()) {

                menuFavorites.remove(i);
                saveMenuFavorites();
                return;
            } else if (menuFavorites.get(i).filhos != null && menuFavorites.get(i).filhos.size() > 0) {
                ArrayList<AppMenu> menuItemsFilhos = menuFavorites.get(i).filhos;
                for (int j = menuItemsFilhos.size() - 1; j >= 0; j--) {
                    if (menuItemsFilhos.get(j).id.intValue() == menuItem.id.intValue()) {
                        menuFavorites.get(i).filhos.remove(j);
                        saveMenuFavorites();
                        return;
                    } else if (menuItemsFilhos.get(j).filhos != null && menuItemsFilhos.get(j).filhos.size() > 0) {
                        ArrayList<AppMenu> menuItemsNetos = menuItemsFilhos.get(j).filhos;
                        for (int k = menuItemsNetos.size() - 1; k >= 0; k--) {
                            if (menuItemsNetos.get(k).id.intValue() == menuItem.id.intValue()) {
                                menuFavorites.get(i).filhos.get(j).filhos.remove(k);
                                saveMenuFavorites();
                                return;
                            }
                        }
                    }
                }

            }
        }
    }

    /*
    Adiciona o item aos favoritos, dentro do pai ou avo se um deles ja for favorito
     */
    public void addFavoriteMenuItem(AppMenu menuItem) {
        // Removes any favorited descendants first, so they do not also stay elsewhere in the tree.
        // Then a clone of the item is placed under its favorited father, else under its favorited
        // grandparent, else at the front of the top level. For example, in menu A > B > C with
        // only A favorited, adding C puts it under A.
        removeAllSons(menuItem);
        AppMenu father = findFather(menuItem);
        if (father != null) {
            AppMenuSearchResult resultFather = checkIfMenuAlreadyIsFavorite(father);

            if (resultFather.alreadyFavorite) {
                // Se o pai eh favorito, eu add ele como filho
                addFavoriteInParent(father, (AppMenu) menuItem.clone());
                saveMenuFavorites();
            } else {
                AppMenu grandFather = findGrandParent(menuItem);
                if (grandFather != null) {
                    AppMenuSearchResult resultGrandFather = checkIfMenuAlreadyIsFavorite(grandFather);
                    if (resultGrandFather.alreadyFavorite) {
                        // Se o avo eh favorito, eu add ele como neto
                        addFavoriteInParent(grandFather, (AppMenu) menuItem.clone());
                        saveMenuFavorites();
                    } else {
                        // Se nem pai nem avo sao favoritos, eu add ele ao nivel 1
                        menuFavorites.add(0, (AppMenu) menuItem.clone());
                        saveMenuFavorites();
                    }
                } else {
                    // Se nem pai nem avo sao favoritos, eu add ele ao nivel 1
                    menuFavorites.add(0, (AppMenu) menuItem.clone());
                    saveMenuFavorites();
                }
            }
        } else {
            menuFavorites.add(0, (AppMenu) menuItem.clone());
            saveMenuFavorites();
        }
    }

    /**
     * Walks the item's children and grandchildren in the menu tree and removes each from
     * favorites, grandchildren before their parent. Each removal saves preferences.
     */
    public void removeAllSons(AppMenu menuItem) {
        if (menuItem.filhos != null && menuItem.filhos.size() > 0) {
            for (int j = menuItem.filhos.size() - 1; j >= 0; j--) {
                if (menuItem.filhos.get(j).filhos != null && menuItem.filhos.get(j).filhos.size() > 0) {
                    for (int k = menuItem.filhos.get(j).filhos.size() - 1; k >= 0; k--) {
                        removeFavoriteMenuItem(menuItem.filhos.get(j).filhos.get(k));
                    }
                }
                removeFavoriteMenuItem(menuItem.filhos.get(j));
            }
        }
    }

    /**
     * Searches appMenu on three levels, from the end, and returns null when the id is absent.
     * appMenu is null until it is set, and this method does not check for that.
     */
    public AppMenu findAppMenuById(Integer id) {
        for (int i = appMenu.size() - 1; i >= 0; i--) {
            if (appMenu.get(i).id.intValue() == id.intValue()) {
                return appMenu.get(i);
            } else if (appMenu.get(i).filhos != null && appMenu.get(i).filhos.size() > 0) {
                ArrayList<AppMenu> menuItemsFilhos = appMenu.get(i).filhos;
                for (int j = menuItemsFilhos.size() - 1; j >= 0; j--) {
                    if (menuItemsFilhos.get(j).id.intValue() == id.intValue()) {
                        return appMenu.get(i).filhos.get(j);
                    } else if (menuItemsFilhos.get(j).filhos != null && menuItemsFilhos.get(j).filhos.size() > 0) {
                        ArrayList<AppMenu> menuItemsNetos = menuItemsFilhos.get(j).filhos;
                        for (int k = menuItemsNetos.size() - 1; k >= 0; k--) {
                            if (menuItemsNetos.get(k).id.intValue() == id.intValue()) {
                                return appMenu.get(i).filhos.get(j).filhos.get(k);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks for the parent among favorites at level 0 or level 1, creates its filhos list if
     * needed and appends the item. If the parent is not found, nothing is added; callers do the
     * saving.
     */
    public void addFavoriteInParent(AppMenu fatherMenuItem, AppMenu menuItem) {

        for (int i = menuFavorites.size() - 1; i >= 0; i--) {
            if (menuFavorites.get(i).id.intValue() == fatherMenuItem.id.intValue()) {

                if (menuFavorites.get(i).filhos == null)
                    menuFavorites.get(i).filhos = new ArrayList<AppMenu>();
                menuFavorites.get(i).filhos.add(menuItem);
                return;

            } else if (menuFavorites.get(i).filhos != null && menuFavorites.get(i).filhos.size() > 0) {
                for (int j = 0; j < menuFavorites.get(i).filhos.size(); j++) {
                    if (menuFavorites.get(i).filhos.get(j).id.intValue() == fatherMenuItem.id.intValue()) {
                        if (menuFavorites.get(i).filhos.get(j).filhos == null)
                            menuFavorites.get(i).filhos.get(j).filhos = new ArrayList<AppMenu>();
                        menuFavorites.get(i).filhos.get(j).filhos.add(menuItem);
                        return;
                    }
                }
            }
        }
        return;
    }

    /**
     * Scans favorites from the front. A top-level match gives level 0 with parent id -1; a child
     * gives level 1 with the top id; a grandchild gives level 2 with both the child and top ids.
     * If nothing matches, the default result is returned.
     */
    public AppMenuSearchResult checkIfMenuAlreadyIsFavorite(AppMenu menuItem) {
        for (int i = 0; i < menuFavorites.size(); i++) {
            if (menuFavorites.get(i).id.intValue() == menuItem.id.intValue()) {
                return new AppMenuSearchResult(true, -1, 0);
            } else if (menuFavorites.get(i).filhos != null && menuFavorites.get(i).filhos.size() > 0) {
                for (AppMenu child : menuFavorites.get(i).filhos) {
                    if (child.id.intValue() == menuItem.id.intValue()) {
                        return new AppMenuSearchResult(true, menuFavorites.get(i).id, 1);
                    } else if (child.filhos != null && child.filhos.size() > 0) {
                        for (AppMenu grandChild : child.filhos) {
                            if (grandChild.id.intValue() == menuItem.id.intValue()) {
                                return new AppMenuSearchResult(true, child.id, menuFavorites.get(i).id, 2);
                            }
                        }
                    }
                }
            }
        }
        return new AppMenuSearchResult();
    }

    /**
     * Returns null for a top-level item, the top item for a level-1 item and the level-1 item for
     * a level-2 item. For C in A > B > C the result is B; an id not in the menu also gives null.
     */
    public AppMenu findFather(AppMenu menuItem) {
        for (int i = appMenu.size() - 1; i >= 0; i--) {
            if (appMenu.get(i).id.intValue() == menuItem.id.intValue()) {
                return null;
            } else if (appMenu.get(i).filhos != null && appMenu.get(i).filhos.size() > 0) {
                for (AppMenu child : appMenu.get(i).filhos) {
                    if (child.id.intValue() == menuItem.id.intValue()) {
                        return appMenu.get(i);
                    } else if (child.filhos != null && child.filhos.size() > 0) {
                        for (AppMenu grandChild : child.filhos) {
                            if (grandChild.id.intValue() == menuItem.id.intValue()) {
                                return child;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only level-2 items have a grandparent; for C in A > B > C the result is A, and anything else
     * gives null.
     */
    public AppMenu findGrandParent(AppMenu menuItem) {
        for (int i = appMenu.size() - 1; i >= 0; i--) {
            if (appMenu.get(i).filhos != null && appMenu.get(i).filhos.size() > 0) {
                for (AppMenu child : appMenu.get(i).filhos) {
                    if (child.filhos != null && child.filhos.size() > 0) {
                        for (AppMenu grandChild : child.filhos) {
                            if (grandChild.id.intValue() == menuItem.id.intValue()) {
                                return appMenu.get(i);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search as checkIfMenuAlreadyIsFavorite, but it scans from the end and a level-2 match
     * records only the child id, not the top id.
     */
    public AppMenuSearchResult isFatherFavorite(int id) {
        for (int i = menuFavorites.size() - 1; i >= 0; i--) {
            if (menuFavorites.get(i).id == id) {
                return new AppMenuSearchResult(true, -1, 0);
            } else if (menuFavorites.get(i).filhos != null && menuFavorites.get(i).filhos.size() > 0) {
                for (AppMenu child : menuFavorites.get(i).filhos) {
                    if (child.id == id) {
                        return new AppMenuSearchResult(true, menuFavorites.get(i).id, 1);
                    } else if (child.filhos != null && child.filhos.size() > 0) {
                        for (AppMenu grandChild : child.filhos) {
                            if (grandChild.id == id) {
                                return new AppMenuSearchResult(true, child.id, 2);
                            }
                        }
                    }
                }
            }
        }
        return new AppMenuSearchResult();
    }

    /**
     * Replaces the favorites list with the stored JSON, or with an empty list when nothing is
     * stored.
     */
    public void getMenuFavoritesFromSP() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String jsonConfig = sp.getString("menuFavorites", "");
        if (jsonConfig == null || jsonConfig.isEmpty()) {
            menuFavorites = new ArrayList<AppMenu>();
        } else {
            AppMenu[] menu = new Gson().fromJson(jsonConfig, AppMenu[].class);
            // The fixed-size Arrays.asList view is copied into an ArrayList so the add and remove
            // calls elsewhere work.
            menuFavorites = new ArrayList<AppMenu>(Arrays.asList(menu));
        }
    }

    public void saveMenuFavorites() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String jsonCart = new Gson().toJson(menuFavorites);
        sp.edit().putString("menuFavorites", jsonCart).apply();
    }

    public void refreshIssues() {

        Log.d("maven debug", "Refresh  issues " + loadingIssues + "|" + loadingPublishs);

        // The download task is started before the flags are set; both statements run on the
        // caller's thread in sequence, so a second call made afterwards sees the flags set.
        if (!loadingPublishs && !loadingIssues) {
            new UpdateDataDownloader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            loadingPublishs = true;
            loadingIssues = true;
        }

    }

    /*
    Atualiza somente as edicoes da publicacao (do ano selecionado)
     */
    public void refreshIssuesOnly(Publish publish) {
        // Only loadingIssues is checked, so a refresh of one publication can start while a full
        // publications refresh has loadingPublishs set.
        if (!loadingIssues) {
            loadingIssues = true;
            new UpdateDataDownloader(this, publish).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Searches the menu on three levels and returns the matching nome. It returns "" when the menu
     * is null or the id is not found.
     */
    public String getCategoryName(int id) {
        if (appMenu == null) {
            return "";
        }
        for (int cat = 0; cat < appMenu.size(); cat++) {
            AppMenu appMenuItem = appMenu.get(cat);
            if (appMenuItem.id == id) {
                return appMenuItem.nome;
            }

            if (appMenuItem.filhos != null) {
                for (int sub = 0; sub < appMenuItem.filhos.size(); sub++) {
                    AppMenu subItem = appMenuItem.filhos.get(sub);
                    if (subItem.id == id) {
                        return subItem.nome;
                    }
                    if (subItem.filhos != null) {
                        for (int subsub = 0; subsub < subItem.filhos.size(); subsub++) {
                            AppMenu subSubItem = subItem.filhos.get(subsub);
                            if (subSubItem.id == id) {
                                return subSubItem.nome;
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install is needed before the secondary dex files are used; onCreate calls it
        // again.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public void onCreate() {
        MultiDex.install(this);
        super.onCreate();
        FirebaseApp.initializeApp(this);
        // Twitter is set up through Fabric only when a key is configured; with an empty key, it is
        // skipped.
        TWITTER_KEY = getResources().getString(R.string.twitter_key);
        TWITTER_SECRET = getResources().getString(R.string.twitter_secret);

        if (TWITTER_KEY != null && !TWITTER_KEY.isEmpty()) {
            TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
            Fabric.with(this, new Twitter(authConfig));
        }

        // The registry must exist before any scalable view calls addTV.
        textViews = new ArrayList<>();
        API_KEY = getString(R.string.apiKey);
        ROOT_URL = getString(R.string.rootUrl);
        ROOT_URL_CONTENT = getString(R.string.rootUrlContent);
        // Sets the Retrofit base URLs by index: index 0 is the root URL plus "maven-api/v1/", and
        // index 1 is the collector URL. getService(1, ...) in this class therefore always calls
        // the collector.
        MultBuilderRetrofit.url = new String[]{ROOT_URL + "maven-api/v1/", getString(R.string.urlCollector)};
        MultBuilderRetrofit.classService = TDService.class;

        PROPERTY_ID = getResources().getString(R.string.GA);
        currentCategoryEvent = new EventChangeCategoryLayout(View.GONE, null);
        // Config is loaded this early because the auto-download methods read the config field.
        config = getConfig();

        // The static context must be set before startGPSsmart, which passes it to SmartLocation.
        context = getApplicationContext();


        startGPSsmart();
        session = new SessionManager(this);


        // Any theme failure is only logged. The default theme resources then stay in use, and the
        // theme drawables stay null.
        try {
            mavenTheme = new Theme();
            mavenTheme.loadTheme(this);
            if (mavenTheme.getSystemBarWhite()) {
                setTheme(R.style.AppBaseTheme_Light);
            } else {
                setTheme(R.style.AppBaseTheme);
            }
            // The drawables are loaded only when a theme URL is set; otherwise background, logo
            // and the other drawables remain null.
            if (!mavenTheme.getUrlTheme().isEmpty()) {
                loadThemeImages();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        getMenuFavoritesFromSP();
        try {
            // Initialize the Facebook SDK
            FacebookSdk.sdkInitialize(getApplicationContext());
            // Logs 'install' and 'app activate' App Events.
            AppEventsLogger.activateApp(this);
        } catch (Exception e) {
            Log.e(TAG_DEBUG, "Erro ao inicializar facebook ", e);
        }
        // OneSignal is started only when the enableOneSignal resource is true, and a failure there
        // is logged without stopping startup.
        Boolean enableonesignal = getResources().getBoolean(R.bool.enableOneSignal);
        if (enableonesignal) {
            try {

                OneSignal.startInit(this).init();
            } catch (Exception e) {
                Log.e(TAG_DEBUG, "Erro ao inicializar onesginal ", e);
            }
        }


        Boolean enableKissMetrics = getResources().getBoolean(R.bool.enableKissmetrics);
        if (enableKissMetrics) {
            try {
                // The debuggable flag in the manifest decides whether the debug or the production
                // KISSmetrics key is used.
                boolean isDebug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                if (isDebug) {
                    KISSmetricsAPI.sharedAPI(getResources().getString(R.string.kissmetrics_debug_key), getApplicationContext());
                } else {
                    KISSmetricsAPI.sharedAPI(getResources().getString(R.string.kissmetrics_production_key), getApplicationContext());
                }
            } catch (Exception e) {
                Log.e(TAG_DEBUG, "Erro ao inicializar kissmetrics ", e);
            }
        }


        // Binding to billing is asynchronous, so mService is still null when onCreate goes on.
        inapbilling();
        // Both repositories are opened before refreshIssues and before the config reads below,
        // which use datasourcereadonly.
        datasourcereadonly = new Repository(MavenFlipApp.this, true);
        datasourcereadonly.open();
        datasourceWrite = new Repository(MavenFlipApp.this, false);
        datasourceWrite.open();
        refreshIssues();
        String multiplier = datasourcereadonly.getConfig("font_multiplier");
        // A non-numeric stored value makes Float.parseFloat throw here, and nothing catches it.
        textSizeMultiplier = multiplier.equals("") ? 1 : ((float) Float.parseFloat(multiplier) / 10f + 1);
        String webservice = getResources().getString(R.string.loginWebservice);
        Log.d("maven", "webservice = " + webservice);

        // The readerPDF flag picks the PDF controller or the default page downloader; the rest of
        // the class uses only the IDownloaderController interface.
        downloaderController = getResources().getBoolean(R.bool.readerPDF) ? new PdfController(this) : new DownloaderController(this);
        // && binds tighter than ||, so login is on when a login webservice is set or when the
        // publish URL is not v3. With an empty webservice and a v3 URL, login is off.
        loginOn = webservice != null && !webservice.isEmpty() || !isv3();
        // The language option appears only when more than one locale is configured.
        languageOn = getResources().getStringArray(R.array.locale_array).length > 1;
        newsOn = !getResources().getString(R.string.urlNews).equals("");
        aboutOn = !getResources().getString(R.string.urlAbout).equals("");
        appRelatedOn = !getResources().getString(R.string.related_app_package).equals("");

        String isLogin = datasourcereadonly.getConfig("LOGIN");
        // Unlike allowRegister below, this comparison is case-sensitive, so only exactly "TRUE"
        // turns login on.
        if (isLogin.equals("TRUE")) {
            this.isLogin = true;
        }
        String language = datasourcereadonly.getConfig("LANGUAGE");
        if (!language.equals("")) {
            setDefaultLocale(this, new Locale(language));
        }
        String allowRegisterString = datasourcereadonly.getConfig("allowRegister");
        if (allowRegisterString.equalsIgnoreCase("true")) {
            allowRegister = true;
        }
        String allowForgetRegisterString = datasourcereadonly.getConfig("allowForget");
        if (allowForgetRegisterString.equalsIgnoreCase("true")) {
            allowForget = true;
        }
        String permisiionUrlString = datasourcereadonly.getConfig("permissionsUrl");
        if (!permisiionUrlString.equalsIgnoreCase("")) {
            isPermission = true;
        }
        // The connectivity receiver is registered for the whole life of the process; a
        // registration failure is only printed.
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(broadcastReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            contactUrl = datasourcereadonly.getConfig("contactUrl");
        } catch (Exception e) {
            contactUrl = "";
        }
        if (contactUrl == null) {
            contactUrl = "";
        }
        // Arms the first auto-download alarm for the start of the next minute.
        scheduleAutoDownloadAlarm();


        Log.d("STORAGEUTILS", "" + StorageUtils.getAvailableInternalMemorySize());


        final LoginUser user = getLoginUser();
        // The token is refreshed only when stored state says the user is logged in and a non-empty
        // token is stored.
        if (this.isLogin && user != null && user.getToken() != null && !user.getToken().isEmpty()) {
            Log.d("1291", "tentando atualizar o token");
            // Casting the static context works because it is this Application instance.
            final LoginUtil loginUtil = new LoginUtil(getApplicationContext(), (MavenFlipApp) MavenFlipApp.getAppContext());
            loginUtil.setUserLogin(user);
            AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    return loginUtil.login(true, params);
                }

                @Override
                protected void onPostExecute(Boolean loginSuccess) {
                    try {

                        // On failure, the current activity is told through Login(false, ...) so
                        // its logged-in state is cleared; an IssueDetailActivity is also refreshed
                        // with update(). instanceof is false for a null activity, so in that case
                        // nothing happens. Any exception is caught and printed.
                        if (!loginSuccess) {
                            Log.d("1291", "token null");

                            if (getCurrentActivity() instanceof IssueDetailActivity) {
                                Log.d("1291", "token null - deslogando IssueDetailActivity");
                                ((MavenFlipBaseActivity) getCurrentActivity()).Login(loginSuccess, loginUtil.getUser(), loginUtil.getPassword(), loginUtil.getEmail(), loginUtil.getUserLogin(), true);
                                ((IssueDetailActivity) MavenFlipApp.this.getCurrentActivity()).update();
                            } else if (getCurrentActivity() instanceof MavenFlipBaseActivity) {
                                Log.d("1291", "token null - deslogando MavenFlipBaseActivity");
                                ((MavenFlipBaseActivity) getCurrentActivity()).Login(loginSuccess, loginUtil.getUser(), loginUtil.getPassword(), loginUtil.getEmail(), loginUtil.getUserLogin(), true);
                            }

                        } else {
                            Log.d("1291", "token != null");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
            task.execute(null, null, null);

        }

        // The player is built only when the radio flag is on. Without it, exoPlayer stays null,
        // and setPlayerUrl and playPause cannot be used.
        if (hasRadio()) {
            loadControl = new DefaultLoadControl();
            bandwidthMeter = new DefaultBandwidthMeter();
            videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), bandwidthMeter);
            extractorsFactory = new DefaultExtractorsFactory();

            exoPlayer = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector, loadControl);
            exoPlayer.addListener(new ExoPlayer.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                    if (playWhenReady) {
                        intialstage = false;
                    }
                    // The loader is shown on every state change and hidden only for state 3,
                    // ExoPlayer's ready state, so it stays visible while buffering or idle.
                    startLoader();
                    switch (playbackState) {
                        case 3:
                            stopLoader();
                            break;
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                    // Stops playback and resets the flags so the next playPause rebuilds and
                    // prepares the source; stopLoaderFail then updates the news screen.
                    exoPlayer.stop();
                    exoPlayer.setPlayWhenReady(false);
                    playPause = false;
                    intialstage = true;
                    stopLoaderFail();
                }

                @Override
                public void onPositionDiscontinuity() {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }
            });
        }
    }

    public void scheduleAutoDownloadAlarm() {

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The same request code and receiver give the same PendingIntent, so each call replaces
        // the earlier alarm instead of adding one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 123456,
                new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        Calendar cal = Calendar.getInstance();
        Log.d("AutoDownloadAlarm", " Today " + cal.get(Calendar.YEAR) + "/" + cal.get(Calendar.MONTH) + "/" + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + (cal.get(Calendar.MINUTE) + 1));
        // alarm at the start of the next minute
        cal.add(Calendar.MINUTE, 1);
        // Rounds to the start of the next minute: a call at 10:15:42.300 sets the alarm for
        // 10:16:00.000.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Log.d("AutoDownloadAlarm", " set to " + cal.get(Calendar.YEAR) + "/" + cal.get(Calendar.MONTH) + "/" + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + (cal.get(Calendar.MINUTE) + 1));
        // A one-shot RTC_WAKEUP alarm wakes the device. Rescheduling has to be done by calling
        // this method again.
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmIntent);
    }

    /*
    Desmarca as issues auto que passaram do limite configurado (ou todas, se o auto download estiver desligado)
    e apaga as ja baixadas que nao sao favoritas
     */
    public void deleteAutoDownloads() {
        // Works on the issues flagged auto, in the order the repository returns them, and clears
        // the flag on those that fall outside the configured limit.
        Log.d("1236", "APAGANDO AUTO DOWNLOADS");
        ArrayList<Issue> issues = datasourcereadonly.getAllIssueAuto();
        if (issues == null || issues.isEmpty()) {
            return;
        }
        int max = issues.size();

        // A keep value below 7 keeps value + 1 issues; a value of 7 or more keeps them all. For
        // example, 2 keeps indices 0 to 2 and clears from index 3 on.
        if (config.getKeepAvailableValue() < 7) {
            max = (config.getKeepAvailableValue() + 1);
        }

        // With auto download off, every flagged issue is cleared, whatever the keep value.
        if (!getConfig().isAutoDownload()) {
            for (int i = issues.size() - 1; i >= 0; i--) {
                if (issues.get(i).getAuto() == 1) {
                    issues.get(i).setAuto(0);

                    //tem que apagar o arquivo auto
                    datasourcereadonly.updateIssueAuto(issues.get(i));
                    // An unflagged issue is deleted from disk only when its download status is 30
                    // and it is not a favorite.
                    if (issues.get(i).getDownloadStatus() == 30 && issues.get(i).getFavority() == 0) {
                        deleteIssue(issues.get(i).getDbId());
                    }
                }

            }
        } else {
            for (int i = 0; i < issues.size(); i++) {
                if (i >= max && issues.get(i).getAuto() == 1) {
                    issues.get(i).setAuto(0);

                    //tem que apagar o arquivo auto
                    datasourcereadonly.updateIssueAuto(issues.get(i));
                    if (issues.get(i).getDownloadStatus() == 30 && issues.get(i).getFavority() == 0) {
                        deleteIssue(issues.get(i).getDbId());
                    }
                }
            }
        }
    }

    /*
   Este metodo vai verificar as issues nao baixadas e baixar
    */
    public void autoDownloadIssues() {
        // Queues every auto-flagged issue that is not yet downloaded and that the current login
        // state may open, then starts the downloader's auto-download check.
        Log.d("1236", "AUTO DOWNLOADS ISSUES");
        isAlwaysOnine = Boolean.TRUE;
        ArrayList<Issue> issues = datasourcereadonly.getAllIssueAutoNotDownloaded();
        if (issues == null || issues.isEmpty()) {
            return;
        }
        if (getConfig().isAutoDownload()) {
            for (int i = 0; i < issues.size(); i++) {
                Issue iss = issues.get(i);
                // The access value is lower-cased and compared with the resource strings. Free
                // issues always pass. "Buy" issues need a login plus one of: permissions off, buy
                // value 2 or loginOn. Subscriber issues need only a login.
                if (iss.getAcesso().toLowerCase().equals(getString(R.string.type_access_free)) || (iss.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy)) &&
                        isLogin && (!isPermission || iss.getBuy() == 2 || loginOn)) || (iss.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante)) && isLogin)) {
                    getDownloaderController().addIssueForDownload(iss.getDbId());
                    Log.d("1236", "AUTO DOWNLOAD: " + iss.getTitulo());
                }

            }
            // Called once after all issues are queued, and only when auto download is on.
            getDownloaderController().createCheckAutoDownloadRunnable();
        }
    }

    /*
  Quando a configuracao do auto download passa ser "off" ou diminuir, devemos marcar os auto = 0
  Quando passar a ser on ou aumentar, eu preciso ver quais serao marcados
   */
    public void adjustAutoIssuesAfterChange() {
        // Run after the auto-download settings change. It flags the first allowed issues as auto,
        // then deleteAutoDownloads clears the rest and autoDownloadIssues queues what is missing.
        ArrayList<Issue> issues = datasourcereadonly.getAllIssue();

        if (issues == null || issues.isEmpty()) {
            return;
        }

        for (int i = 0; i < issues.size(); i++) {

            Config conf = getConfig();
            int max = issues.size();
            // The limit is worked out the same way as in deleteAutoDownloads. For example, 10
            // issues with keep value 2 give max 3, so indices 0 to 2 are flagged. Config is read
            // from preferences again on each pass.
            if (conf.getKeepAvailableValue() < 7) {
                max = (conf.getKeepAvailableValue() + 1);
            }

            if ((conf.isAutoDownload()) && (i < max) && issues.get(i).getAuto() == 0) {
                Log.d("1236", "Setando auto download: " + issues.get(i).getTitulo());
                if (issues.get(i).getAuto() == 0) {
                    issues.get(i).setAuto(1);
                    datasourcereadonly.updateIssueAuto(issues.get(i));
                }
            }

        }


        // The order matters: clearing comes before queuing, so issues beyond the new limit are not
        // downloaded again.
        deleteAutoDownloads();
        autoDownloadIssues();
    }

    public void loadThemeImages() {
        try {
            // Each image is read from the Theme folder under the app's files directory when
            // present, else from a bundled drawable. The landscape background and publishDefault
            // both fall back to the same fundo drawable.
            File backgroundFile = new File(MavenFlipApp.this.getFilesDir() + "/Theme/fundo.jpg");
            if (backgroundFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(backgroundFile.getAbsolutePath());
                background = new BitmapDrawable(getResources(), bitmap);
            } else {
                background = MavenFlipApp.this.getResources().getDrawable(R.drawable.fundo);
            }
            File backgroundLandFile = new File(MavenFlipApp.this.getFilesDir() + "/Theme/fundo-land.jpg");
            if (backgroundLandFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(backgroundLandFile.getAbsolutePath());
                backgroundLand = new BitmapDrawable(getResources(), bitmap);
            } else {
                backgroundLand = MavenFlipApp.this.getResources().getDrawable(R.drawable.fundo);
            }
            File logoFile = new File(MavenFlipApp.this.getFilesDir() + "/Theme/logo.png");
            if (logoFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
                logo = new BitmapDrawable(getResources(), bitmap);
            } else {
                logo = MavenFlipApp.this.getResources().getDrawable(R.drawable.logo);
            }
            File publishDefaultFile = new File(MavenFlipApp.this.getFilesDir() + "/Theme/publish_default.png");
            if (publishDefaultFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(publishDefaultFile.getAbsolutePath());
                publishDefault = new BitmapDrawable(getResources(), bitmap);
            } else {
                publishDefault = MavenFlipApp.this.getResources().getDrawable(R.drawable.fundo);
            }
        } catch (Exception e) {
            System.out.println("mavenflip - Erro ao instalar temas " + e.getMessage());
            e.printStackTrace(System.out);
        }
    }

    public void registerInstallMavenId() {

        mavenID = datasourcereadonly.getConfig("MAVEN_ID");
        // Strips newlines from the stored id and writes the cleaned value back, so later URL
        // building gets a single-line key.
        if (mavenID != null && mavenID.contains("\n")) {
            datasourcereadonly.setConfig("MAVEN_ID", mavenID.replace("\n", ""));
            mavenID = mavenID.replace("\n", "");
        }
        //verifica se tem a chave da maven para o maven flip
        String url = datasourcereadonly.getConfig("installURL");

        // When an install URL is configured, registration runs only if there is no id yet and a cd
        // or ep resource is set. In either case, a push token is sent when none is stored.
        if (url != null && !url.isEmpty()) {
            if (mavenID.isEmpty()) {
                if (url != null && !url.equals("") && (
                        !getApplicationContext().getResources().getString(R.string.cd).equals("") ||
                                !getApplicationContext().getResources().getString(R.string.ep).equals("")
                )) {
                    registerInMavenFlip();
                }

            }

            // TOKEN_ID is written only after a push registration succeeds. While it is missing,
            // each call sends the stored REG_ID again, if there is one.
            String reg_id = datasourcereadonly.getConfig("TOKEN_ID");
            if (reg_id == null || reg_id.length() == 0) {
                //necessario obter a chave do push
                if (!datasourcereadonly.getConfig("REG_ID").isEmpty()) {
                    sendRegistrationIdToBackend(datasourcereadonly.getConfig("REG_ID"));
                } else {
                    //nenhum gcm foi registrado
                    Log.d("MavenFlipApp", "Nao consegui pegar o REG_ID do MyC2DM");
                }
            }
        } else {
            //verifica se tem a chave da maven para o maven news
            mavenIDNEWS = datasourcereadonly.getConfig("MAVEN_ID_NEWS");
            // Without an install URL, the news key decides instead: registration runs while it is
            // empty, and otherwise the push token is sent.
            if (mavenIDNEWS == null || mavenIDNEWS.isEmpty()) {
                registerInMavenFlip();
            } else {
                //necessario obter a chave do push
                String reg_id = datasourcereadonly.getConfig("TOKEN_ID");
                if (reg_id == null || reg_id.length() == 0) {
                    //necessario obter a chave do push
                    if (!datasourcereadonly.getConfig("REG_ID").isEmpty()) {
                        sendRegistrationIdToBackend(datasourcereadonly.getConfig("REG_ID"));
                    } else {
                        //nenhum gcm foi registrado
                        Log.d("MavenFlipApp", "Nao consegui pegar o REG_ID do MyC2DM");
                    }
                }
            }
        }


    }

    public void registerInMavenFlip() {
        //Register this phone to MavenFlip Center
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                // Runs on a background thread. It registers the device with the install endpoint,
                // stores the returned key and then sends the push token. The returned message is
                // only the task's result.
                String msg = "";
                try {
                    String registration = datasourcereadonly.getConfig("installURL");
                    String currentVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                    // The device's ANDROID_ID is used as the user name; without it, registration
                    // stops with an error message.
                    String username = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    if (username == null || username.isEmpty()) {
                        Log.e("maven", "################### NAO CONSEGUI OBTER O USERNAME ################ ");
                        msg = "Error: Nao tenho permissao para obter username";
                        return msg;
                    }

                    // Without an install URL, only the REST install call is made, using the news
                    // key.
                    if (registration == null || registration.isEmpty()) {
                        Log.d("maven", "Nao possui installurl " + username);
                        if (PushRegistrationUtil
                                .getInstance(ROOT_URL, API_KEY)
                                .addParam("chave", mavenIDNEWS)
                                .addParam("user", URLEncoder.encode(username, "UTF-8"))
                                .addParam("device", URLEncoder.encode(getDeviceName(), "UTF-8"))
                                .addParam("tipo", "I")
                                .addParam("versao", URLEncoder.encode(currentVersion, "UTF-8"))
                                .submitInstall(context)) {
                            msg = "response";
                        } else {
                            msg = "Error: URL de registro ainda nao esta ativa";
                        }
                    } else {
                        // Builds a GET URL from URL-encoded user, device and version, with type
                        // "I". cd is added when set; otherwise ep is added when set.
                        String url = registration + "?user=" + URLEncoder.encode(username, "UTF-8") + "&device=" + URLEncoder.encode(getDeviceName(), "UTF-8") + "&tipo=I&versao=" + URLEncoder.encode(currentVersion, "UTF-8");

                        if (!getApplicationContext().getResources().getString(R.string.cd).equals("")) {
                            url += "&cd=" + getApplicationContext().getResources().getString(R.string.cd);
                        } else if (!getApplicationContext().getResources().getString(R.string.ep).equals("")) {
                            url += "&ep=" + getApplicationContext().getResources().getString(R.string.ep);
                        }

                        URL registrationURL = new URL(url);
                        URLConnection conn = registrationURL.openConnection();
                        // 10-second read and 15-second connect timeouts keep the background task
                        // from hanging on a slow server.
                        conn.setReadTimeout(10000);
                        conn.setConnectTimeout(15000);
                        conn.connect();

                        InputStream is = conn.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        String line = null;
                        StringBuilder contents = new StringBuilder();
                        try {
                            while ((line = br.readLine()) != null) {
                                contents.append(line + "\n");
                            }
                        } catch (IOException e) {
                            throw e;
                        } finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // The body is read line by line and joined with newlines, which are then
                        // removed; a response "abc\ndef\n" becomes "abcdef".
                        String mavenIdResult = contents.toString();
                        mavenIdResult = mavenIdResult.replace("\n", "");
                        // The new key is stored both in the config table and in memory, so
                        // sendRegistrationIdToBackend sees it right away.
                        datasourcereadonly.setConfig("MAVEN_ID", mavenIdResult);
                        mavenID = mavenIdResult;
                        Log.d(TAG_DEBUG, "maven CHAVE GERADA : " + mavenIdResult);
                        msg = "response";

                        //API MAVEN
                        PushRegistrationUtil
                                .getInstance(ROOT_URL, API_KEY)
                                .addParam("chave", mavenIDNEWS)
                                .addParam("user", URLEncoder.encode(username, "UTF-8"))
                                .addParam("device", URLEncoder.encode(getDeviceName(), "UTF-8"))
                                .addParam("tipo", "I")
                                .addParam("versao", URLEncoder.encode(currentVersion, "UTF-8"))
                                .submitInstall(context);


                        // The push token is sent only once a REG_ID is stored; otherwise
                        // registerInstallMavenId sends it on a later run.
                        if (!datasourcereadonly.getConfig("REG_ID").isEmpty()) {
                            String push_token_ = datasourcereadonly.getConfig("REG_ID");

                            Log.d("maven", "Configuracao da chave - TOKEN = " + push_token_);
                            sendRegistrationIdToBackend(push_token_);
                        } else {
                            Log.d("maven", "Configuracao da chave - sem chave no momento");
                        }
                    }
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.d(TAG_DEBUG, "Maven erro ao registrar chave ", ex);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d(TAG_DEBUG, "Maven erro ao registrar chave ", e);
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e(TAG_DEBUG, "Maven erro ao registrar chave ", e);
                    msg = "Error :" + e.getMessage();
                }
                return msg;
            }

        };


        task.execute(null, null, null);
    }

    /**
     * True only when an active network exists and is connected; it is false while the device is
     * still connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Masks out the screen size bits; 4 is the value of SCREENLAYOUT_SIZE_XLARGE, and any other
     * value gives "undefined".
     */
    private static String getSizeName(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case 4: // Configuration.SCREENLAYOUT_SIZE_XLARGE is API >= 9
                return "xlarge";
            default:
                return "undefined";
        }
    }

    public IDownloaderController getDownloaderController() {
        return downloaderController;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * Activities register themselves here; the stored reference is replaced on each call, and null
     * is accepted.
     */
    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    /**
     * Errors such as a null activity or no focused view are caught and printed, so calling this is
     * harmless when no keyboard is shown.
     */
    public static void hideSoftKeyboard(Activity context) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideSoftKeyboard() {
        hideSoftKeyboard(this.mCurrentActivity);
    }

    /**
     * Sets the JVM default locale and updates the resources with a fresh Configuration that
     * carries only this locale.
     */
    public void setDefaultLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    public Repository getDatasourceReadonly() {
        return getDatasourcereadonly();
    }

    /**
     * Created lazily if onCreate has not yet built it; this path does not call open().
     */
    public Repository getDatasourcereadonly() {
        if (datasourcereadonly == null) {
            datasourcereadonly = new Repository(MavenFlipApp.this, true);
        }
        return datasourcereadonly;
    }

    /**
     * Depth-first: each child is deleted before its parent directory, because a directory must be
     * empty to be deleted.
     */
    void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                DeleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public void deleteIssue(int dbId) {
        // The download is cancelled first, so the downloader does not keep writing into the folder
        // that is about to be removed.
        getDownloaderController().cancelDownloadIssue(dbId);
        Issue issue = getDatasourceWrite().getIssue(dbId);
        Publish publish = getDatasourceWrite().getPublish(issue.getIdPublish());

        issue.setDownloadStatus(0);
        issue.setDownloadActual(0);
        getDatasourceWrite().deleteAllPages(issue.getDbId());
        getDatasourceWrite().updateIssueDownload(issue);
        // Issue files live under the files directory in publication cd / edition ed. Both the
        // issue and its publication must exist in the repository, or the lookups above fail.
        File dir = new File(getFilesDir() + "/" + publish.getCd() + "/" + issue.getEd() + "/");
        if (dir.exists()) {
            DeleteRecursive(dir);
        }
        Log.d("1236", "apagando issue " + issue.getTitulo());
        // Posting the event lets issue list screens reload after the delete.
        EventBus.getDefault().post(new EventUpdateIssueList());

    }

    public String getEmail() {
        return getDatasourcereadonly().getConfig("EMAIL");
    }

    public String getTipoUsuario() {
        return getDatasourcereadonly().getConfig("TIPO");
    }

    public String getUsername() {
        return getDatasourcereadonly().getConfig("USER");
    }

    /**
     * Returns the device's ANDROID_ID, the same value used as the user name in registration.
     */
    public String getDeviceKey() {
        return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Avoids repeating the manufacturer: with manufacturer "acme" and model "acme X1" the result
     * is "Acme X1", and with model "X1" it is "Acme X1" too.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Upper-cases only the first character; "x1" becomes "X1", and null or empty becomes "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Starts the push-token upload on an AsyncTask and returns at once.
     */
    public void sendRegistrationIdToBackend(String id) {
        new sendRegistrationIdToBackendASyncTask(id).execute();
    }

    public void sendPostit(PostIt postIt, Integer id) {
        new sendPostIt(postIt, id).execute();
    }

    public void onResume() {


        if (!loadingPublishs && !loadingIssues) {
        }
    }


    /**
     * Application has no onDestroy lifecycle callback, so this runs only when called directly. It
     * unbinds billing when a service is bound.
     */
    public void onDestroy() {

        if (mService != null) {
            try {
                unbindService(mServiceConn);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(BILLING_TAG, "onBilling onDestroy");
        }
    }

    /**
     * Downloads the user's permission list as XML, stores it in the repository and records how
     * many entries it has under PERMISSION_SIZE. context is later cast to MavenFlipApp, so it must
     * be this Application.
     */
    public void DownloadPermission(Context context) {
        try {
            // When validation is disabled by resource, the count is set to 0 and nothing is
            // downloaded.
            if (getResources().getBoolean(R.bool.disable_permissions_validation)) {
                //nao validar permissoes
                datasourcereadonly.setConfig("PERMISSION_SIZE", "0");
                return;
            }

            // The stored URL must already carry a query string, because the parameters below are
            // added starting with "&".
            String getpermissionUrl = datasourcereadonly.getConfig("permissionUrl");


            String username = datasourcereadonly.getConfig("USER");
            String senha = datasourcereadonly.getConfig("PASSWORD");

            //substituo o + por %20
            String urlEncodedname = URLEncoder.encode(username, "utf-8").replaceAll("\\+", "%20");
            // URLEncoder turns spaces into "+", so they are replaced with "%20"; "ana maria"
            // becomes "ana%20maria".
            String urLEncodedsenha = URLEncoder.encode(senha, "utf-8").replaceAll("\\+", "%20");
            String url = getpermissionUrl + "&username=" + urlEncodedname + "&senha=" + urLEncodedsenha;
            String cd = MavenFlipApp.this.getResources().getString(R.string.cd);
            // getString never returns null, so "&cd=" is always added, possibly with an empty
            // value.
            if (cd != null) {
                url = url + "&cd=" + cd;
            }
            Log.d("maven", "permissions = " + getpermissionUrl);
            URL urlXML = new URL(url);

            URLConnection urlConnection = urlXML.openConnection();

            //cria timeout de leitura
            int readtimeout = context.getResources().getInteger(R.integer.readtimeout);
            urlConnection.setReadTimeout(readtimeout);

            int conntimeout = context.getResources().getInteger(R.integer.conntimeout);
            urlConnection.setConnectTimeout(conntimeout);

            urlConnection.connect();

            // download the file
            InputStream input = new BufferedInputStream(urlXML.openStream());
            urlConnection.getContentLength();
            OutputStream output = context.openFileOutput("permission.xml", Context.MODE_PRIVATE);


            // The response is copied to the private file permission.xml in 50 KB chunks, and the
            // file is then read back for parsing.
            byte data[] = new byte[1024 * 50];
            int timeout;

            while ((timeout = input.read(data)) != -1) {

                output.write(data, 0, timeout);
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();
            FileInputStream fileInputStream = context.openFileInput("permission.xml");
            //processar xml, ele sera processado uma vez e fica no banco de dados
            ArrayList lista = new PermissionXmlParser().parseXml(fileInputStream);
            // A null parse result stores a count of 0. Any exception is only printed, leaving the
            // stored permissions and count as they were.
            if (lista != null) {
                MavenFlipApp app = (MavenFlipApp) context;
                datasourcereadonly = app.getDatasourcereadonly();
                datasourcereadonly.updatePermission(lista);
                datasourcereadonly.setConfig("PERMISSION_SIZE", String.valueOf(lista.size()));
            } else {
                datasourcereadonly.setConfig("PERMISSION_SIZE", "0");
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
    /**
     * index selects one of the base URLs set in onCreate: 0 is the API root and 1 is the
     * collector.
     */
    public static TDService getService(final int index, final Context context) {
        return (TDService) MultBuilderRetrofit.getService(index, context);
    }

    public static void addTV(TextView tv) {
        // Walks backwards so removing an entry does not skip the next one; views whose Activity is
        // finishing are dropped before the new view is added.
        for (int i = textViews.size() - 1; i >= 0; i--) {
            TextView old = textViews.get(i);
            if (old == null) {
                continue;
            }
            Context c = old.getContext();
            if (c instanceof Activity && ((Activity) c).isFinishing()) {
                textViews.remove(i);
            }
        }
        textViews.add(tv);
    }

    public static float getTextSizeMultiplier() {
        return textSizeMultiplier;
    }

    public static void setTextSizeMultiplier(float newsizemult) {
        textSizeMultiplier = newsizemult;
        // Each registered view gets its original size times the multiplier, in pixels; for
        // example, 30 px at 1.2 becomes 36 px. A view that is neither ScalableEditText nor
        // ScalableTextView fails the cast.
        for (int i = 0; i < textViews.size(); i++) {
            TextView tv = textViews.get(i);
            if (tv != null) {
                if (tv instanceof ScalableEditText) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((ScalableEditText) tv).getOriginalSize() * newsizemult);
                } else {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((ScalableTextView) tv).getOriginalSize() * newsizemult);
                }
            }
        }
    }

    public boolean isInitialized() {
        return isinitialized;
    }

    /**
     * Only changing the station pauses playback, marks the initial stage and builds a new source
     * from the station's URL. Preparing is left to playPause, and choosing the same index changes
     * nothing but isinitialized.
     */
    public void setPlayerUrl(int selected) {

        isinitialized = true;
        if (selectedradio != selected) {
            exoPlayer.setPlayWhenReady(false);
            intialstage = true;
            playPause = false;
            selectedradio = selected;
            mediaSource = new ExtractorMediaSource(Uri.parse(radios.get(selected).getUrl()),
                    dataSourceFactory, extractorsFactory, null, null);


        }
    }

    public void setRadios(ArrayList<Radio> radio) {

        radios = radio;
    }

    public ArrayList<Radio> getRadios() {

        return radios;
    }

    /**
     * Toggles playback. From the initial stage, it rebuilds the source for selectedradio, prepares
     * it and plays. Otherwise it resumes and tells the current activity, cast to NewsActivity, to
     * hide its loader. setPlayerUrl must run first so selectedradio is a valid index.
     */
    public void playPause() {

            if (!playPause) {

                if (intialstage) {

                    mediaSource = new ExtractorMediaSource(Uri.parse(radios.get(selectedradio).getUrl()),
                            dataSourceFactory, extractorsFactory, null, null);

                    exoPlayer.prepare(mediaSource);
                    exoPlayer.setPlayWhenReady(true);

                } else {
                    exoPlayer.setPlayWhenReady(true);
                    ((com.maven.noticias.NewsActivity) ((MavenFlipApp) MavenFlipApp.getAppContext()).getCurrentActivity()).stoploader();
                }

                playPause = true;
            } else {
                pause();
            }
    }

    /**
     * Safe to call when no player was built; it only stops playback, without releasing the player.
     */
    public void pause() {
        try {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(false);
                playPause = false;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These loader helpers act on the NewsActivity stored by setNewsActivity; with none stored,
     * the exception is caught and printed.
     */
    public void startLoader() {
        try {
            ((MavenFlipApp) MavenFlipApp.getAppContext()).getNewsActivity().showloader();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopLoader() {
        try {
            ((MavenFlipApp) MavenFlipApp.getAppContext()).getNewsActivity().stoploader();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopLoaderFail() {
        try {
            ((MavenFlipApp) MavenFlipApp.getAppContext()).getNewsActivity().stoploaderfail();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLatitude(double latitude) {
        MavenFlipApp.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        MavenFlipApp.longitude = longitude;
    }

    public void setLastLocation(Location location) {
        MavenFlipApp.lastLocation = location;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getLatitudeString() {
        return String.valueOf(latitude);
    }

    public String getLongitudeString() {
        return String.valueOf(longitude);
    }

    /**
     * Always true in practice, since the coordinates start at 0.0 and are never set to null in
     * this class.
     */
    public boolean hasCoordinates() {
        return latitude != null && longitude != null;
    }

    /**
     * Copies the last fix known to SmartLocation into the static fields; if there is no fix yet,
     * getLastLocation returns null and this call throws.
     */
    public void updateAllLocations(){

        lastLocation = getGPSsmart().location().getLastLocation();
        longitude = lastLocation.getLongitude();
        latitude = lastLocation.getLatitude();

    }

    public void startGPSsmart() {

        // Does nothing unless the GPS resource flag is on.
        if (!hasGps()) return;

            SmartLocation.with(context).location().start(new OnLocationUpdatedListener() {
                @Override
                public void onLocationUpdated(Location location) {
                    // registers only after moving at least gpsRange from the last registered location
                    if (lastLocation != null && lastLocation.distanceTo(location) >= gpsRange) {
                        // A location is registered only once lastLocation is set and the device
                        // has moved at least gpsRange meters from it. With the default 5000, a 4.9
                        // km move is ignored and a 5.2 km move is sent.
                        registerId(location);
                    }
                }
            });

    }

    public void registerId(final Location location) {

        Log.d("debug gps", "ID = " + session.getUserService().getId());
        // Sent only when the session has a user-service id.
        if (!session.getUserService().getId().equalsIgnoreCase("")) {

            // The request body uses the stored latitude and longitude fields, not the location
            // argument.
            RegisterLocation registerLocation = ((MavenFlipApp) getApplicationContext()).getRegisterLocation();

            // Index 1 targets the collector URL, with the authorization string resource as the
            // first argument.
            getService(1, this).registerLocation(getString(R.string.authorization), registerLocation).enqueue(new Callback<Object>() {
                @Override
                public void onResponse(Response<Object> response, Retrofit retrofit) {

                    if (response.body() != null) {
                        Log.d("debug gps", "response = " + response.body().toString());
                        response.body().toString();
                        // The new point becomes the reference for the distance check only after a
                        // non-null response body, so a failed call keeps the old reference.
                        lastLocation = location;
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    t.printStackTrace();
                }
            });

        }

    }

    public void readplus() {

        if (!session.getUserService().getId().equalsIgnoreCase("")) {

            // Sends a "reader" metadata entry with a fixed value string and the current local time
            // for the session user.
            Metadata metaData = new Metadata(session.getUserService().getId(), "reader", "{+}1", getCurrentTime());

            getService(1, this).metaData(getString(R.string.authorization), metaData).enqueue(new Callback<Object>() {
                @Override
                public void onResponse(Response<Object> response, Retrofit retrofit) {

                    if (response.body() != null) {
                        response.body().toString();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    t.printStackTrace();
                }
            });

        }

    }

    public void registerLoginUserService() {

        String name = session.getUserDetails().getName();
        // Needs both a user-service id and a user name; without either, nothing is sent.
        if (!session.getUserService().getId().equalsIgnoreCase("") && name != null) {

            Metadata metaData = new Metadata(session.getUserService().getId(), "username", session.getUserDetails().getName(), getCurrentTime());

            getService(1, MavenFlipApp.this).metaData(getString(R.string.authorization), metaData).enqueue(new Callback<Object>() {
                @Override
                public void onResponse(Response<Object> response, Retrofit retrofit) {

                    if (response.body() != null) {
                        response.body().toString();

                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    t.printStackTrace();
                }
            });
        }

    }

    public SmartLocation getGPSsmart() {
        return SmartLocation.with(context);
    }

    public void stopGPSsmart() {
        SmartLocation.with(context).location().stop();
    }

    /**
     * Formats local time as year-month-day, "T", then 24-hour hours, minutes and seconds, with no
     * time zone offset.
     */
    public String getCurrentTime() {
        DateFormat df = new DateFormat();
        return df.format("yyyy-MM-dd'T'HH:mm:ss", new java.util.Date()).toString();
    }

    /**
     * Copies the user-service fields from the session and pairs them with the stored static
     * coordinates, which are 0.0 until a location is stored.
     */
    public RegisterLocation getRegisterLocation() {

        RegisterLocation register = new RegisterLocation();
        RegisterLocation.User user = new RegisterLocation.User();
        user.setId(session.getUserService().getId());
        user.setDeviceKey(session.getUserService().getDeviceKey());
        user.setCid(session.getUserService().getCid());
        user.setRegDate(session.getUserService().getRegDate());
        user.setUpdDate(session.getUserService().getUpdDate());
        user.setLastIp(session.getUserService().getLastIp());
        user.setDateDeleted(session.getUserService().getDateDeleted());

        RegisterLocation.UserLocation location = new RegisterLocation.UserLocation();
        location.setLongitude(((MavenFlipApp) getApplicationContext()).getLongitude());
        location.setLatitude(((MavenFlipApp) getApplicationContext()).getLatitude());

        register.setUser(user);
        register.setUserLocation(location);

        return register;
    }

    /**
     * True when the products_array resource has at least one entry; it does not query the billing
     * service.
     */
    public boolean hasSubscriptions() {

        ArrayList<String> skuList = new ArrayList<String>();
        boolean hasSubs = false;
        String[] skuAux = getResources().getStringArray(R.array.products_array);
        for (String notificaton : skuAux) {
            skuList.add(notificaton);

        }

        if (skuList.size() > 0) {
            hasSubs = true;
        }

        return hasSubs;
    }

    /**
     * Clears the product lists, then binds to the Play Store billing service. onServiceConnected
     * runs later on the main thread, once the bind completes.
     */
    public void inapbilling() {
        subsArray = new ArrayList<String>();
        subs = new ArrayList<SkuDetails>();

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                // After the binder is wrapped, the configured product ids are appended to
                // subsArray and queried first as subscriptions, then as in-app items, through
                // billing API version 3.
                mService = IInAppBillingService.Stub.asInterface(service);
                String[] skuAux = getResources().getStringArray(R.array.products_array);
                for (String notificaton : skuAux) {
                    subsArray.add(notificaton);
                }

                if (subsArray != null && subsArray.size() > 0) {
                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", subsArray);

                    Bundle skuDetails = null;
                    try {
                        skuDetails = MavenFlipApp.mService.getSkuDetails(3, getPackageName(), "subs", querySkus);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // Response code 0 means the query succeeded. Each DETAILS_LIST entry is parsed
                    // as JSON and kept as a SkuDetails in subs, and an entry that fails to parse
                    // is skipped.
                    if (skuDetails != null && skuDetails.getInt("RESPONSE_CODE") == 0) {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                        for (String thisResponse : responseList) {
                            try {
                                JSONObject object = new JSONObject(thisResponse);
                                String sku = object.getString("productId");
                                String price = object.getString("price");
                                SkuDetails se = new SkuDetails("subs", object.toString());
                                subs.add(se);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        int qty = subs.size();

                    }
                    Log.d(BILLING_TAG, "SUBS " + subs.toString());
                }

                // The in-app query parses product id and price but does not keep any result.
                if (subsArray != null && subsArray.size() > 0) {
                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", subsArray);
                    Bundle skuDetails = null;
                    try {
                        skuDetails = MavenFlipApp.mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if (skuDetails != null && skuDetails.getInt("RESPONSE_CODE") == 0) {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                        for (String thisResponse : responseList) {
                            try {
                                JSONObject object = new JSONObject(thisResponse);
                                String sku = object.getString("productId");
                                String price = object.getString("price");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };


        // The intent is limited to the Play Store package, so only its billing service can bind.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

    }

    public static void cancelSubs(String key) {

    }

    public static IInAppBillingService getIabService() {
        return mService;
    }

    public static List<SkuDetails> getSubs() {
        return subs;
    }

    /**
     * Asks the billing service for owned subscriptions; any purchase found turns on the in-memory
     * login flag.
     */
    public boolean hasActiveSubscription() {
        boolean hasSubs = false;
        ArrayList<String> purchaseDataList = new ArrayList<String>();
        ArrayList<String> ownedSkus = new ArrayList<String>();

        // Binding is asynchronous and its callback runs later on the main thread, so right after
        // this call mService is normally still null and the method returns false. A later call can
        // succeed.
        if (mService == null) inapbilling();

        try {
            if (mService == null) {
                return false;
            }

            // Only the first page of purchases is read; a RemoteException leaves the lists empty,
            // so the result is false.
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "subs", "");

            purchaseDataList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");


        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (!this.isLogin() && purchaseDataList != null && purchaseDataList.size() > 0) {
            this.isLogin = true;
        }

        if (purchaseDataList != null && purchaseDataList.size() > 0) {
            hasSubs = true;
        }

        return hasSubs;
    }

    /**
     * NotificationChannel exists only from API 26. Each call builds a new channel and replaces the
     * static one, with lights, vibration and a fixed vibration pattern.
     */
    public static NotificationChannel getChannel(){

        channel = new NotificationChannel("channel_id", "channel_name", NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        String description = "channel_description";
        channel.setDescription(description);
        return channel;
    }

    /**
     * getTracker gives CLIENT_TRACKER its own property; the other three names share the
     * exception-reporting property.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
        CLIENT_TRACKER,
    }

    /**
     * Sends the push token to the push endpoint or the REST API. Each instance carries one token.
     */
    private class sendRegistrationIdToBackendASyncTask extends AsyncTask<Void, Void, Void> {
        String id = "";

        public sendRegistrationIdToBackendASyncTask(String _id) {
            id = _id;

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                Log.d("maven", "push registration " + mavenID + " ou " + mavenIDNEWS);
                // Nothing is sent until one of the keys exists, so a token sent before
                // registration finishes is dropped.
                if (mavenID.isEmpty() && mavenIDNEWS.isEmpty()) {
                    Log.d("maven debug", "SEM MAVEN ID: Ainda n\u00e3o registrado na Maven.");
                    return null;
                }
                String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String pushurl = datasourcereadonly.getConfig("pushURL");
                Log.d("maven", "push registration for " + pushurl);
                // Without a configured push URL, only the REST authorize call is made, and
                // TOKEN_ID is not stored.
                if (pushurl == null || pushurl.isEmpty()) {
                    //API MAVEN
                    PushRegistrationUtil
                            .getInstance(ROOT_URL, API_KEY)
                            .addParam("chave", mavenIDNEWS)
                            .addParam("user", URLEncoder.encode(android_id, "UTF-8"))
                            .addParam("token", id)
                            .submitAuthorize(context);
                } else {
                    // Adds key and token, plus cd or ep when set (cd takes priority), and always
                    // the device's ANDROID_ID as username.
                    String getUrl = pushurl;
                    if (!getResources().getString(R.string.cd).isEmpty()) {
                        getUrl += "?chave=" + mavenID + "&token=" + id + "&cd=" + getResources().getString(R.string.cd);
                    } else if (!getResources().getString(R.string.ep).isEmpty()) {
                        getUrl += "?chave=" + mavenID + "&token=" + id + "&ep=" + getResources().getString(R.string.ep);
                    } else {
                        getUrl += "?chave=" + mavenID + "&token=" + id;
                    }

                    getUrl = getUrl + "&username=" + android_id;

                    URL url = new URL(getUrl);
                    Log.d(TAG_DEBUG, getUrl);

                    URLConnection conn = url.openConnection();
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.connect();

                    // The response body is read only to complete the request; its content is not
                    // used.
                    InputStream is = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line = null;
                    StringBuilder contents = new StringBuilder();
                    try {
                        while ((line = br.readLine()) != null) {
                            contents.append(line + "\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.d("maven", "TOKEN GCM PUSH: " + id);
                    // Storing TOKEN_ID stops registerInstallMavenId from sending the token again;
                    // the same token is then also sent to the REST API.
                    if (id != null && id.length() > 0) {
                        datasourcereadonly.setConfig("TOKEN_ID", id);
                        datasourcereadonly.setConfig("DEVICE_ID", android_id);

                        //API MAVEN
                        PushRegistrationUtil
                                .getInstance(ROOT_URL, API_KEY)
                                .addParam("chave", mavenIDNEWS)
                                .addParam("user", URLEncoder.encode(android_id, "UTF-8"))
                                .addParam("token", id)
                                .submitAuthorize(context);
                    }
                }

            } catch (Exception ex) {
                Log.e("maven", "Error :" + ex.getMessage(), ex);
            }
            return null;
        }
    }

    /**
     * Sends one post-it note for a page to the configured post-it endpoint and stores the id the
     * server returns. It runs only once a key is registered.
     */
    public class sendPostIt extends AsyncTask<Void, Void, Void> {

        private final PostIt postIt;
        private final Integer pageid;

        public sendPostIt(PostIt p, Integer id) {
            postIt = p;
            this.pageid = id;

        }

        String msg = "msg";

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                if (mavenID.isEmpty()) {
                    System.out.println("SEM MAVEN ID: Ainda n\u00e3o registrado na Maven.");
                    return null;
                }
                String postItUrl = datasourcereadonly.getConfig("postIt");
                ArrayList<Issue> postits = datasourcereadonly.getAllPostIts();

                PostItJson postItJson = new PostItJson();
                postItJson.setChave(mavenID);
                postItJson.setDevice(getDeviceName());
                postItJson.setPg(String.valueOf(pageid));
                postItJson.setDescricao(postIt.getText());
                postItJson.setTop(String.valueOf(postIt.getY()));
                postItJson.setLeft(String.valueOf(postIt.getX()));
                // Size is fixed at 100 by 100 and the type at "P"; position comes from the note's
                // X and Y.
                postItJson.setHeight("100");
                postItJson.setWidth("100");
                postItJson.setTipo("P");

                // The note is sent as a one-element JSON array, URL-encoded into the "data" query
                // parameter of a GET request.
                String json = "[" + new Gson().toJson(postItJson) + "]";
                getpostids(postItUrl, URLEncoder.encode(json, "UTF-8"));

            } catch (Exception ex) {
                msg = "Error :" + ex.getMessage();
            }
            return null;
        }


        /**
         * Any failure, including a parse error on the response, is caught by the caller, and only
         * msg is set.
         */
        private void getpostids(String postItUrl, String text) throws IOException {
            URL url = new URL(postItUrl + "?data=" + text);
            Log.d(TAG_DEBUG, "POSTIT: " + postItUrl + "?data=" + text);
            URLConnection conn = url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.connect();

            InputStream is = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            StringBuilder contents = new StringBuilder();
            try {
                while ((line = br.readLine()) != null) {
                    contents.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String response = contents.toString().replace("\n", "");
            System.out.println("postid: " + response);
            // Keeps the text after the first colon, up to the next double quote. For the response
            // a:57"b, the stored id is 57. A response with no colon throws, and the caller catches
            // it.
            String newId = response.split(":")[1].split("\"")[0];
            datasourceWrite.updatePostItId(postIt.getDbId(), newId);
        }
    }
}
