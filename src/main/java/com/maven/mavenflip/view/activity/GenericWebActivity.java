/*
 * Shows one web page, taken from the "url" extra, in a WebView and keeps a progress bar on screen
 * while it loads. onCreate sets up the layout and action bar, then calls applyChromeWebView to
 * configure the browser, and only then calls loadUrl. loadUrl and onChangeUrl both keep currenturl
 * up to date, and isHomeUrl compares it with the starting url. Windows that page scripts open are
 * caught in onCreateWindow and their target is loaded in the main browser. The share menu item
 * sends the page currently shown as plain text.
 */
package com.maven.mavenflip.view.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;

import com.maven.mavenflip.R;
import com.maven.mavenflip.util.GenericWebInterface;
import com.maven.mavenflip.util.SSLTolerentWebViewClient;

/**
 * Silences the lint warning for enabling JavaScript, which both onCreate and applyChromeWebView
 * do.
 */
@SuppressLint("SetJavaScriptEnabled")
public class GenericWebActivity extends MavenFlipBaseActivity implements GenericWebInterface {
	private WebView browser;
	private ProgressBar progressBar;
	/**
	 * The URL from the launching intent; it stays null when the intent has no extras.
	 */
	private String url;
	/**
	 * The last URL passed to loadUrl or reported through onChangeUrl; it can drift away from url
	 * after navigation.
	 */
	private String currenturl;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);
		browser = (WebView) findViewById(R.id.webView);
		browser.getSettings().setJavaScriptEnabled(true);
		
		progressBar = (ProgressBar) findViewById(R.id.progBar);
		// The browser stays invisible until onProgressChanged sees progress above 80, so a
		// half-drawn page is not shown.
		progressBar.setVisibility(View.VISIBLE);
		browser.setVisibility(View.INVISIBLE);
		
	    // The result is used without a null check, so the theme must supply a support action bar.
	    final ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		ab.setDisplayUseLogoEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		
		// This must run before loadUrl so the web client, cache mode and chrome callbacks already
		// apply to the first load.
		applyChromeWebView();

		App.getLoginUser();
		Bundle bd = super.getIntent().getExtras();
		// Without extras nothing is loaded and url stays null, so isHomeUrl returns false.
		if(bd != null) {
			url = bd.getString("url");
			loadUrl(url);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		    case R.id.share_button_webview:
		  	  shareURL();
		    	return true;
		  // Items other than share, such as the up button, are handled by the superclass.
		  default:
		        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview, menu);
		
		if (menu != null) {
			final MenuItem shareButton = menu.findItem(R.id.share_button_webview);
			if(shareButton != null){
				String s = getResources().getString(R.string.show_sharing_button_content);
				// Only the exact resource text "false" hides the share button; any other value
				// shows it.
				if ("false".equals(s)){
					shareButton.setVisible(false);
				}
				else {
					shareButton.setVisible(true);
				}
			}
		}

		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed so the zoom animation replaces the default exit
		// transition.
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}
	
	private void shareURL() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Add data to the intent, the receiving app will decide
        // what to do with it.
        shareIntent.putExtra(Intent.EXTRA_TEXT, browser.getUrl());
        startActivity(Intent.createChooser(shareIntent, "Compartilhar"));
	}

	public void backPage() {
		// At the first history entry this does nothing.
		if (browser.canGoBack()) {
			browser.goBack();
		}
	}
	
	@Override
	public boolean isHomeUrl() {
		// Returns true only when both are non-null and equal: starting url X with currenturl X
		// gives true, and after onChangeUrl(Y) it gives false.
		if(url != null && currenturl != null) {
			if (url.equals(currenturl)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The parameter shadows the field, so the field url is left unchanged; a null argument is
	 * ignored. The title shows the raw URL until onReceivedTitle replaces it.
	 */
	protected void loadUrl(String url) {
		if(url != null) {
			Log.d("maven url","Loading " + url);
			browser.loadUrl(url);
			currenturl = url;
			super.setTitle(currenturl);
		}
	}
	
	@Override
	public void onChangeUrl(String url) {
		// Only currenturl changes here; the title is left to onReceivedTitle.
		currenturl = url;
	}
	
    private void applyChromeWebView() {
    	
        // The client gets the progress bar and this activity as its GenericWebInterface callback.
        browser.setWebViewClient(new SSLTolerentWebViewClient(progressBar, this));

        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setDatabaseEnabled(true);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setLoadsImagesAutomatically(true);
        browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        browser.getSettings().setPluginState(WebSettings.PluginState.ON);
        browser.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		  
        browser.getSettings().setSupportMultipleWindows(true);
        browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        browser.getSettings().setBuiltInZoomControls(false);
        ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(this.CONNECTIVITY_SERVICE);
        // Connectivity is checked once, at setup, so the cache mode set here does not change if
        // the network changes later.
        if(connMgr != null && connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnected()){
        	browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // load online when connected
        } else {
        	browser.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // fall back to cache when offline
        }
        // A wide viewport combined with the smallest initial scale shows a wide page fitted to the
        // screen width.
        browser.getSettings().setUseWideViewPort(true);
        browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        browser.setInitialScale(1); 
        
        browser.getSettings().setAllowFileAccessFromFileURLs(false);
        browser.getSettings().setAllowUniversalAccessFromFileURLs(false);
        
        browser.setWebChromeClient(new WebChromeClient() {
            // For example, at 50 the bar shows and the page stays hidden, at 90 the page becomes
            // visible, and at 100 the bar is removed.
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                if( progress == 100){
                	progressBar.setVisibility(View.GONE);
                } else {
                	if(progress > 80){
                		view.setVisibility(View.VISIBLE);
                	}
                	progressBar.setVisibility(View.VISIBLE);
                }
            }
            
            public void onReceivedTitle(WebView view, String title) {
            	super.onReceivedTitle(view, title);
        		// Empty titles are skipped so the URL title set by loadUrl stays in place.
        		if (!TextUtils.isEmpty(title)) {
        			setTitle(title);
        		}
            }
            
            @Override
        	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
               WebView newWebView = new WebView(GenericWebActivity.this);
               view.addView(newWebView);
               WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
               transport.setWebView(newWebView);
               resultMsg.sendToTarget();
               // Pages opened in a new window are loaded in the main browser instead
               newWebView.setWebViewClient(new WebViewClient(){
                   @Override
                   public boolean shouldOverrideUrlLoading(WebView view, String url) {
                       browser.loadUrl(url);
                       browser.removeView(view);
                       view.destroy();
                       return true;
                   }
               });
               return true;
           	}
          });
    }

}
