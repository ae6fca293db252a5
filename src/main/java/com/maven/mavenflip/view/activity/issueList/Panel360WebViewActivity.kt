package com.maven.mavenflip.view.activity.issueList

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.maven.mavenflip.R
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity

/**
 * Shows a 360 panel of the video library: the page at the "url" extra, whose viewer runs in
 * JavaScript.
 */
class Panel360WebViewActivity : MavenFlipBaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_panel_360_web_view)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // Links of the panel open in this view, not in a browser.
        webView.webViewClient = WebViewClient()
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }
}
