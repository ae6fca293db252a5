/*
 * Base activity shared by the app's screens. On creation it picks a light or dark theme variant
 * through reflection, and on start it applies the stored background, sets up a centered-logo
 * action bar or toolbar and sends a screen view to two trackers. It registers itself as the app's
 * current activity on resume and unregisters on pause or destroy, and it logs the user out once a
 * configured login lifetime has passed. Most public handlers, in MenuItem and View overloads, only
 * start other activities or web pages, while opening an issue flows through openIssue or
 * openIssueDetail into openViewIssue and openViewActivity, which choose the detail screen, the
 * reader, login or an in-app purchase.
 */
package com.maven.mavenflip.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.github.fernandodev.easyratingdialog.library.EasyRatingDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.maven.common.push.PushGCMOpenAction;
import com.maven.common.push.PushGCMUtil;
import com.maven.mavenflip.AboutActivity;
import com.maven.mavenflip.CategoriesActivity;
import com.maven.mavenflip.CategoryActivity;
import com.maven.mavenflip.ContactActivity;
import com.maven.mavenflip.FilterCategoryActivity;
import com.maven.mavenflip.GenericWebActivity;
import com.maven.mavenflip.IssueActivity;
import com.maven.mavenflip.IssueDetailActivity;
import com.maven.mavenflip.LanguageDialog;
import com.maven.mavenflip.LoginDialogNew;
import com.maven.mavenflip.LoginDialogSplash;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.MyDownloadsActivity;
import com.maven.mavenflip.NewsActivity;
import com.maven.mavenflip.NewsStandActivity;
import com.maven.mavenflip.PosSplashActivity;
import com.maven.mavenflip.PublishActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.SearchableActivity;
import com.maven.mavenflip.SearchableWordActivity;
import com.maven.mavenflip.SettingsActivity;
import com.maven.mavenflip.TutorialActivity;
import com.maven.mavenflip.ViewActivity;
import com.maven.mavenflip.adapter.IssueAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.LoginUser;
import com.maven.mavenflip.model.Publish;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MavenFlipBaseActivity extends AppCompatActivity {
	/**
	 * Request code matched in onActivityResult to forward Google sign-in results to the login
	 * dialog.
	 */
	private static final int RC_GOOGLE_PLUS_SIGN_IN = 100;
	/**
	 * App-wide state holder, cast from the application context in onCreate; it carries the login
	 * flags, current activity, theme, backgrounds and billing service used throughout.
	 */
	protected MavenFlipApp App;
	/**
	 * Row view and position last tapped, recorded by openIssue and openIssueDetail.
	 */
	private View selectView;
	private int selectPosition;

	/**
	 * Help pager and the currently highlighted page indicator; clickHelp needs both to be set
	 * before it runs.
	 */
	private ViewPager vHelpPager;
	private ImageView lastHelpPage;
	/**
	 * Rating prompt: created in onCreate, started in onStart, shown if due in onResume and forced
	 * by showRate.
	 */
	private EasyRatingDialog easyRatingDialog;
    public static Tracker easyTracker;
	/**
	 * Kept so openLogout can sign out of Google and onActivityResult can forward sign-in results;
	 * stays null until openLogin creates it on the non-news path.
	 */
	private LoginDialogNew loginDialogNew;
    /**
     * Fixed at creation time; onStart uses it to choose the portrait or landscape background.
     */
    public boolean landscapeStart;
    /**
     * Repository taken from App in onCreate; issue lookups, language saving and the login expiry
     * check go through it.
     */
    private Repository datasource;
	/**
	 * Assigned by subclasses; onStart only sets a background when this is non-null.
	 */
	public View viewBackground;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.i("ANALYTICS", "Setting screen name: " + getClass().getSimpleName());

		// The cast assumes the application class is MavenFlipApp; every later use of App depends
		// on this assignment.
		App = (MavenFlipApp) this.getApplicationContext();
        datasource = App.getDatasourcereadonly();

        int orientation = getResources().getConfiguration().orientation;
        getResources().getConfiguration();
        // Orientation is read once here, so rotating later does not change landscapeStart for this
        // instance.
        landscapeStart = orientation == Configuration.ORIENTATION_LANDSCAPE;

		// getThemeResId is looked up by reflection on ContextThemeWrapper to learn the theme the
		// activity was launched with. If that lookup or call fails, the exception is printed and
		// the theme is left unchanged. Because this runs inside onCreate, a subclass that calls
		// super.onCreate before setContentView inflates its views with the theme chosen here.
		try {
			Method m = ContextThemeWrapper.class.getMethod("getThemeResId");
			m.setAccessible(true);
			// With white system bars, AppBaseTheme or AppBaseTheme_Light becomes
			// AppBaseTheme_Light, and either NoActionBar variant becomes MyLight_NoActionBar.
			// Without them the same pairs map to AppBaseTheme and Dark_NoActionBar. Any other
			// theme becomes the full-screen light no-action-bar theme in both cases.
			if(App.mavenTheme != null && App.mavenTheme.getSystemBarWhite()){
				if ((Integer)m.invoke(this) == R.style.AppBaseTheme_Light || (Integer)m.invoke(this) == R.style.AppBaseTheme) {
					this.setTheme(R.style.AppBaseTheme_Light);
				} else if((Integer)m.invoke(this) == R.style.Theme_AppCompat_MyLight_NoActionBar || (Integer)m.invoke(this) == R.style.Theme_AppCompat_Dark_NoActionBar){
					this.setTheme(R.style.Theme_AppCompat_MyLight_NoActionBar);
				}else{
					this.setTheme(R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
				}
			}else{
				if ((Integer)m.invoke(this) == R.style.AppBaseTheme_Light || (Integer)m.invoke(this) == R.style.AppBaseTheme) {
					this.setTheme(R.style.AppBaseTheme);
				} else if((Integer)m.invoke(this) == R.style.Theme_AppCompat_MyLight_NoActionBar || (Integer)m.invoke(this) == R.style.Theme_AppCompat_Dark_NoActionBar){
					this.setTheme(R.style.Theme_AppCompat_Dark_NoActionBar);
				}else{
					this.setTheme(R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		// Created here so onStart, onResume and showRate always find it initialised.
		easyRatingDialog = new EasyRatingDialog(this);
	}

	/**
	 * Set once a layout toolbar has been installed as the support action bar, and never reset
	 * afterwards; it keeps the custom action bar layout from being applied on top of the toolbar.
	 */
	boolean isToolbar = false;
	@Override
	protected void onStart() {
		// View.setBackground exists only from API 16, hence the check for SDK_INT above 15.
		if(Build.VERSION.SDK_INT > 15) {
            if (!landscapeStart) {
                if (App.background != null && viewBackground != null) {
                    viewBackground.setBackground(App.background);
                }
            } else {
                if (App.backgroundLand != null && viewBackground != null) {
                    viewBackground.setBackground(App.backgroundLand);
                }
            }
        }
		
		ActionBar actionBar;
        // The whole action bar setup runs only when this string resource is exactly "true".
        if ("true".equals(getResources().getString(
                R.string.action_bar_logo_centered))) {

            actionBar = getSupportActionBar();
            // A null support action bar means the theme provides none. The toolbar and logo ids
            // are then chosen by the white-system-bar flag, the matching logo is revealed, and the
            // toolbar becomes the action bar.
            if (actionBar == null) {
            	Toolbar toolbar;
            	if(App.mavenTheme != null && App.mavenTheme.getSystemBarWhite()){
            		toolbar = (Toolbar) findViewById(R.id.toolbar);
                	ImageView logo = (ImageView) findViewById(R.id.actionBarLogoLight);
                	if(logo != null){
                		logo.setVisibility(View.VISIBLE);
                	}
            	}else{
	                toolbar = (Toolbar) findViewById(R.id.toolbar_dark);
	                ImageView logo = (ImageView) findViewById(R.id.actionBarLogoDark);
	                if(logo != null){
	                	logo.setVisibility(View.VISIBLE);
	                }
            	}
                if (toolbar != null) {
                	isToolbar = true;
                    toolbar.setVisibility(View.VISIBLE);
                    setSupportActionBar(toolbar);
                    actionBar = getSupportActionBar();
                }
            }

            Log.d("maven debug", "ACTIONBAR = " + actionBar);
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);

                // A native action bar gets the centered layout as its custom view; a toolbar
                // relies on the logo already in the layout.
                if(!isToolbar){
                	actionBar.setDisplayShowCustomEnabled(true);
                	actionBar.setCustomView(R.layout.actionbar_layout);
                }

                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setIcon(R.drawable.logoback);

                // This is a resource id, which getColor resolves to the actual color before it is
                // wrapped in a drawable.
                Integer backgroundColor = R.color.actionBarBackgroundColor;
                if (backgroundColor != null && backgroundColor > 0) {
                	
                    actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(backgroundColor)));
                }
            }
        }
		
		super.onStart();
		// App tracker receives the class's simple name and client tracker the activity title. Any
		// exception is printed, so a tracking failure does not interrupt onStart.
		try{
			easyRatingDialog.onStart();
			Tracker t = ((MavenFlipApp) ((getApplicationContext()))).getTracker(MavenFlipApp.TrackerName.APP_TRACKER);
			t.setScreenName(getClass().getSimpleName());
			t.send(new HitBuilders.ScreenViewBuilder().build());
			
			Tracker tc = ((MavenFlipApp) ((getApplicationContext()))).getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER);
			tc.setScreenName(getTitle().toString());
			tc.send(new HitBuilders.ScreenViewBuilder().build());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sets an inflated logo as the action bar's custom view, with a left margin that centers it on screen.

	 * @param actionbar
	 * @param toolbar
	 */
	public void addCenteredLogoToActionBar(ActionBar actionbar, Toolbar toolbar) {
		// Margin example: screen 1080 px wide, toolbar children 56 and 56 px wide, logo 300 px
		// gives 540 - 112 - 150 = 278 px. A negative result is clamped to 0.
		View custom = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, null);
		ImageView logo = (ImageView) custom.findViewById(R.id.actionBarLogo);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;

		// Measuring with 0 specs (unspecified) gives the logo's natural width before it is laid
		// out.
		logo.measure(0, 0);
		int logoWidth = logo.getMeasuredWidth();

		int rightIndicatorWidth = 0;
		// The first two toolbar children are treated as the home-as-up and home icon views. Fewer
		// children or a null toolbar throws, and the offset falls back to 0; widths are also 0 if
		// the toolbar has not been laid out yet.
		try{
			View homeAsUp = toolbar.getChildAt(0);
			View homeIcon = toolbar.getChildAt(1);
			rightIndicatorWidth = homeAsUp.getWidth() + homeIcon.getWidth();

		}catch(Exception e){
			e.printStackTrace();
			rightIndicatorWidth = 0;
		}

		// Layout params are read only after setCustomView, because the inflated view had no
		// parent; the margin is set only when params exist.
		actionbar.setCustomView(custom);
		if(custom != null ){
			ActionBar.LayoutParams params =  (android.support.v7.app.ActionBar.LayoutParams) custom.getLayoutParams();
			if(params != null){
				
				int padding = (width / 2) - rightIndicatorWidth - (logoWidth / 2);
				if(padding <= 0){
					padding = 0;
				}
				params.leftMargin = padding;
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Registering here lets other code, such as Login's post-download step, reach the activity
		// that is in front.
		App.setCurrentActivity(this);
		easyRatingDialog.showIfNeeded();

		// Login expiry in hours, converted to milliseconds. The L literals keep the product in
		// long, which matters above 596 hours: 720 hours is 2,592,000,000 ms and would overflow
		// int. With 24 hours (86,400,000 ms), a LAST_LOGIN older than a day triggers openLogout. A
		// missing or non-numeric LAST_LOGIN makes parseLong throw; that is caught, so no logout
		// happens.
		if (getResources().getInteger(R.integer.expire_login) > 0) {
			String lastLogin = "0";
			long mlnSecondsExpire = getResources().getInteger(R.integer.expire_login) * 60L * 60L * 1000L;
			try {
				lastLogin = datasource.getConfig("LAST_LOGIN");
				long mlnSecondsLast = Long.parseLong(lastLogin);
				Date dataLastLogin = new Date(mlnSecondsLast);
				Date now = new Date();

				if (now.getTime() > dataLastLogin.getTime() + mlnSecondsExpire) {
					openLogout(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
				
			
		}
		
	}

	@Override
	protected void onPause() {
	
		clearReferences();
		super.onPause();
	} 
	
	@Override
	protected void onDestroy() {
		clearReferences();
		super.onDestroy();
	}
	
	/**
	 * Clears the registration only if this activity still holds it, so pausing or destroying an
	 * older activity leaves another activity's registration intact.
	 */
	private void clearReferences(){
	    Activity currActivity = App.getCurrentActivity();
	    if (currActivity != null && currActivity.equals(this))
	    App.setCurrentActivity(null);
	}

	/**
	 * Paired overloads let both menu items and layout onClick attributes bind to the same action;
	 * each needs its own signature.
	 */
	public void openAbout(MenuItem item) {
		openAbout();
	}
	public void openAbout(View v) {
		openAbout();
	}

	/**
	 * The sentinel value "about:help" opens the tutorial and finishes this activity. Any other
	 * non-empty value opens AboutActivity, and an empty value does nothing.
	 */
	private void openAbout() {
		String contactApp = getString(R.string.urlAbout);

		if (contactApp != null && !contactApp.isEmpty()) {
			
			if("about:help".equals(contactApp)){
				Intent t = new Intent(this, TutorialActivity.class);
				startActivity(t);
				finish();
				return;
			}else{
				Intent about = new Intent(this, AboutActivity.class);
				startActivity(about);
			}
	
		}
	}

	public void openGeneric2(MenuItem item) {
		openGenericUrl(getString(R.string.url_generic_2));
	}
	public void openGeneric2(View v) {
		openGenericUrl(getString(R.string.url_generic_2));
	}

	public void openNews(MenuItem item) {
		Intent news = new Intent(this, NewsActivity.class);
		startActivity(news);
	}

	public void openNews(View v) {
		Intent news = new Intent(this, NewsActivity.class);
		startActivity(news);
	}

	public void openPosSplash(MenuItem item) {
		Intent news = new Intent(this, PosSplashActivity.class);
		startActivity(news);
	}

	public void openPosSplash(View v) {
		Intent news = new Intent(this, PosSplashActivity.class);
		startActivity(news);
	}


	public void openAssine(MenuItem item) {
		openGenericUrl(getResources().getString(R.string.urlWebserviceAssine));
	}

	/**
	 * The help URL is picked by the concrete subclass; the first matching instanceof wins.
	 * Activities not listed, or an empty resource, open nothing.
	 */
	public void openHelp(MenuItem item) {
		String ajuda = null;

		if (this instanceof ViewActivity) {
			ajuda = getResources().getString(R.string.help_view);
		} else if (this instanceof CategoriesActivity) {
			ajuda = getResources().getString(R.string.help_categories);
		} else if (this instanceof CategoryActivity) {
			ajuda = getResources().getString(R.string.help_category);
		} else if (this instanceof IssueDetailActivity) {
			ajuda = getResources().getString(R.string.help_issueDetail);
		} else if (this instanceof NewsStandActivity) {
			ajuda = getResources().getString(R.string.help_NewsStand);
		} else if (this instanceof SearchableActivity) {
			ajuda = getResources().getString(R.string.help_searchable);
		} else if (this instanceof SearchableWordActivity) {
			ajuda = getResources().getString(R.string.help_searchableWord);
		} else if (this instanceof ListIssueActivity) {
			ajuda = getResources().getString(R.string.help_listIssue);
		} else if (this instanceof ListPublishActivity) {
			ajuda = getResources().getString(R.string.help_listPublish);
		}

		if (ajuda != null && !ajuda.isEmpty()) {
			openGenericUrl(ajuda);
		}
	}

	/**
	 * The view tag holds a 1-based page number while the pager is 0-based: tag "3" selects item 2.
	 * A non-numeric tag throws NumberFormatException. The previous indicator is dimmed and the
	 * tapped one highlighted and remembered.
	 */
	public void clickHelp(View v) {
		String tag = (String) v.getTag();
		int tagI = Integer.valueOf(tag);
		vHelpPager.setCurrentItem(tagI - 1, true);

		lastHelpPage.setImageResource(R.drawable.help_pickerdesativado);

		ImageView current = (ImageView) v;
		current.setImageResource(R.drawable.help_picker);
		lastHelpPage = current;
	}

	/**
	 * MyDownloadsActivity serves both lists; the "content" extra ("downloads" or "favorites")
	 * tells it which one to show.
	 */
	public void openMyDownloads(MenuItem item) {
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
	 * Builds an HTML page that shows the image at 100% of its width, or of its height when
	 * isPropHeight is true. An empty link selects the centered template; any other link selects
	 * the second template, but its text is not written into the page. A null link throws.
	 */
	public String HtmlBanner(String UrlImage, String link, boolean isPropHeight) {
		String prop = "width";
		if (isPropHeight)
			prop = "height";

		String html = "";
		if (link.equals(""))
			html = "<html><body style='margin:0px'><div style='max-width: 100%;max-height: 100%;bottom: 0;left: 0;margin: auto;overflow: auto;position: fixed;right: 0;top: 0;'><img style=\"display:block;top:50%;margin:-50%;\" src='" + UrlImage + "' " + prop + "='100%' /></div></body></html>";
		else
			html = "<html><body style='margin:0px' width=100%><div style='max-width: 100%;max-height: 100%;bottom: 0;left: 0;margin: auto;overflow: auto;position: fixed;right: 0;top: 0;'><img src='" + UrlImage + "' " + prop + "=100% ></a></div></body></html>";

		return html;
	}


	public void openLogin(View v) {
		openLogin();
	}
	public void openLogin(MenuItem item) {
		openLogin();
	}

	/**
	 * Non-news apps show LoginDialogNew and keep it in loginDialogNew. News apps add a
	 * LoginDialogSplash through a fragment transaction, tagged with the layout id as a string, and
	 * leave loginDialogNew unchanged.
	 */
	public void openLogin() {
		if (!((MavenFlipApp) getApplicationContext()).isNews()) {
			loginDialogNew = new LoginDialogNew(this);
			loginDialogNew.show(getFragmentManager(), "login");
		}else {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			LoginDialogSplash loginDialogSplash = LoginDialogSplash.newInstance(true);

			String MY_FRAGMENT_TAG = String.valueOf(R.layout.fragment_login_splash);
			ft.add(loginDialogSplash, MY_FRAGMENT_TAG);

			ft.commit();
		}
	}

	public void openLanguage(MenuItem item) {
		LanguageDialog l = new LanguageDialog(this);
		l.show(getFragmentManager(), "language");
	}

	/**
	 * Stores the choice, then rebuilds this activity through restartActivity.
	 */
	public void saveLanguage(String language) {
		datasource.setConfig("LANGUAGE", language);
		restartActivity();
	}

	/**
	 * Callback carrying a login attempt's outcome. A failure clears the user in memory. A success
	 * persists USER, EMAIL (message preferred over loginResult's email), TIPO, PASSWORD and
	 * LAST_LOGIN, then downloads permissions in the background. Finally an alert is shown, using
	 * loginResult's message first or the generic error on failure, unless doneLogin is true.
	 */
	public void Login(boolean result, String usuario, String senha, String message, LoginUser loginResult, boolean doneLogin) {
		String alertMessage = null;

		if (result == false) {
			App.isLogin = false;
			App.clearLoginUser();
			Log.d("1291", "login result false");
		} else {
			App.isLogin = true;
			Log.d("1291", "login result true");
			App.getDatasourcereadonly().setConfig("LOGIN", "TRUE");
			App.getDatasourcereadonly().setConfig("USER", usuario);
			if (message!= null && !message.isEmpty()) {
				App.getDatasourcereadonly().setConfig("EMAIL", message);
			}else if(loginResult != null && loginResult.getEmail() != null && !loginResult.getEmail().isEmpty()){
				App.getDatasourcereadonly().setConfig("EMAIL", loginResult.getEmail());
			}
			
			if(loginResult != null && loginResult.getTipo() != null && !loginResult.getTipo().isEmpty()){
				App.getDatasourcereadonly().setConfig("TIPO", loginResult.getTipo());
			}
			App.getDatasourcereadonly().setConfig("PASSWORD", senha);
			// Milliseconds since the epoch, the unit onResume compares against the expiry.
			App.getDatasourcereadonly().setConfig("LAST_LOGIN", String.valueOf(new Date().getTime()));

			// doInBackground runs the permission download off the main thread. onPostExecute then
			// runs on the main thread, where dialogs and adapters can be touched.
			new AsyncTask<Object, Object, Void>() {

				@Override
				protected void onPostExecute(Void o) {
					super.onPostExecute(o);

					try {
						boolean block = getResources().getBoolean(R.bool.no_permissions_allow_user);

						// When the no_permissions_allow_user flag is set, a missing, empty or
						// non-positive PERMISSION_SIZE undoes the login and shows an error whose
						// OK button reopens login. A non-numeric value throws, and the catch below
						// only logs it.
						if (block) {
							String permission_size = App.getDatasourcereadonly().getConfig("PERMISSION_SIZE");

							Log.d("maven", "Debug permissions " + permission_size);
							if (permission_size == null || permission_size.length() <= 0 || Integer.parseInt(permission_size) <= 0) {
								App.isLogin = false;
								App.clearLoginUser();
								App.getDatasourcereadonly().setConfig("LOGIN", "FALSE");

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

						// If a detail screen is in front, it is updated. Otherwise, if this is an
						// issue list, the grid adapter for the current mode (expanded in blur
						// mode, normal otherwise) reloads all issues and the list refreshes.
						if (App.getCurrentActivity() instanceof IssueDetailActivity) {
							((IssueDetailActivity) App.getCurrentActivity()).update();
						} else if (MavenFlipBaseActivity.this instanceof ListIssueActivity) {
							if(((ListIssueActivity)MavenFlipBaseActivity.this).blurMode){
								((IssueAdapter) ((ListIssueActivity) MavenFlipBaseActivity.this).expandedGridView.getAdapter()).updateAllIssues();
							}else {
								((IssueAdapter) ((ListIssueActivity) MavenFlipBaseActivity.this).mGridview1.getAdapter()).updateAllIssues();
							}

							if (MavenFlipBaseActivity.this instanceof ListIssueActivity) {
								((ListIssueActivity) MavenFlipBaseActivity.this).onRefresh();
							}
						}
						
						KissmetricsUtil.logoutKissMetrics();
						KissmetricsUtil.getInstance(KissmetricsUtil.EVENTS.REALIZOULOGIN, App).registerEvent();
					} catch (Exception ex) {
						Log.e("maven", "Erro apos login", ex);
					}
				}

				@Override
				protected Void doInBackground(Object... params) {
					App.DownloadPermission(getApplicationContext());
					return null;
				}
			}.execute(null, null, null);

			// These run immediately, before the permission download finishes; updateLogin is a
			// no-op here that subclasses can override.
			invalidateOptionsMenu();
			updateLogin();
		}

		if (loginResult != null && loginResult.getMessage() != null && !loginResult.getMessage().isEmpty()) {
			alertMessage = loginResult.getMessage();
		} else if (!result) {
			alertMessage = getResources().getString(R.string.loginErrorMsg);
		}

		if (alertMessage != null && doneLogin == false) {
			App.showLoginAlert(this, alertMessage, result);
		}
	}

	/**
	 * Item may be null, since onResume calls this on expiry. In-memory login state is cleared at
	 * once. Only one social provider is signed out: Facebook if flagged, else Google, and Google
	 * only when a login dialog exists.
	 */
	public void openLogout(MenuItem item) {
		App.isLogin = false;
		App.clearLoginUser();

		if (App.facebookLogin) {
			LoginManager.getInstance().logOut();
			App.facebookLogin = false;
		} else if (App.googleLogin && loginDialogNew != null) {
			loginDialogNew.googlePlusLogout();
			App.googleLogin = false;
		}

		new AsyncTask<Object, Object, Void>() {

			@Override
			protected void onPostExecute(Void o) {
				super.onPostExecute(o);
				try {
					if (MavenFlipBaseActivity.this instanceof ListIssueActivity) {
						if(((ListIssueActivity)MavenFlipBaseActivity.this).blurMode){
							((IssueAdapter) ((ListIssueActivity) MavenFlipBaseActivity.this).expandedGridView.getAdapter()).updateAllIssues();
						}else {
							((IssueAdapter) ((ListIssueActivity) MavenFlipBaseActivity.this).mGridview1.getAdapter()).updateAllIssues();
						}

						((ListIssueActivity) MavenFlipBaseActivity.this).onRefresh();
					}
				} catch (Exception ex) {
					Log.e("maven", "maven erro apos logout", ex);
				}
			}

			@Override
			protected Void doInBackground(Object... params) {
				// Stored credentials are wiped through the writable datasource on the background
				// thread. PERMISSION_SIZE is reset to 0 so a stale count is not left for the check
				// in Login.
				App.getDatasourceWrite().setConfig("LOGIN", "FALSE");
				App.getDatasourceWrite().setConfig("USER", "");
				App.getDatasourceWrite().setConfig("EMAIL", "");
				App.getDatasourceWrite().setConfig("PASSWORD", "");
				App.getDatasourceWrite().setConfig("PERMISSION_SIZE", "0");//Reset permission
				App.getDatasourceWrite().updatePermissionLogout();
				KissmetricsUtil.logoutKissMetrics();

				return null;
			}
		}.execute(null, null, null);

		invalidateOptionsMenu();
		updateLogin();
	}

	/**
	 * Reuses this activity's own intent, so its extras carry over to the new instance.
	 */
	public void restartActivity() {
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	public void openPublishs(View v) {
		Intent newIntent = new Intent(this, PublishActivity.class);
		startActivity(newIntent);
	}

	public void openCategories(View v) {
		Intent newIntent = new Intent(this, CategoriesActivity.class);
		startActivity(newIntent);
	}

	/**
	 * Category id travels under "id_cat"; openpublish below passes the publication code under
	 * "cd".
	 */
	public void openCategory(int pubid) {
		Intent newIntent = new Intent(this, CategoryActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id_cat", pubid);
		newIntent.putExtras(bundle);
		startActivity(newIntent);
	}

	// openPublish
	public void openpublish(String cd) {
		Intent newIntent = new Intent(this, IssueActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("cd", cd);
		newIntent.putExtras(bundle);
		startActivity(newIntent);
	}


	/**
	 * App.pages is cleared before any issue is opened. An issue with download status 0 (not
	 * downloaded) goes to the detail screen; any other status goes through openViewIssue.
	 */
	public void openIssue(AdapterView<?> parent, View v, int position, long id) {
		App.pages = null;
		Issue issue = (Issue) parent.getItemAtPosition(position);

		TextView tv = (TextView) v.findViewById(R.id.button);

		selectView = v;
		selectPosition = position;

		if (issue.getDownloadStatus() == 0) {
			Intent newIntent = new Intent(this, IssueDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id_issue", issue.getDbId());
			newIntent.putExtras(bundle);

			stopUpdate();
			startActivity(newIntent);
		} else {
			openViewIssue(issue.getDbId());
		}
	}

	/**
	 * When show_details_page_always is true, the detail screen is always used. Otherwise a started
	 * download goes straight to the reader.
	 */
	public void openIssue(int idIssue) {
		App.pages = null;
		
		Issue issue = datasource.getIssue(idIssue);
		
		if (!getResources().getBoolean(R.bool.show_details_page_always) && issue.getDownloadStatus() != 0) {
			openViewIssue(issue.getDbId());
		}
		else{

			Intent newIntent = new Intent(this, IssueDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id_issue", issue.getDbId());
			newIntent.putExtras(bundle);

			stopUpdate();
			startActivity(newIntent);
		}
	}


	/**
	 * Same routing as the list version, but the page is passed on so the reader can start there.
	 */
	public void openIssue(int idIssue, int page) {
		App.pages = null;
		
		Issue issue = datasource.getIssue(idIssue);

		if (issue.getDownloadStatus() == 0) {
			Intent newIntent = new Intent(this, IssueDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id_issue", issue.getDbId());
			newIntent.putExtras(bundle);

			stopUpdate();
			startActivity(newIntent);
		} else {
			openViewIssue(issue.getDbId(), page);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			// The home/up button behaves like the back key.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void openIssueDetail(AdapterView<?> parent, View v, int position,
			long id) {
		App.pages = null;
		Issue issue = (Issue) parent.getItemAtPosition(position);

		TextView tv = (TextView) v.findViewById(R.id.button);

		selectView = v;
		selectPosition = position;

		// Access rules: a buy-type issue that is unbought (getBuy not 1) with no one logged in
		// goes to purchase. A subscriber-type issue opens the reader when logged in, login
		// otherwise. Everything else, including a buy-type issue while logged in, goes to the
		// reader. The access type is lowercased before comparing with the resource strings.
		if (issue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy)) && !(issue.getBuy() == 1) && !App.isLogin) {
			openIssueBuy(issue.getDbId());
		} else if (issue.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante))) {
			if (App.isLogin)
				openViewIssue(issue.getDbId());
			else
				openLogin();
		} else {
			issue.getDownloadStatus();
			openViewIssue(issue.getDbId());
		}
	}
	
	public void openIssueDetail(Issue issue) {
		App.pages = null;
		
		if (issue.getAcesso().toLowerCase().equals(getString(R.string.type_access_buy)) && !(issue.getBuy() == 1) && !App.isLogin) {
			openIssueBuy(issue.getDbId());
		} else if (issue.getAcesso().toLowerCase().equals(getString(R.string.type_access_assinante))) {
			if (App.isLogin)
				openViewIssue(issue.getDbId());
			else
				openLogin();
		} else {
			issue.getDownloadStatus();
			openViewIssue(issue.getDbId());
		}
	}

	/**
	 * Page 0 means no start page; openViewActivity then omits id_page.
	 */
	public void openViewIssue(int idIssue) {
		openViewIssue(idIssue, 0);
	}

	/**
	 * Status 0 goes to the detail screen. Status 30, or more than 20% downloaded, opens the
	 * reader. Otherwise nothing opens. With 25 of 100 the ratio 0.25 opens; 20 of 100 gives
	 * exactly 0.2 and does not. With a max of 0, float division gives Infinity (opens) when actual
	 * is positive, and NaN (does not) when actual is 0.
	 */
	public void openViewIssue(int idIssue, int istart) {
		App.pages = null;
		Issue issue = datasource.getIssue(idIssue);

		startUpdate();
		if (issue.getDownloadStatus() == 0) {
			Intent newIntent = new Intent(this, IssueDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id_issue", issue.getDbId());
			newIntent.putExtras(bundle);

			stopUpdate();
			startActivity(newIntent);
		} else if ((issue.getDownloadStatus() == 30) || (float) issue.getDownloadActual() / (float) issue.getDownloadMax() > 0.2) {
			Log.d("maven", "open view issue " + issue.getBuy() + "|" + issue.getAcesso() + "|" + issue.getDownloadStatus());
			openViewActivity(issue.getDbId(), issue.getDownloadStatus(), istart, issue.getBuy());
			stopUpdate();
		}
	}

	public void openViewActivity(int issue, int download, int istart, int buy) {
		Log.d("maven", "Open view activity " + issue + "|" + download + "|" + istart + "|" + buy);
		boolean podeAbrir = true;

		// Reduces to: reading allowed when need_login_for_read is false, or the user is logged in,
		// or the issue is bought. Otherwise login opens; the MenuItem cast chooses that overload
		// for a null argument.
		podeAbrir = (getResources().getBoolean(R.bool.need_login_for_read) && App.isLogin) || !getResources().getBoolean(R.bool.need_login_for_read) || buy == 1;

		if (podeAbrir || buy == 1) {
			Intent newIntent = new Intent(this, ViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id_issue", issue);
			bundle.putInt("download", download);

			// id_page is added only for a non-zero start page.
			if (istart != 0) {
				bundle.putInt("id_page", istart);
			}

			newIntent.putExtras(bundle);

			startActivity(newIntent);
		} else {
			openLogin((MenuItem) null);
		}
	}

	/**
	 * Uses the Play in-app billing v3 interface: SKU details are queried for the issue's SKU as an
	 * "inapp" item. Response 0 launches a buy intent with request code 1001 for each returned
	 * product, and onActivityResult handles the outcome. An empty list or response 6 shows an
	 * error; other codes are ignored. Any exception, including a null billing service, shows the
	 * internet error.
	 */
	public void openIssueBuy(int idIssue) {
		Issue issue = datasource.getIssue(idIssue);

		ArrayList skuList = new ArrayList();
		skuList.add(issue.getSku());
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		try {
			Log.d("maven", "Comprando edicao");
			Bundle skuDetails = App.mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
			Log.d("maven", "Sku details " + skuDetails);

			int response = skuDetails.getInt("RESPONSE_CODE");
			Log.d("maven", "Sku response " + response);
			if (response == 0) {
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				Log.d("maven", "sku list" + responseList);

				if (responseList != null && !responseList.isEmpty()) {
					for (String thisResponse : responseList) {
						JSONObject object = new JSONObject(thisResponse);
						String sku = object.getString("productId");
						String price = object.getString("price");

						Bundle buyIntentBundle = App.mService.getBuyIntent(3, getPackageName(), sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						startIntentSenderForResult(pendingIntent.getIntentSender(),
								1001, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(),
								Integer.valueOf(0).intValue());

					}
				} else {
					AlertDialog alertDialog;
					alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle(R.string.common_google_play_services_unknown_issue);
					alertDialog.setMessage(getResources().getString(R.string.errocompra));
					alertDialog.show();
				}
			} else if (response == 6) {
				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(R.string.common_google_play_services_unknown_issue);
				alertDialog.setMessage(getResources().getString(R.string.errorConexao));
				alertDialog.show();
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e("maven error", "Erro ao comprar: " + e.getMessage());
			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.common_google_play_services_unknown_issue);
			alertDialog.setMessage(getResources().getString(R.string.errorInternet));
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("maven error", "Erro ao comprar: " + e.getMessage());
			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.common_google_play_services_unknown_issue);
			alertDialog.setMessage(getResources().getString(R.string.errorInternet));
			alertDialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// On a successful purchase (request 1001), the productId from INAPP_PURCHASE_DATA finds
		// the issue by SKU, marks it bought, stores that and opens the reader. Request 100 is
		// handed to the login dialog when one exists.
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

		} else if (requestCode == RC_GOOGLE_PLUS_SIGN_IN ) {
            	if (loginDialogNew != null)
            		loginDialogNew.myActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Looks up a static int field named resName in class c, such as an R inner class, and returns
	 * its value. For a static field getInt ignores its argument. Any failure, including an unknown
	 * name, returns -1.
	 */
	public static int getResId(String resName, Class<?> c) {
		try {
			Field idField = c.getDeclaredField(resName);
			return idField.getInt(idField);
		} catch (Exception e) {// id not found, use the default
			e.printStackTrace();
			return -1;
		}
	}

	public void showRate(MenuItem item) {
		easyRatingDialog.rateNow();
	}

	public void showContact(MenuItem item) {
		Intent newIntent = new Intent(this, ContactActivity.class);
		startActivity(newIntent);
	}

	public void showChat(MenuItem item) {
		openGenericUrl(getResources().getString(R.string.urlWebserviceChat));
	}

	/**
	 * Launches the related app if installed, otherwise opens its market page. If that throws, for
	 * example when no activity can handle the market URI, it falls back to the Play web page in
	 * the in-app browser.
	 */
	public void openAppRelated(MenuItem item) {
		String appPackage = getResources().getString(R.string.related_app_package);

		try {
			if(appInstalledOrNot(appPackage)){
				PackageManager manager = getPackageManager();
				Intent i = manager.getLaunchIntentForPackage(appPackage);
				startActivity(i);
			}else{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(String.format("market://details?id=%s", appPackage)));
				startActivity(i);
			}

		} catch (Exception e) {
			Log.e("maven base", e.getMessage());
			openGenericUrl("https://play.google.com/store/apps/details?id=" + appPackage);
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
	 * to false.
	 */
	private boolean appInstalledOrNot(String uri) {
	    PackageManager pm = getPackageManager();
	    boolean app_installed = false;
	    try {
	        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	      }
	      return app_installed;
	}
	
	public void openSettings(MenuItem item) {
		Intent newIntent = new Intent(this, SettingsActivity.class);
		startActivity(newIntent);
	}

	public void openFiterCategoryActivity(MenuItem item) {
		Intent filterCatIntent = new Intent(this, FilterCategoryActivity.class);
		startActivity(filterCatIntent);
	}

	public void openContact(View v) {
		Intent newIntent = new Intent(this, ContactActivity.class);
		startActivity(newIntent);
	}

	/**
	 * This activity is finished so back does not return to it from the newsstand.
	 */
	public void showIndex(MenuItem item) {
		Intent x = new Intent(this, NewsStandActivity.class);
		startActivity(x);
		finish();
	}

	/**
	 * The target URL is passed under the "url" extra; openAdvancedWebView uses the same key.
	 */
	public void openGenericUrl(String url){
		Intent newIntent = new Intent(this, GenericWebActivity.class);
		newIntent.putExtra("url", url);
		startActivity(newIntent);
	}

	public void openAdvancedWebView(String url){
		Intent newIntent = new Intent(this, AdvancedWebViewActivity.class);
		newIntent.putExtra("url", url);
		startActivity(newIntent);
	}


	private void startUpdate() {
	}

	private void stopUpdate() {
	}

	//verifica o push na sua gaveta e verifica se foi dado open no intent para abrir alguma issue em evidencia
	public void tratarOpenPush() {
		PushGCMUtil.tratarOpenPush(new PushGCMOpenAction() {
			@Override
			public void openUrl(String url) {
				openGenericUrl(url);
			}

			@Override
			public void otherwise() {
				// Runs when the push has no URL to open. It needs a pending edition and a
				// publication code, taken from the push or the resource default. The push's code
				// is tried first, then the resource code. The push fields are cleared only after
				// the issue is found and opened, so an unmatched push stays pending.
				if (!App.openEdFromPush.isEmpty() && (!App.openCdFromPush.isEmpty() || !getResources().getString(R.string.cd).isEmpty()) ) {
					Publish publish = datasource.getPublishByCd(App.openCdFromPush);

					if (publish == null) {
						publish = datasource.getPublishByCd(getResources().getString(R.string.cd));
					}

					if (publish != null) {
						Issue issue = datasource.getIssueByEd(publish.getDbId(), App.openEdFromPush);
						if (issue != null) {
							openIssue(issue.getDbId());
							App.openEdFromPush = "";
							App.openCdFromPush = "";
						}
					}
				}
			}
		});
	}

	/**
	 * No-op hook that Login and openLogout call after changing login state.
	 */
	public void updateLogin() {}

}
