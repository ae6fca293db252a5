package com.maven.mavenflip.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;

import com.maven.mavenflip.R;

import im.delight.android.webview.AdvancedWebView;

public class AdvancedWebViewActivity extends Activity implements AdvancedWebView.Listener {

    private AdvancedWebView mWebView;
    private String url;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_web_view);

        mWebView = (AdvancedWebView) findViewById(R.id.webviewadvanced);
        // This activity serves as both the activity the view works with and the listener for its
        // page callbacks.
        mWebView.setListener(this, this);

        // With no extras, nothing is loaded and the view stays blank.
        if (super.getIntent().getExtras() != null) {
            url = super.getIntent().getExtras().getString("url");
            mWebView.loadUrl(url);
        }

        applyChromeWebView();
    }

    private void applyChromeWebView() {
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            // Note: This method is part of the Android API if you set the compile sdk to 21 or higher.
        }
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // When online, pages always come from the network. When offline, cached copies are used
        // even if they are stale.
        if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected())
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        else
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setInitialScale(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Stops JavaScript in file URLs from reading other files or any other origin.
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        // The view resumes after the activity does and pauses before it, matching the order of the
        // lifecycle calls.
        mWebView.onResume();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The view receives the results of activities it started.
        mWebView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // AdvancedWebView.onBackPressed returns false when it has handled the back press, for
        // example by going back in its own history. The activity closes only when the view returns
        // true.
        if (!mWebView.onBackPressed()) { return; }
        super.onBackPressed();
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        Log.d("maven", "maven web - onPageStarted " + url );

        if (url.startsWith("facebook.com")) {
            mWebView.loadUrl(url);
        } else if (url != null && url.startsWith("whatsapp://")){
            try {
                mWebView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.d("maven", "maven web - no app for " + url );
            }
        }
    }

    @Override
    public void onPageFinished(String url) {
        Log.d("maven", "maven web - onPageFinished " + url );
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        Log.d("maven", "maven web - onDownloadRequest " + url );
    }

    @Override
    public void onExternalPageRequest(String url) {
        Log.d("maven", "maven web - onExternalPageRequest " + url );

    }
}
