/*
 * Shows either a news article or a bare URL in a WebView, with toolbar extras for comments,
 * favorites, font size and sharing. A factory method stores the News or URL plus an access token
 * in the arguments. onCreate reads them back, preferring saved state. onCreateView then either
 * restores the WebView or loads the page with a shared header map. onSaveInstanceState writes the
 * same keys plus the WebView state, so a recreated fragment follows the same path. Geolocation
 * prompts from the page are held in two fields until the runtime permission result answers them.
 */
package com.maven.noticias.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.minimize.com.seek_bar_compat.SeekBarCompat;

import br.com.csergipe.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;
import com.maven.noticias.WebViewActivity;
import com.maven.noticias.model.News;
import com.maven.noticias.util.AnalyticsApplication;
import com.maven.noticias.util.NetworkHelper;
import com.maven.noticias.util.ProgressLoader;

import java.math.BigDecimal;
import java.util.HashMap;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewFragment extends Fragment {

    public static final String NEWS = "news";
    public static final String URL= "url";
    public static final String ACESS_TOKEN = "access-token";
    private WebView webview;
    public static final String TAG = "webview - %url";
    private News news;
    private String url;
    private Repository dataSource;
    private boolean isFav;
    private ProgressLoader pLoader;
	private String acessToken;
    Bundle save;
    public static Tracker tracker;

	private boolean exit = false;
	private String geoOrigin;
	private GeolocationPermissions.Callback geoCallback;
    /**
     * Static map shared by every instance of this fragment; each onCreateView overwrites its
     * access-token entry and merges in the app's headers, so the last created view's values win
     * for all.
     */
    private static final HashMap<String, String> headers = new HashMap<String, String>();

    static {
        headers.put("access-type", "app");
    }

    /**
     * Substitutes the URL into the tag pattern, e.g. "x" gives "webview - x".
     */
    public static String getStringTag(String url) {
        return TAG.replace("%url", url);
    }

    /**
     * Arguments hold the News under NEWS; onCreate treats a non-null NEWS entry as article mode.
     */
    public static WebViewFragment newInstance(News news, String acessToken) {
        WebViewFragment mFragment = new WebViewFragment();
        Bundle mBundle = new Bundle();
        mBundle.putSerializable(NEWS, news);
		mBundle.putString(ACESS_TOKEN, acessToken);

		mFragment.setArguments(mBundle);
        return mFragment;
    }

	/**
	 * URL mode: NEWS is absent, so onCreate falls through to reading URL.
	 */
	public static WebViewFragment newInstance(String url, String acessToken) {
		WebViewFragment mFragment = new WebViewFragment();
		Bundle mBundle = new Bundle();
		mBundle.putSerializable(URL, url);
		mBundle.putString(ACESS_TOKEN, acessToken);

		mFragment.setArguments(mBundle);
		return mFragment;
	}

    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = new AnalyticsApplication();
        tracker = application.getDefaultTracker();

        // Set screen name.
        tracker.setScreenName("webViewFragment");

        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Clear the screen name field when we're done.
        tracker.setScreenName("");
        // Saved state takes precedence over arguments, and the bundle is kept so onCreateView can
        // restore the WebView instead of reloading the page.
        if (save != null) {
            this.save = save;
            if (save.getSerializable(NEWS) != null)
                news = (News) save.getSerializable(NEWS);
            else
                url = save.getString(URL);
			acessToken = save.getString(ACESS_TOKEN);
        } else if (getArguments() != null) {
            if (getArguments().getSerializable(NEWS) != null)
                news = (News) getArguments().getSerializable(NEWS);
            else
                url  = getArguments().getString(URL);
			acessToken = getArguments().getString(ACESS_TOKEN);
        }
        // The repository and favorite flag exist only in article mode; toggleFav relies on both
        // being set.
        if (news != null) {
            // Requires the application context to be a MavenFlipApp.
            dataSource = ((MavenFlipApp) getActivity().getApplicationContext()).getDatasourceWrite();
            isFav = dataSource.isNewsFav(news.getId());
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView state shares the bundle with the NEWS/URL/token keys, which the later
        // onCreate/onCreateView pair reads back.
        webview.saveState(outState);
        if (news != null)
            outState.putSerializable(NEWS, news);
        else
            outState.putString(URL, url);
        outState.putString(ACESS_TOKEN, acessToken);
        super.onSaveInstanceState(outState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        if (news != null) {
	        // Assumes the host activity is a WebViewActivity exposing its toolbar.
	        final Toolbar mActionBarToolbar = ((WebViewActivity) getActivity()).getToolbar();
	        View includedLayout = mActionBarToolbar.findViewById(R.id.comment_container);
	        includedLayout.setVisibility(View.VISIBLE);
	        TextView commentsTextView =
		        (TextView) mActionBarToolbar.findViewById(R.id.comment_count);
	        TextView commentsStringTV = (TextView) mActionBarToolbar.findViewById(R.id.comment_text);
	        final RelativeLayout commentsButton =
		        (RelativeLayout) mActionBarToolbar.findViewById(R.id.comment_button);

	        if (news.doesPermitComms()) {
		        commentsButton.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
				        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

				        }
			        }
		        });

		        commentsTextView.setText(String.valueOf(news.getCommentsCount()));
		        // For 0 the count view shows the "comentar" string and the label is blanked; for 1
		        // the label is singular; for anything else, e.g. 5, the label is plural next to
		        // "5".
		        switch (news.getCommentsCount()) {
			        case 0:
				        commentsStringTV.setText("");
				        commentsTextView.setText(R.string.comentar);
				        break;
			        case 1:
				        commentsStringTV.setText(R.string.comentario);
				        break;
			        default:
				        commentsStringTV.setText(R.string.comentarios);
		        }

		        if (commentsTextView != null) {
			        MavenFlipApp.addTV(commentsTextView);
		        }
		        if (commentsStringTV != null) {
			        MavenFlipApp.addTV(commentsStringTV);
		        }
	        } else {
		        // INVISIBLE keeps the button's space in the toolbar layout.
		        commentsButton.setVisibility(View.INVISIBLE);
	        }
        }

        webview = (WebView) view.findViewById(R.id.webview);
        pLoader = new ProgressLoader(getActivity());
	    // Set before the page load below, so the initial request carries the token and any
	    // application headers; application headers are merged last and replace any key they share.
	    headers.put("access-token", acessToken);
	    if(((MavenFlipApp) MavenFlipApp.getAppContext()).getHeader() != null)
		    headers.putAll(((MavenFlipApp) MavenFlipApp.getAppContext()).getHeader());

        // Uses the bundle captured in onCreate, not the savedInstanceState parameter.
        if(save != null)
	        webview.restoreState(save);
        else {
	        if(news != null)
		        webview.loadUrl(news.getUrl(), headers);
	        else
		        webview.loadUrl(url, headers);

        }

        setHasOptionsMenu(true);
        WebSettings settings;

        // Settings are applied after loadUrl/restoreState has been called in the same pass.
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.setWebViewClient(new GeoWebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setGeolocationEnabled(true);
        webview.setWebChromeClient(new GeoWebChromeClient());

        settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);

        // enabling the offline dom storage system
        settings.setDomStorageEnabled(true);
        settings.setAppCachePath(MavenFlipApp.getAppContext().getCacheDir().getAbsolutePath());
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setJavaScriptEnabled(true);
        // The cache mode is decided once per view creation: normal loading when online, cached
        // content preferred when offline.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (!NetworkHelper.isConnected(getActivity())) {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // An id of 0 selects the menu variant without the favorite item.
        if (news != null && news.getId() != 0)
            inflater.inflate(R.menu.web_menu, menu);
        else
            inflater.inflate(R.menu.web_menu_no_fav, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only the first item gets the favorite or unfavorite icon, reflecting isFav at the
            // moment the menu is built.
            if (i == 0 && news != null) {
                if (isFav)
                    item.setIcon(R.drawable.ic_favorite_24dp);
                else
                    item.setIcon(R.drawable.ic_unfavorite_24dp);
            }
            // Every item's icon is wrapped and tinted with the news button color.
            Drawable drawable = DrawableCompat.wrap(item.getIcon());
            DrawableCompat.setTint(drawable, getResources().getColor(R.color.news_buttons_color));
            item.setIcon(drawable);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The font item's view serves as the anchor for the popup.
        View anchorView = getActivity().findViewById(R.id.font);
        if (item.getItemId() == R.id.fav) {
            toggleFav();
        } else if (item.getItemId() == R.id.font) {
            openFontSizePopup(anchorView);
        } else if (item.getItemId() == R.id.share) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            // Add data to the intent, the receiving app will decide
            // what to do with it.
            intent.putExtra(Intent.EXTRA_TEXT, news != null ? news.getUrl() : url);
            startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only reachable through the fav menu item, which exists only when news is non-null, so
     * dataSource is set.
     */
    private void toggleFav() {
        news.setFavorite(!isFav);
        if (isFav) {
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Favorite")
                            .setAction("unfavorite")
                            .setLabel("id: " + news.getId() + "Title: " + news.toString())
                            .build()

            );
            dataSource.unsetNewsAsFav(news);
        } else {
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Favorite")
                            .setAction("favorite")
                            .setLabel("id: " + news.getId() + "Title: " + news.toString())
                            .build()

            );
            // Favoriting stores the news record first and then marks it; unfavoriting only unmarks
            // it.
            dataSource.createNews(news);
            dataSource.setNewsAsFav(news);
        }
        // isFav is flipped after the repository write. The menu is then rebuilt, so
        // onCreateOptionsMenu redraws the icon from the new value.
        isFav = !isFav;
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Text zoom captured on first popup use; slider positions are offsets from it rather than from
     * the current zoom.
     */
    private int defaultFontZoom;
    public void openFontSizePopup(View anchorView) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View layout =  layoutInflater.inflate(R.layout.popup_font, null);
        SeekBarCompat seekbar = (SeekBarCompat) layout.findViewById(R.id.seek_bar);
        if (defaultFontZoom == 0)
            defaultFontZoom = webview.getSettings().getTextZoom();
        // Maps the app text multiplier to a slider step: 1.3 becomes about 0.3 as an exact double,
        // rounds to 0.3, then 3.0, so progress 3.
        BigDecimal ip = new BigDecimal((double) MavenFlipApp.getTextSizeMultiplier() - 1);
        ip = ip.setScale(1, BigDecimal.ROUND_HALF_UP);
        ip = ip.multiply(new BigDecimal(10));
        seekbar.setProgress(ip.intValue());
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Each step adds 10 percent to the captured zoom, e.g. base 100 at progress 3
                // gives 130; progress 0 restores the base.
                if (progress == 0)
                    webview.getSettings().setTextZoom(defaultFontZoom);
                else
                    webview.getSettings().setTextZoom(defaultFontZoom + progress * 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        PopupWindow popupWindow =new PopupWindow(layout , ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(getActivity().getResources().getColor(android.R.color.transparent));
        popupWindow.setBackgroundDrawable(colorDrawable);
        // Outside touches go to the popup window so that tapping elsewhere can close it.
        popupWindow.setOutsideTouchable(true);

        // Drops the popup below the anchor, shifted 50 px right and 30 px up.
        popupWindow.showAsDropDown(anchorView,50  , -30);
    }

    /**
     * Valid only after onCreateView has created the WebView.
     */
    public WebSettings getSettings() {
        return webview.getSettings();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Steps the WebView's history back if possible. It returns true only when that happened and
     * exit is false, so the caller knows the back press was consumed.
     */
    public boolean goBack() {
        boolean canGoBack = webview.canGoBack();
	    if(canGoBack) {
		    webview.goBack();
	    }
        return canGoBack && ! exit;

    }

	/**
	 * The request code is not checked; any result answers the pending geolocation prompt. Access
	 * is granted only if the first result is PERMISSION_GRANTED, and the choice is not retained.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (geoCallback != null) {
			geoCallback.invoke(geoOrigin, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED, false);
			// Cleared so that a later permission result cannot answer the same prompt twice.
			geoCallback = null;
		}
	}

	/**
	 * Keeps every navigation inside this WebView; returning true marks the URL as handled. Pages
	 * reached this way load without the header map.
	 */
	public class GeoWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * Bridges the WebView's geolocation prompt to the Android runtime location permission.
	 */
	public class GeoWebChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
		                                               final GeolocationPermissions.Callback callback) {
			// When the permission is already held, the prompt is answered immediately in the else
			// branch.
			if (ContextCompat
				.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
				// answered in onRequestPermissionsResult
				geoOrigin = origin;
				// Stored so onRequestPermissionsResult can answer this prompt after the
				// asynchronous dialog.
				geoCallback = callback;

				// Should we show an explanation?
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
				                                                        Manifest.permission.ACCESS_FINE_LOCATION)) {

					// Show an explanation to the user *asynchronously* -- don't block
					// this thread waiting for the user's response! After the user
					// sees the explanation, try again to request the permission.

					new AlertDialog.Builder(getActivity())
						.setMessage("Teste de mensagem")
						.setNeutralButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The fragment's own requestPermissions is used, so the result
								// arrives in this fragment's onRequestPermissionsResult.
								requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
							}

						}).show();

				} else {

					// No explanation needed, we can request the permission.

					requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);

				}

			} else {
				// Grants the origin for this prompt only; false means the WebView does not
				// remember the decision.
				callback.invoke(origin, true, false);
			}
		}
	}
}
