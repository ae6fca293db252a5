/*
 * Shows the current publication's product store page in a WebView with JavaScript enabled, with up
 * navigation in the action bar.
 */
package com.maven.mavenflip;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.maven.mavenflip.util.SSLTolerentWebViewClient;
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity;

public class WebStoreActivity extends MavenFlipBaseActivity {

    private WebView webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_store);
        this.webview = (WebView) findViewById(R.id.webView);
        this.webview.getSettings().setJavaScriptEnabled(true);
        this.webview.setWebViewClient(new SSLTolerentWebViewClient(this) {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Overrides the inherited SSL handling so any certificate error cancels the load
                // instead of proceeding.
                handler.cancel();
            }
        });
        this.webview.loadUrl(App.actualPublish.getLojaProdutoUrl());


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
