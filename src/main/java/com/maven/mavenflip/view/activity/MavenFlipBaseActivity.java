/*
 * Shared base activity for the app's screens. In onCreate it picks a light or dark theme from the
 * current theme id and the app theme's system-bar flag. In onStart it applies the orientation
 * background, an optional centered-logo action bar and a screen-view analytics hit. Most other
 * methods are menu or view click handlers that start other activities, open URLs in a web view or
 * show login and language dialogs. Login and logout write login state into the application's
 * config store and the "label" preferences, then refresh the current list screen from an AsyncTask
 * callback, while issue opening routes to the detail screen, the reader or the billing flow by
 * download status, reader type and purchase state.
 */
package com.maven.mavenflip.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.facebook.login.LoginManager;
import com.github.fernandodev.easyratingdialog.library.EasyRatingDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.maven.common.push.PushGCMOpenAction;
import com.maven.common.push.PushGCMUtil;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.downloader.pdf.PdfFileExecute;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.AdvancedWebViewActivity;
import com.maven.mavenflip.util.BillingError;
import com.maven.mavenflip.util.BillingUtil;
import com.maven.mavenflip.util.FirebaseAnalyticsUtil;
import com.maven.mavenflip.util.KissmetricsUtil;
import com.maven.mavenflip.util.SessionManager;
import com.maven.mavenflip.view.activity.issueList.IssueListActivity;
import com.maven.mavenflip.view.adapter.IssueAdapter;
import com.maven.mavenflip.view.adapter.IssueNewAdapter;
import com.maven.mavenflip.view.dialog.LanguageDialog;
import com.maven.mavenflip.view.dialog.LoginDialogCPF;
import com.maven.mavenflip.view.dialog.LoginDialogNew;
import com.maven.mavenflip.view.dialog.LoginDialogSplash;
import com.maven.noticias.WebViewActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses inherit every handler here, and several methods test the runtime subclass with
 * instanceof (ViewActivity, ListIssueActivity, IssueListActivity, ListPublishActivity and others)
 * to choose a help URL or what to refresh. A new screen may therefore need a branch in those
 * chains.
 */
public class MavenFlipBaseActivity extends AppCompatActivity {

	public static Tracker easyTracker = null;
	/**
	 * Application context cast to MavenFlipApp in onCreate. It is null until onCreate has run, and
	 * almost every handler below dereferences it.
	 */
	protected MavenFlipApp App;
	/**
	 * Taken from App.getDatasourceReadonly() in onCreate. It is also used for setConfig calls such
	 * as the LANGUAGE value and the download reset in openIssue.
	 */
	private Repository datasource;
	private EasyRatingDialog easyRatingDialog;
	/**
	 * True when the activity was created in landscape. It is public so subclasses can read it, and
	 * onStart uses it to choose App.backgroundLand over App.background.
	 */
	public boolean landscapeStart;
	/**
	 * Position and view of the last adapter click, stored by the adapter variant of openIssue.
	 */
	private int selectPosition;
	private View selectView;
	/**
	 * Kept so onActivityResult can forward the Google sign-in result to the dialog that started
	 * it. It stays null until openLogin takes the loginWebservice branch.
	 */
	private LoginDialogNew loginDialogNew;
	private static final int RC_GOOGLE_PLUS_SIGN_IN = 100;
	/**
	 * Currently highlighted help-page indicator and the help pager it drives. clickHelp uses both
	 * without a null check.
	 */
	private ImageView lastHelpPage;
	private ViewPager vHelpPager;
	/**
	 * Assigned by subclasses to the view that receives the orientation background in onStart. If
	 * it is left null, no background is applied.
	 */
	public View viewBackground;
	/**
	 * Set to true when onStart promotes a layout Toolbar to support action bar. It then suppresses
	 * the custom actionbar_layout view.
	 */
	boolean isToolbar = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ANALYTICS", "Setting screen name: "
				+ this.getClass().getSimpleName());

		// The application class must be MavenFlipApp, otherwise this cast throws
		// ClassCastException before anything else is set up.
		App = (MavenFlipApp) getApplicationContext();
		datasource = App.getDatasourceReadonly();

	    /* Configura se começa em retrato ou paisagem */
		int orientation = this.getResources().getConfiguration().orientation;
		Configuration config = this.getResources().getConfiguration();
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
			this.landscapeStart = true;
		else
			this.landscapeStart = false;

		try {
			// getThemeResId is looked up and called by reflection on ContextThemeWrapper. If
			// lookup or invocation fails, the exception is printed and the activity keeps the
			// theme it started with.
			Method getThemeResId = ContextThemeWrapper.class
					.getMethod("getThemeResId");
			getThemeResId.setAccessible(true);

			// With a white system bar, AppBaseTheme and AppBaseTheme_Light map to
			// AppBaseTheme_Light, and the MyLight and Dark NoActionBar themes map to
			// MyLight_NoActionBar. Any other theme falls back to the full-screen light theme.
			if (App.mavenTheme!=null && App.mavenTheme.getSystemBarWhite())
			{
				if (Integer.valueOf(((Integer) getThemeResId.invoke(this)))
						.equals(R.style.AppBaseTheme_Light)
						|| Integer.valueOf(((Integer) getThemeResId.invoke(this)))
						.equals(R.style.AppBaseTheme)) {
					setTheme(R.style.AppBaseTheme_Light);
				}
				else if (Integer.valueOf(((Integer) getThemeResId.invoke(this)))
						.equals(R.style.Theme_AppCompat_MyLight_NoActionBar)
						|| Integer.valueOf(((Integer) getThemeResId.invoke(this)))
						.equals(R.style.Theme_AppCompat_Dark_NoActionBar)) {
					setTheme(R.style.Theme_AppCompat_MyLight_NoActionBar);
				}
				else
				{
					setTheme(R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
				}
			}
			else
			{
				// Without an app theme or with a non-white bar, the same pairs map to their dark
				// counterparts. For example, an activity declared with
				// Theme_AppCompat_MyLight_NoActionBar ends up on Theme_AppCompat_Dark_NoActionBar.
				if (Integer.valueOf(((Integer) getThemeResId.invoke(this)))
						.equals(R.style.AppBaseTheme_Light)
						|| Integer.valueOf(((Integer) getThemeResId.invoke(this)))
						.equals(R.style.AppBaseTheme)) {
					setTheme(R.style.AppBaseTheme);
				}
				else if (Integer.valueOf(((Integer) getThemeResId.invoke(this)))
						.equals(R.style.Theme_AppCompat_MyLight_NoActionBar)
						|| Integer.valueOf(((Integer) getThemeResId.invoke(this)))
						.equals(R.style.Theme_AppCompat_Dark_NoActionBar)) {
					setTheme(R.style.Theme_AppCompat_Dark_NoActionBar);
				}
				else
					setTheme(R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		// Created after the theme is chosen. onStart, onResume and showRate drive it through
		// onStart, showIfNeeded and rateNow.
		easyRatingDialog = new EasyRatingDialog(this);
	}

	@Override
	protected void onStart()
	{
		// Uses the orientation captured in onCreate. Both the App drawable for that orientation
		// and viewBackground must be non-null for anything to change.
		if (!landscapeStart)
		{
			if (App.background != null)
			{
				if (viewBackground!=null)
				{
					viewBackground.setBackground(App.background);
				}
			}
		}
		else
		{
			if (App.backgroundLand != null)
			{

				if (viewBackground!=null)
				{
					viewBackground.setBackground(App.backgroundLand);
				}
			}
		}
		// The resource must be exactly the string "true". Any other value leaves the action bar as
		// the theme built it.
		if ("true".equals(getResources().getString(R.string.action_bar_logo_centered)))
		{
			ActionBar actionBar = getSupportActionBar();
			// With no action bar from the theme, a layout toolbar becomes the action bar. The
			// light or dark toolbar id and its matching logo image follow the app theme's
			// system-bar flag, and nothing happens if the layout has no such toolbar.
			if (actionBar == null)
			{
				Toolbar toolbar = null;
				if (App.mavenTheme!=null && App.mavenTheme.getSystemBarWhite())
				{
					toolbar = findViewById(R.id.toolbar);

					if (findViewById(R.id.actionBarLogoLight)!=null)
						((ImageView)findViewById(R.id.actionBarLogoLight)).setVisibility(View.VISIBLE);
				}
				else
				{
					toolbar = findViewById(R.id.toolbar_dark);
					if (findViewById(R.id.actionBarLogoDark)!=null)
						((ImageView)findViewById(R.id.actionBarLogoDark)).setVisibility(View.VISIBLE);
				}

				if (toolbar!=null)
				{
					isToolbar = true;
					toolbar.setVisibility(View.VISIBLE);
					setSupportActionBar(toolbar);
					actionBar = getSupportActionBar();
				}
			}

			Log.d("maven debug", "ACTIONBAR = " + actionBar);
			if (actionBar != null)
			{

				// Title, custom view and home are switched off first so only the logo remains. The
				// custom actionbar_layout is added back only for a theme-provided bar, because
				// with a promoted toolbar the logo views made visible above are used instead.
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowCustomEnabled(false);
				actionBar.setDisplayShowHomeEnabled(false);

				if (!isToolbar)
				{
					actionBar.setDisplayShowCustomEnabled(true);
					actionBar.setCustomView(R.layout.actionbar_layout);
				}

				actionBar.setDisplayUseLogoEnabled(false);
				actionBar.setIcon(R.drawable.logoback);
				int color = this.getResources().getColor(R.color.actionBarBackgroundColor);
				actionBar.setBackgroundDrawable(new ColorDrawable(color));
			}
		}
		super.onStart();
		// Rating-dialog and analytics failures are printed and swallowed, so they cannot stop the
		// activity from starting.
		try {
			easyRatingDialog.onStart();

			// Firebase gets the screen when FirebaseAnalyticsUtil allows it. Otherwise two Google
			// Analytics trackers each get a screen view: the app tracker named after the class and
			// the client tracker named after the activity title.
			if (FirebaseAnalyticsUtil.useFirebaseAnalytics(this))
			{
				FirebaseAnalyticsUtil.addScreen(this,this.getClass().getSimpleName());
			}
			else {

				Tracker appTracker = App.getTracker(MavenFlipApp.TrackerName.APP_TRACKER);
				appTracker.setScreenName(this.getClass().getSimpleName());
				appTracker.send(new HitBuilders.ScreenViewBuilder().build());

				Tracker clientTracker = App.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER);
				clientTracker.setScreenName(getTitle().toString());
				clientTracker.send(new HitBuilders.ScreenViewBuilder().build());

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets actionbar_layout as the action bar's custom view and shifts it right by a left margin
	 * so its logo lands near the screen center. The widths of the toolbar's first two children are
	 * subtracted from that margin.
	 */
	public void addCenteredLogoToActionBar(ActionBar actionBar, Toolbar toolbar)
	{

		LayoutInflater inflater = LayoutInflater.from(this);

        //get actionbar_layout.xml as the action view
        View view = inflater.inflate(R.layout.actionbar_layout, null);
        
        //find image
        ImageView logo = view.findViewById(R.id.actionBarLogo);

        //screen width
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        //image width
        logo.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int measuredWidth = logo.getMeasuredWidth();

        int childrenWidth = 0;

		// A null toolbar or one with fewer than two children throws here. The exception is printed
		// and childrenWidth stays 0.
		try {
			View child1 = toolbar.getChildAt(0);
			View child2 = toolbar.getChildAt(1);
			childrenWidth = child1.getWidth() + child2.getWidth();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}



        //add custom view to action bar
        actionBar.setCustomView(view);

        // The margin is half the screen width, minus the children width, minus half the logo
        // width, clamped at 0. For example, 1080 px, 200 px and 300 px give 540 - 200 - 150 = 190.
        // It is applied only if the view has layout params after setCustomView.
        if (view !=null && view.getLayoutParams() != null) {
            //layout parameters
            ActionBar.LayoutParams p = (ActionBar.LayoutParams) view.getLayoutParams();

            //set it at the center of action bar
            int marginLeft = ((int)(screenWidth/2) - childrenWidth) - ((int)(measuredWidth/2));
            p.leftMargin = (marginLeft>0)?marginLeft:0;
        }
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A finishing or destroyed activity must not register as App's current activity or show
		// the rating dialog.
		if (!isFinishing() && !isDestroyed())
		{
			App.setCurrentActivity(this);

			/* EasyRate Dialog */
			easyRatingDialog.showIfNeeded();

			// verifica se o user esta logado
			SharedPreferences prefs = getSharedPreferences("label",
					Context.MODE_PRIVATE);
			// login records whether the "logado" key exists at all, and lastLogin is its value,
			// with 0 when the key is absent.
			boolean login = prefs.contains("logado");
			Integer lastLogin = prefs.getInt("logado", 0);

			// The expiry check runs only when expire_login is positive and LAST_LOGIN holds a
			// millisecond timestamp. A parse failure is printed and skips the check.
			if ( getResources().getInteger(R.integer.expire_login) >0 )
				try {
					if (!datasource.getConfig("LAST_LOGIN").equals(""))
					{
						long timestamp = Long.parseLong(datasource.getConfig("LAST_LOGIN"));

						Date date = new Date();
						date.setTime(timestamp);

						// Counts whole elapsed days, truncated. A login 36 hours ago gives
						// 129600000 / 86400000 = 1 day.
						int days = (int) ((new Date().getTime() - date.getTime()) / (1000 * 60 * 60 * 24));

						Log.d("maven","login " + days + "|" + lastLogin + "|" + getResources().getInteger(R.integer.expire_login));

						// Logout is forced when more days than expire_login have passed, or when
						// "logado" is missing or 0. For example, expire_login 7 and a login 8 days
						// ago calls openLogout(null) after "logado" is set to 1.
						if (days > getResources().getInteger(R.integer.expire_login) || login==false || lastLogin == 0)
						{
							prefs.edit().putInt("logado", 1).commit();
							openLogout(null);
						}
					}
				}catch (Exception e)
				{
					e.printStackTrace();
				}

		}
	}

	@Override
	protected void onPause() {
		// Clears App's pointer before the pause completes, while it still refers to this activity.
		clearReferences();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		clearReferences();
		super.onDestroy();
	}

	/**
	 * Clears App's current activity only when it is this instance. This matters in onDestroy,
	 * which can run after the next activity's onResume has already registered itself.
	 */
	private void clearReferences() {
		Activity currActivity = App.getCurrentActivity();
		if (currActivity != null && currActivity.equals(this))
			App.setCurrentActivity(null);
	}

	/**
	 * Handler use of menu about(sobre)
	 * 
	 * @param item
	 */
	public void openAbout(MenuItem item) {

		openAbout();
	}

	public void openAbout(View view) {

		openAbout();
	}

	/**
	 * A urlAbout of "about:help" opens the tutorial and finishes this screen. Any other non-empty
	 * value opens AboutActivity, which is started without the URL, and an empty value does
	 * nothing.
	 */
	private void openAbout() {

		String urlAbout = getString(R.string.urlAbout);
		if (urlAbout != null && !urlAbout.isEmpty()) {

			if ("about:help".equals(urlAbout)) {
				startActivity(new Intent(MavenFlipBaseActivity.this,
						TutorialActivity.class));
				finish();

			} else {

				startActivity(new Intent(MavenFlipBaseActivity.this,
						AboutActivity.class));

			}
		}
	}

	/**
	 * Handler user of menu generic2
	 * 
	 * @param item
	 */
	public void openGeneric2(MenuItem item) {

		openGenericUrl(getString(R.string.url_generic_2));
	}

	public void openGeneric2(View view) {

		openGenericUrl(getString(R.string.url_generic_2));
	}

	/**
	 * Handler user of menu news
	 * 
	 * @param item
	 */
	public void openNews(MenuItem item) {

		startActivity(new Intent(MavenFlipBaseActivity.this,
				NewsActivity.class));
	}

	public void openNews(View view) {

		startActivity(new Intent(MavenFlipBaseActivity.this,
				NewsActivity.class));

	}

	/**
	 * Handler user of menu pos splash
	 * 
	 * @param item
	 */
	public void openPosSplash(MenuItem item) {

		startActivity(new Intent(MavenFlipBaseActivity.this,
				PosSplashActivity.class));
	}

	public void openPosSplash(View view) {

		startActivity(new Intent(MavenFlipBaseActivity.this,
				PosSplashActivity.class));
	}

	/**
	 * Opens the subscription url in the web view
	 * 
	 * @param item
	 */
	public void openAssine(MenuItem item) {

		openGenericUrl(getResources()
				.getString(R.string.urlWebserviceAssine));
	}

	/**
	 * Handle used of menu help
	 * 
	 * @param item
	 */
	public void openHelp(MenuItem item) {

		// The first matching type wins. A screen matching none leaves helpUrl null, and nothing
		// opens.
		String helpUrl = null;
		if (this instanceof ViewActivity)
			helpUrl = getResources().getString(R.string.help_view);
		else if (this instanceof CategoriesActivity)
			helpUrl = getResources().getString(R.string.help_categories);
		else if (this instanceof CategoryActivity)
			helpUrl = getResources().getString(R.string.help_category);
		else if (this instanceof IssueDetailActivity)
			helpUrl = getResources().getString(R.string.help_issueDetail);
		else if (this instanceof NewsStandActivity)
			helpUrl = getResources().getString(R.string.help_NewsStand);
		else if (this instanceof SearchableActivity)
			helpUrl = getResources().getString(R.string.help_searchable);
		else if (this instanceof SearchableWordActivity)
			helpUrl = getResources().getString(R.string.help_searchableWord);
		else if (this instanceof ListIssueActivity)
			helpUrl = getResources().getString(R.string.help_listIssue);
		else if (this instanceof ListPublishActivity)
			helpUrl = getResources().getString(R.string.help_listPublish);

		if (helpUrl != null && !helpUrl.isEmpty()){
			openGenericUrl(helpUrl);}
	}

	public void clickHelp(View view) {

		// Indicator tags are 1-based page numbers stored as strings, so tag "3" selects pager item
		// 2. A tag that is not numeric throws NumberFormatException.
		int page = Integer.valueOf((String) view.getTag());
		vHelpPager.setCurrentItem(page - 1, true);
		// Resets the previous indicator before highlighting the clicked one, so only one indicator
		// shows as selected.
		lastHelpPage.setImageResource(R.drawable.help_pickerdesativado);
		lastHelpPage = (ImageView) view;
		lastHelpPage.setImageResource(R.drawable.help_picker);
	}

	public void openMyDownloads(MenuItem item) {

		// Downloads and favorites open the same MyDownloadsActivity and differ only in the
		// "content" extra.
		Intent intent = new Intent(this, MyDownloadsActivity.class);
		intent.putExtra("content", "downloads");
		startActivity(intent);
	}

	public void openMyFavorites(MenuItem item) {

		Intent intent = new Intent(this, MyDownloadsActivity.class);
		intent.putExtra("content", "favorites");
		startActivity(intent);
	}

	/**
	 * String html for banner
	 * 
	 * @param banner
	 *            image url
	 * @param dimen
	 *            empty for the layout fitted to the screen
	 * @param height
	 *            sizes the image by height instead of width
	 * @return
	 */
	public String HtmlBanner(String banner, String dimen, boolean height) {

		// hw names the img attribute set to 100%, so the image fills the width by default and the
		// height when requested.
		String hw = "width";
		if (height)
			hw = "height";

		String html = "";
		// dimen is only compared with the empty string and never inserted into the HTML. Empty
		// selects a fixed full-viewport div with a negative-margin image, and anything else
		// selects a simpler fixed div; a null dimen throws.
		if (dimen.equals("")) {
			html = "<html><body style='margin:0px'>"
					+ "<div style='"
					+ "max-width: 100%;"
					+ "max-height: 100%;"
					+ "bottom: 0;"
					+ "left: 0;"
					+ "margin: auto;"
					+ "overflow: auto;"
					+ "position: fixed;"
					+ "right: 0;"
					+ "top: 0;'>"
					+ "<img style=\"display:block;top:50%;margin:-50%;\""
					+ " src='"
					+ banner
					+ "' "
					+ hw
					+ "='100%' /></div></body></html>";
		} else {
			html = "<html><body style='margin:0px' width=100%><div style='"
					+ "max-width: 100%;max-height: 100%;" + "bottom: 0;left: 0;"
					+ "margin: auto;overflow: auto;" + "position: fixed;"
					+ "right: 0;top: 0;'>" + "<img src='" + banner + "' " + hw
					+ "=100% " + "></a></div></body></html>";
		}

		return html;
	}

	protected String ImageBanner(String banner, boolean height) {

		// Template with a {0} placeholder for the banner URL. The image is stretched to full width
		// and centered vertically with translateY(-50%).
		String html = "<html><body style='margin:0px' width=\u2018100%\u2019><img"
				+ " src='{0}'"
				+ " style='width:100%;position: absolute;top: 50%;-ms-transform: translateY(-50%);transform: translateY(-50%);'/></body></html>";
		StringBuffer sb = new StringBuffer(html);
		// The replacement length 3 is the length of "{0}", so exactly the placeholder is swapped
		// out. A banner of "a.png" yields src='a.png'.
		int i = sb.indexOf("{0}");
		int tag = 3; // length do texto substituido
		html = sb.replace(i, i + tag, banner).toString();

		return html;
	}

	/**
	 * Abre tela de login
	 */
	public void openLogin(View view) {
		openLogin(false);
	}

	public void openLogin(MenuItem item) {
		openLogin(false);
	}

	public void openLogin() {
		openLogin(false);
	}

	/**
	 * Order of choice: the CPF dialog when loginByCPF is set, then the splash fragment when
	 * urlNewLogin is non-empty, then LoginDialogNew when loginWebservice is non-empty. The splash
	 * fragment is the final fallback.
	 */
	public void openLogin(boolean openAction) {

		if (getResources().getBoolean(R.bool.loginByCPF))
		{
			LoginDialogCPF loginDialogCPF = new LoginDialogCPF();
			// The CPF dialog goes through the support FragmentManager, while the other branches
			// use the platform FragmentManager from getFragmentManager.
			loginDialogCPF.show(getSupportFragmentManager(), "");
			return;
		}

		/* splash? ou dialog? */
		if (!getResources().getString(R.string.urlNewLogin).isEmpty()) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			LoginDialogSplash loginSplash = LoginDialogSplash
					.newInstance(true);

			// The splash fragment is added without a container, tagged with its layout id as a
			// string.
			ft.add(loginSplash, String.valueOf(R.layout.fragment_login_splash));
			ft.commit();

		} else if (!getResources().getString(R.string.loginWebservice)
				.isEmpty()) {
			// Stored in a field so a later Google sign-in result in onActivityResult reaches this
			// dialog.
			loginDialogNew = new LoginDialogNew(this);
			loginDialogNew.show(getFragmentManager(), "login");

		} else {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			LoginDialogSplash loginSplash = LoginDialogSplash
					.newInstance(true);

			ft.add(loginSplash, String.valueOf(R.layout.fragment_login_splash));
			ft.commit();
		}
	}

	public void openLanguage(MenuItem item) {
		LanguageDialog languageDialog = new LanguageDialog(this);
		languageDialog.show(getFragmentManager(), "language");
	}

	public void saveLanguage(String language) {
		// Stores the chosen language under LANGUAGE, then recreates this screen through
		// restartActivity.
		datasource.setConfig("LANGUAGE", language);
		restartActivity();
	}

	/**
	 * Empty here. Login and openLogout call it last, so a subclass override runs after each login
	 * state change.
	 */
	public void updateLogin()
	{

	}

	/**
	 * Receives login results. Failure clears App's login state, while success persists user,
	 * email, type, password and LAST_LOGIN, sets "logado" to 1 and loads permissions in the
	 * background. Either way an alert follows unless noShowLoginAlert is set.
	 */
	public void Login(boolean login, String usuario, String senha, String email,
					  LoginUser user, boolean noShowLoginAlert) {


		String message = null;
		if (login == false) {
			App.isLogin = false;
			App.clearLoginUser();
			Log.d("1291", "login result false");

		} else {

			App.isLogin = true;
			Log.d("1291", "login result true");
			App.getDatasourceReadonly().setConfig("LOGIN", "TRUE");
			App.getDatasourceReadonly().setConfig("USER", usuario);

			// The email argument wins and the user's email is the fallback. When both are empty
			// nothing is written, so any earlier EMAIL value stays.
			if (email != null && !email.isEmpty())
				App.getDatasourceReadonly().setConfig("EMAIL", email);
			else {
				if (user != null && user.getEmail() != null && !user.getEmail().isEmpty())
					App.getDatasourceReadonly().setConfig("EMAIL", user.getEmail());
			}
			if (user != null && user.getTipo() != null &&  !user.getTipo().isEmpty())
				App.getDatasourceReadonly().setConfig("TIPO", user.getTipo());

			App.getDatasourceReadonly().setConfig("PASSWORD", senha);
			// Epoch milliseconds, compared by onResume against expire_login.
			App.getDatasourceReadonly().setConfig("LAST_LOGIN",String.valueOf(new Date().getTime()));
			getSharedPreferences("label", Context.MODE_PRIVATE).edit().putInt("logado", 1).commit();

			// The LoginUser object is kept in App only for neoFlip builds.
			if (getResources().getBoolean(R.bool.neoFlip))
				App.saveLoginUser(user);

			AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {

					// Permissions download off the UI thread. onPostExecute then runs on the UI
					// thread, where views can be updated.
					App.DownloadPermission(getApplicationContext());

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					try {
						//Atualizar as list issue

						if (getResources().getBoolean(R.bool.no_permissions_allow_user))
						{
							String permissionSize = App.getDatasourceReadonly().getConfig("PERMISSION_SIZE");
							Log.d("maven","Debug permissions " + permissionSize);
							if (permissionSize==null || permissionSize.length()==0 ||
									Integer.parseInt(permissionSize)<=0)
							{
								App.isLogin = false;
								App.clearLoginUser();
								App.getDatasourceReadonly().setConfig("LOGIN", "FALSE");

								AlertDialog alertDialog = new AlertDialog.Builder(MavenFlipBaseActivity.this).create();
								alertDialog.setTitle(R.string.loginError);
								alertDialog.setMessage(getResources().getString(R.string.loginPermissionsErrorMsg));
								alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										openLogin();
									}
								});
								alertDialog.show();
								return;
							}
						}

						// The current activity, which may be a different screen from this one, is
						// refreshed if it is an issue detail. Otherwise a ListIssueActivity
						// refreshes the adapter for its blur or grid mode and reloads.
						if (App.getCurrentActivity() instanceof IssueDetailActivity)
							((IssueDetailActivity)App.getCurrentActivity()).update();
						else if (MavenFlipBaseActivity.this instanceof ListIssueActivity)
						{
							if (((ListIssueActivity) MavenFlipBaseActivity.this).blurMode)
								((IssueNewAdapter) ((ListIssueActivity) MavenFlipBaseActivity.this).expandedGridView.getAdapter()).updateAllIssues();
							else
								((IssueAdapter) ((ListIssueActivity) MavenFlipBaseActivity.this).mGridview1.getAdapter()).updateAllIssues();

							if (MavenFlipBaseActivity.this instanceof ListIssueActivity) {
								((ListIssueActivity) MavenFlipBaseActivity.this).onRefresh();
							}

						}

						// Ends any previous analytics identity before recording the login event.
						KissmetricsUtil.logoutKissMetrics();
						KissmetricsUtil.getInstance(
								KissmetricsUtil.EVENTS.REALIZOULOGIN, App)
								.registerEvent();

					} catch (Exception e) {
						Log.e("maven","Erro apos login",e);
					}
				}
			};
			asyncTask.execute(null, null, null);
			// Runs right away, before the background task finishes, so the menu is rebuilt from
			// the App.isLogin value set above.
			invalidateOptionsMenu();

			updateLogin();
		}

		// A message carried by the user takes priority, and a failed login without one gets the
		// generic error. A successful login with no message shows no alert.
		if (user != null && user.getMessage()!=null && !user.getMessage().isEmpty())
			message = user.getMessage();
		else if (login == false)
		{
			message = getResources().getString(R.string.loginErrorMsg);
		}

		if (message != null && !noShowLoginAlert)
			App.showLoginAlert(this,message, login);
	}

	public void openLogout(MenuItem item) {

		// In-memory login is cleared first, so the menu rebuilt at the end already reflects
		// logout. Persisted values are cleared on the background thread.
		App.isLogin = false;
		App.clearLoginUser();
		if (App.facebookLogin==true)
		{
			LoginManager.getInstance().logOut();
			App.facebookLogin = false;
		}
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				App.getDatasourceWrite().setConfig("LOGIN", "FALSE");
				App.getDatasourceWrite().setConfig("USER", "");
				App.getDatasourceWrite().setConfig("EMAIL", "");
				App.getDatasourceWrite().setConfig("PASSWORD", "");
				App.getDatasourceWrite().setConfig("PERMISSION_SIZE", "0");
				App.getDatasourceWrite().updatePermissionLogout();

				/* RESETA BASE DE DADOS */
				if (getResources().getBoolean(R.bool.reset_database_after_logout)) {
					App.getDatasourceWrite().resetDatabase();
				}
				SessionManager sessionManager = new SessionManager(App.getApplicationContext());
				sessionManager.logoutUser(MavenFlipBaseActivity.this);

				App.getDatasourceWrite().setConfig("LOGIN", "FALSE");
				App.getDatasourceWrite().setConfig("USER", "");
				App.getDatasourceWrite().setConfig("EMAIL", "");
				App.getDatasourceWrite().setConfig("PASSWORD", "");
				App.getDatasourceWrite().setConfig("PERMISSION_SIZE", "0");
				App.getDatasourceWrite().updatePermissionLogout();

				KissmetricsUtil.logoutKissMetrics();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				try {
					//Atualizar as list issue
					if (MavenFlipBaseActivity.this instanceof ListIssueActivity)
					{
						if (((ListIssueActivity) MavenFlipBaseActivity.this).blurMode)
							 ((IssueNewAdapter) ((ListIssueActivity) MavenFlipBaseActivity.this).expandedGridView.getAdapter()).updateAllIssues();
						else
							((IssueAdapter) ((ListIssueActivity) MavenFlipBaseActivity.this).mGridview1.getAdapter()).updateAllIssues();

						((ListIssueActivity)MavenFlipBaseActivity.this).onRefresh();
					}
					else if (MavenFlipBaseActivity.this instanceof  IssueListActivity)
					{
						((IssueListActivity) MavenFlipBaseActivity.this).updateMenu(true);
					}
					else if (MavenFlipBaseActivity.this instanceof ListPublishActivity)
					{
						((ListPublishActivity)MavenFlipBaseActivity.this).onRefresh();
					}
				}
				catch (Exception e)
				{
					Log.e("maven","maven erro apos logout",e);
				}
			}
		};
		asyncTask.execute(null, null, null);
		invalidateOptionsMenu();
		updateLogin();
	}

	/**
	 * Reuses the launching intent, so its extras survive, and finishes this instance before
	 * starting the new one.
	 */
	public void restartActivity() {

		Intent intent = getIntent();
		finish();
		startActivity(intent);

	}

	/**
	 * Start PublishActivity
	 * 
	 * @param view
	 */
	public void openPublishs(View view) {

		startActivity(new Intent(MavenFlipBaseActivity.this,
				PublishActivity.class));

	}

	/**
	 * open activity CategoriesActivity
	 * 
	 * @param view
	 */
	public void openCategories(View view) {

		startActivity(new Intent(MavenFlipBaseActivity.this,
				CategoriesActivity.class));

	}

	/**
	 * Open Category Activity, id category is in bundle.id_cat
	 * 
	 * @param id_cat
	 */
	public void openCategory(int id_cat) {

		Intent intent = new Intent(MavenFlipBaseActivity.this,
				CategoryActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id_cat", id_cat);
		intent.putExtras(bundle);
		startActivity(intent);

	}

	/**
	 * The value is passed as the "cd" string extra of IssueActivity.
	 */
	public void openpublish(String id_cat) {

		Intent intent = new Intent(MavenFlipBaseActivity.this,
				IssueActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("cd", id_cat);
		intent.putExtras(bundle);
		startActivity(intent);

	}

	/**
	 * After it's clicked a item , this method is called to call IssueDetail
	 * activity
	 * 
	 * @param adapterView
	 * @param select
	 * @param viewPosition
	 * @param rowId
	 */
	public void openIssue(AdapterView<?> adapterView, View select,
						  int viewPosition, long rowId) {

		App.pages = null; // zera variavel pages que contem lista de paginas
		// dessa edição(issue)
		Issue issue = (Issue) adapterView.getItemAtPosition(viewPosition);

		// Check: isso não está sendo usado
		TextView button = select.findViewById(R.id.button);

		selectView = select;
		selectPosition = viewPosition;

		// verifica se a issue está baixada
		if (issue.getDownloadStatus() == 0) {

			// não está baixada
			Intent intent = new Intent(MavenFlipBaseActivity.this,
					IssueDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id_issue", issue.getDbId());
			intent.putExtras(bundle);
			stopUpdate();
			startActivity(intent);

		} else {

			/* Abre como issue Baixada */
			openViewIssue(issue.getDbId());
		}
	}

	public void openIssue(int idIssue) {

		App.pages = null; // zera variavel pages que contem lista de pagina
		// dessa edição
		Issue issue = datasource.getIssue(idIssue);

		// Stays true unless the PDF compatibility check below fails.
		boolean hasCompatibilityPdf = true;

		boolean showDetailsAlways =  getResources().getBoolean(R.bool.show_details_page_always);
		// For a fully downloaded PDF issue at status 100, the first page's PDF is checked. An
		// incompatible file resets download status and progress to 0 in the database, so the issue
		// is treated as not downloaded.
		if (getResources().getBoolean(R.bool.readerPDF) && issue.getDownloadStatus()==100)
		{
			Page page = (Page) datasource.getAllPage(issue.getDbId(), false).get(0);

			hasCompatibilityPdf = PdfFileExecute.hasCompatibility(this,page.getPdf(),page.getEd());
			if(!hasCompatibilityPdf)
			{
				issue.setDownloadStatus(0);
				issue.setDownloadActual(0);
				datasource.updateIssueDownload(issue);
			}
		}

		// The detail screen opens when the config forces it, when the issue is not downloaded, or
		// when it is incompatible, with the hasCompatibilityPdf extra set accordingly. A partial
		// PDF download with nothing downloading opens the detail with actionDownload, for example
		// status 50 and no active download; otherwise the reader path is used.
		if (showDetailsAlways || issue.getDownloadStatus() == 0 || !hasCompatibilityPdf) {

			Intent intent = new Intent(MavenFlipBaseActivity.this,
					IssueDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id_issue", issue.getDbId());
			bundle.putBoolean("hasCompatibilityPdf",hasCompatibilityPdf);
			intent.putExtras(bundle);
			stopUpdate();
			startActivity(intent);

		} else if (getResources().getBoolean(R.bool.readerPDF) && issue.getDownloadStatus() < 100 &&  !App.getDownloaderController().isDownloading())
		{
			Intent intent = new Intent(MavenFlipBaseActivity.this,
					IssueDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id_issue", issue.getDbId());
			bundle.putBoolean("actionDownload", true);
			intent.putExtras(bundle);
			stopUpdate();
			startActivity(intent);
		}
		else {

			/* Abre como issue Baixada */
			openViewIssue(issue.getDbId());
		}
	}

	/**
	 * Same routing as the adapter variant, but by id, and idPage is passed on to the reader.
	 */
	public void openIssue(int idIssue, int idPage) {

		App.pages = null; // zera variavel pages que contem lista de pagina
		// dessa edição
		Issue issue = datasource.getIssue(idIssue);

		// verifica se a issue está baixada
		if (issue.getDownloadStatus() == 0) {

			Intent intent = new Intent(MavenFlipBaseActivity.this,
					IssueDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id_issue", issue.getDbId());
			intent.putExtras(bundle);
			stopUpdate();
			startActivity(intent);

		} else {

			/* Abre como issue Baixada */
			openViewIssue(issue.getDbId(), idPage);
		}
	}

	/**
	 * Verify clicks into item menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// verifica id do item, pega valor de todos os itens da action bar
		switch (item.getItemId()) {

			// The home/up item behaves exactly like the back button.
			case 16908332: //HOME
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	public void openViewIssue(int idIssue) {
		// Page 0 means no specific page, and openViewActivity then leaves id_page out of the
		// extras.
		openViewIssue(idIssue, 0);
	}

	public void openViewIssue(int idIssue, int idPage) {

		App.pages = null; // zera variavel pages que contem lista de pagina
		// dessa edição
		Issue issue = datasource.getIssue(idIssue);

		startUpdate();

		// verifica se a issue está baixada
		if (issue.getDownloadStatus() == 0) {

			// não está baixada
			Intent intent = new Intent(this, IssueDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id_issue", issue.getDbId());
			intent.putExtras(bundle);
			stopUpdate();
			startActivity(intent);

		} else if (issue.getDownloadStatus() == 30 ||
				((float) issue.getDownloadActual() / (float) issue
				.getDownloadMax()) > 0.2) {

			Log.d("maven", "open view issue " + issue.getBuy() + "|" + issue.getAcesso() + "|" + issue.getDownloadStatus());

			// abre como issue baixada
			openViewActivity(issue.getDbId(), issue.getDownloadStatus(), idPage, issue.getBuy());

			stopUpdate();
		}
	}

	public void openViewActivityOnline(Issue issue)
	{
		// Hands PdfViewActivity the whole Issue as a Serializable, with download 0 and online
		// true, instead of an id_issue.
		Intent intent = new Intent(this, PdfViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("issue", issue);
		bundle.putInt("download", 0);
		bundle.putBoolean("online",true);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void openViewActivity(int idIssue, int download, int idPage, int buy) {
		Log.d("maven", "Open view activity " + idIssue + "|" + download + "|" + idPage + "|" + buy);
		// Reading is allowed when login is not required, when the user is logged in, or when buy
		// is 1. For example, need_login_for_read true, logged out and buy 0 falls through to
		// openLogin.
		if ((getResources().getBoolean(R.bool.need_login_for_read) && App.isLogin) ||
				getResources().getBoolean(R.bool.need_login_for_read) == false ||
				buy == 1 ||
				buy == 1) {

			// readerPDF chooses PdfViewActivity over ViewActivity. Both receive the same extras,
			// with id_page included only when it is non-zero.
			if (getResources().getBoolean(R.bool.readerPDF)) {
				Intent intent = new Intent(this, PdfViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id_issue", idIssue);
				bundle.putInt("download", download);
				if (idPage != 0)
					bundle.putInt("id_page", idPage);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, ViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id_issue", idIssue);
				bundle.putInt("download", download);
				if (idPage != 0)
					bundle.putInt("id_page", idPage);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		} else {
			// The cast is needed because a bare null would match both openLogin(View) and
			// openLogin(MenuItem).
			openLogin((MenuItem)null);
		}
	}

	/**
	 * Buys one issue (BuyDialog) through the store: asks it for the issue's product and starts its
	 * purchase. A bought issue is marked as bought and opened, as the store's result (1001) does.
	 */
	public void openIssueBuy(int idIssue) {
		final Issue issue = datasource.getIssue(idIssue);
		final BillingUtil billingUtil = new BillingUtil(this);
		Log.d("maven", "Comprando edicao " + issue.getSku());

		// Queries the store by the issue's SKU. An empty result or a failed query shows an error
		// dialog, and only the first returned product is purchased.
		billingUtil.queryProducts(issue.getSku(), new BillingUtil.OnQueryProductsListener() {
			@Override
			public void onQuerySuccess(List<? extends SkuDetails> products) {
				if (products.isEmpty()) {
					showBuyError(R.string.errocompra);
					return;
				}
				billingUtil.purchase(MavenFlipBaseActivity.this, products.get(0), new BillingUtil.OnPurchaseListener() {
					@Override
					public void onPurchaseSuccess(Purchase purchase) {
						// buy is set to 1 and saved by SKU before opening. Opening is posted with
						// runOnUiThread, so the activity starts on the main thread whichever
						// thread the callback uses.
						issue.setBuy(1);
						datasource.updateIssuePricePlayBySku(issue);
						runOnUiThread(() -> openViewIssue(issue.getDbId()));
					}

					@Override
					public void onPurchaseFailure(BillingError billingError) {
						// A failed purchase is only logged, and the user sees no dialog.
						Log.e("maven error", "Erro ao comprar: " + billingError.getDebugMessage());
					}
				});
			}

			@Override
			public void onQueryFailure(BillingError billingError) {
				showBuyError(R.string.errorConexao);
			}
		});
	}

	/**
	 * Posts the dialog to the UI thread so billing callbacks can call it. message is a string
	 * resource id.
	 */
	private void showBuyError(int message) {
		runOnUiThread(() -> {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.common_google_play_services_unknown_issue);
			alertDialog.setMessage(getResources().getString(message));
			alertDialog.show();
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The purchase data is JSON whose productId is the SKU, and the matching issue is marked
		// bought and opened. A JSON parse error is printed and nothing opens.
		if (requestCode == 1001) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");

					Issue issue = datasource.getIssueBySku(sku);
					issue.setBuy(1);
					datasource.updateIssuePricePlayBySku(issue);

					openViewIssue(issue.getDbId());


				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else if (requestCode == RC_GOOGLE_PLUS_SIGN_IN)
		{
			// Google sign-in results go to the LoginDialogNew that started them, when one has been
			// created.
			if (loginDialogNew!=null)
				loginDialogNew.myActivityResult(requestCode,resultCode,data);
		}
	}

	/**
	 * Reads a static int field by name from a class such as R.drawable, returning -1 if the field
	 * is missing or unreadable. Because the field is static, the object given to getInt is
	 * ignored. For example, getResId("logoback", R.drawable.class) returns R.drawable.logoback.
	 */
	public static int getResId(String resName, Class<?> c) {

		try {
			Field idField = c.getDeclaredField(resName);
			return idField.getInt(idField);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public void showRate(MenuItem item) {
		easyRatingDialog.rateNow();
	}

	public void showContact(MenuItem item) {
		String urlFaleConosco = getString(R.string.urlFaleConosco);
		// A non-empty urlFaleConosco overwrites App.contactUrl before ContactActivity opens. With
		// an empty resource, the screen opens only if App.contactUrl was set earlier.
		if (!urlFaleConosco.isEmpty()) {
			App.contactUrl = urlFaleConosco;
			startActivity(new Intent(MavenFlipBaseActivity.this, ContactActivity.class));
		} else {
			if (!App.contactUrl.isEmpty())
				startActivity(new Intent(MavenFlipBaseActivity.this, ContactActivity.class));
		}
	}

	/**
	 * Opens the chat url in the web view
	 * 
	 * @param item
	 */
	public void showChat(MenuItem item) {

		openGenericUrl(getResources().getString(R.string.urlWebserviceChat));
	}

	public void openAppRelated(MenuItem item) {

		String relatedPackage = getResources().getString(
				R.string.related_app_package);

		try {
			// Launches the related package if it is installed, else opens its store page through a
			// market: URI. Any exception, such as no app handling that URI, falls back to the
			// https store page in the web view.
			if (appInstalledOrNot(relatedPackage)) {
				Intent launchIntent = getPackageManager()
						.getLaunchIntentForPackage(relatedPackage);
				startActivity(launchIntent);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(String.format("market://details?id=%s", relatedPackage)));
				startActivity(intent);
			}
		} catch (Exception e) {
			Log.e("maven base", e.getMessage());

			openGenericUrl("https://play.google.com/store/apps/details?id="
					+ relatedPackage);
		}
	}

	private boolean appInstalledOrNot(String uri) {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		// Returns false only when getPackageInfo throws NameNotFoundException. Any other exception
		// propagates to the caller.
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Open activity SettingsActivity
	 * 
	 * @param item
	 */
	public void openSettings(MenuItem item) {

		startActivity(new Intent(this, SettingsActivity.class));
	}

	public void openFiterCategoryActivity(MenuItem item) {

		startActivity(new Intent(this, FilterCategoryActivity.class));
	}

	public void openContact(View view) {

		startActivity(new Intent(this, com.maven.mavenflip.view.activity.ContactActivity.class));
	}

	public void showIndex(MenuItem item) {

		// finish removes this screen, so back does not return to it from the newsstand.
		startActivity(new Intent(this, NewsStandActivity.class));
		finish();
	}

	public void openGenericUrl(String url) {

		Log.d("Maven", "openGenericUrl " + url);
		// URL-based handlers such as help, chat, subscription, generic2 and push links pass the
		// address here as the "url" extra of WebViewActivity.
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	public void openAdvancedWebView(String url)
	{
		Intent intent = new Intent(this, AdvancedWebViewActivity.class);
		intent.putExtra("url",url);
		startActivity(intent);
	}

	public void tratarOpenPush()
	{
		// A URL from the push opens in the web view. Otherwise an edition from App.openEdFromPush
		// is opened, looked up first under App.openCdFromPush and then under the app's own cd
		// resource.
		PushGCMUtil.tratarOpenPush(new PushGCMOpenAction() {

			@Override
			public void openUrl(String uriUrl) {
				Log.d("maven","openGenericUrl - openUrl " + uriUrl);

				openGenericUrl(uriUrl);
			}

			@Override
			public void otherwise() {

				// Needs a pending edition plus either a pending cd or a non-empty cd resource. The
				// pending values are cleared only after an issue is found and opened, so an
				// unmatched push stays pending.
				if (!App.openEdFromPush.isEmpty() && (!App.openCdFromPush.isEmpty() ||
						!getResources().getString(R.string.cd).isEmpty()))
				{
					Publish publish = datasource.getPublishByCd(App.openCdFromPush);
					if (publish ==null)
						publish = datasource.getPublishByCd(getResources().getString(R.string.cd));

					if (publish!=null)
					{
						Issue issue = datasource.getIssueByEd(publish.getDbId(),App.openEdFromPush);
						if (issue!=null)
						{
							openIssue(issue.getDbId());
							App.openEdFromPush = "";
							App.openCdFromPush = "";

						}
					}
				}

			}

		});
	}

	private void startUpdate() {
	}

	private void stopUpdate() {
	}
}
