/*
 * Hosts a WebView that loads the address passed as the "url" extra. A progress bar stays over the
 * view until the page is mostly loaded, and page titles are copied into the activity title. Two
 * addresses are kept: url, the starting page, and currenturl, which loadUrl and onChangeUrl
 * update. isHomeUrl compares the two. Pop-up windows that pages open are caught in a temporary
 * child view, and their first navigation is sent to the main browser. A menu item shares the
 * browser's current address as plain text.
 */
package com.maven.mavenflip;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.maven.mavenflip.util.GenericWebInterface;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.SSLTolerentWebViewClient;

public class GenericWebActivity extends MavenFlipBaseActivity implements GenericWebInterface {

  private WebView browser;
  private ProgressBar progressBar;
  private String url;
  private String currenturl;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
    browser = (WebView) findViewById(R.id.webView);
    browser.getSettings().setJavaScriptEnabled(true);
    progressBar = (ProgressBar) findViewById(R.id.progBar);

    // The browser starts hidden under the progress bar; onProgressChanged reveals it once progress
    // passes 80.
    progressBar.setVisibility(View.VISIBLE);
    browser.setVisibility(View.INVISIBLE);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setDisplayUseLogoEnabled(false);
    actionBar.setDisplayHomeAsUpEnabled(true);

    // Clients and settings are applied before loadUrl so that the first load already uses them.
    applyChromeWebView();

    App.getLoginUser();
    Bundle extras_b = super.getIntent().getExtras();
    // Without extras nothing is loaded and url stays null, so isHomeUrl keeps returning false.
    if (extras_b != null) {
      this.url = super.getIntent().getExtras().getString("url");
      loadUrl(this.url);
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.share_button_webview:
        shareURL();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    getMenuInflater().inflate(R.menu.webview, menu);

    if (menu != null) {
      MenuItem shareButton = menu.findItem(R.id.share_button_webview);
      if (shareButton != null) {
        // The button is hidden only when the resource string is exactly "false"; any other value
        // shows it.
        if (getResources().getString(R.string.show_sharing_button_content).equals("false")) {
          shareButton.setVisible(false);
        } else {
          shareButton.setVisible(true);
        }
      }
    }

    return true;
  }

  @Override
  public void onBackPressed() {

    super.onBackPressed();
    overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);

  }

  private void shareURL() {
    Intent mailIntent = new Intent(Intent.ACTION_SEND);
    mailIntent.setType("text/plain");
    // Shares the address the WebView is showing now, which can differ from currenturl after
    // in-page navigation.
    mailIntent.putExtra(Intent.EXTRA_TEXT, this.browser.getUrl());
    startActivity(Intent.createChooser(mailIntent, "Compartilhar"));
  }

  /**
   * Does nothing when the WebView has no history to go back to.
   */
  public void backPage() {
    if (this.browser.canGoBack()) {
      this.browser.goBack();
    }
  }

  @Override
  public boolean isHomeUrl() {

    // Both addresses must be non-null and equal. For example, with url "a" and currenturl "a" this
    // returns true; after onChangeUrl("b") it returns false.
    if ((null != this.url) && (null != this.currenturl) && (this.url.equals(this.currenturl))) {
      return true;
    }
    return false;

  }

  /**
   * A null address is ignored. Otherwise the address becomes currenturl and is shown as the title
   * until onReceivedTitle replaces it with the page's own title.
   */
  protected void loadUrl(String currenturlLocal) {
    if (currenturlLocal != null) {
      Log.d("maven url", "Loading " + currenturlLocal);
      this.browser.loadUrl(currenturlLocal);
      this.currenturl = currenturlLocal;
      super.setTitle(currenturlLocal);
    }
  }

  public void onChangeUrl(String currenturlLocal) {
    this.currenturl = currenturlLocal;
  }

  private void applyChromeWebView() {

    this.browser.setWebViewClient(new SSLTolerentWebViewClient(this.progressBar, this));

    this.browser.getSettings().setDomStorageEnabled(true);
    this.browser.getSettings().setDatabaseEnabled(true);
    this.browser.getSettings().setAppCacheEnabled(true);
    this.browser.getSettings().setJavaScriptEnabled(true);
    this.browser.getSettings().setLoadsImagesAutomatically(true);
    this.browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    this.browser.getSettings().setPluginState(WebSettings.PluginState.ON);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      this.browser.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    this.browser.getSettings().setSupportMultipleWindows(true);
    this.browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.browser.getSettings().setBuiltInZoomControls(false);
    ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Activity.CONNECTIVITY_SERVICE);
    // With a connected network, pages are always fetched fresh. Offline, cached copies are used,
    // and the network is tried only when no copy exists.
    if (manager != null && manager.getActiveNetworkInfo() != null
        && manager.getActiveNetworkInfo().isConnected()) {
      this.browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    } else {
      this.browser.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }
    this.browser.getSettings().setUseWideViewPort(true);
    this.browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    // A scale of 1 percent is raised by WebView to its smallest allowed zoom. With the wide
    // viewport, pages therefore open zoomed out to their full width.
    this.browser.setInitialScale(1);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      this.browser.getSettings().setAllowFileAccessFromFileURLs(false);
      this.browser.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }

    this.browser.setWebChromeClient(new WebChromeClient() {

      public void onProgressChanged(WebView view, int progress) {
        GenericWebActivity.this.progressBar.setProgress(progress);
        // For example, at progress 85 the page becomes visible while the bar keeps showing. At 100
        // the bar is removed.
        if (progress == 100) {
          GenericWebActivity.this.progressBar.setVisibility(View.GONE);
        } else {
          if (progress > 80) {
            view.setVisibility(View.VISIBLE);
          }
          GenericWebActivity.this.progressBar.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onReceivedTitle(WebView view, String title) {

        super.onReceivedTitle(view, title);
        // Empty titles are skipped, so the address set by loadUrl stays as the title.
        if (!TextUtils.isEmpty(title)) {
          GenericWebActivity.this.setTitle(title);
        }

      }

      @Override
      public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        // The child view is attached to the browser and handed back through the transport message
        // to finish creating the window. Its first navigation is then loaded in the main browser
        // instead, and the child is removed and destroyed. Returning true tells WebView that the
        // window was created.
        final WebView childView = new WebView(GenericWebActivity.this);
        view.addView(childView);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(childView);
        resultMsg.sendToTarget();
        childView.setWebViewClient(new WebViewClient() {

          @Override
          public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            GenericWebActivity.this.browser.loadUrl(url);
            GenericWebActivity.this.browser.removeView(webview);
            webview.destroy();
            return true;
          }
        });

        return true;
      }
    });

  }

}
