/*
 * Shows a purchase page inside a web view, with a progress overlay until the page finishes
 * loading, a link to the login screen and a back button. onCreate binds the views, fixes phones to
 * portrait, applies the dark mode theme once and then calls load, which configures the web view
 * and starts the request. The web view client keeps every followed link inside the same view and
 * hides the overlay when a page finishes.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.maven.mavenflip.R
import com.maven.mavenflip.util.ColorUtil
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity

class NeoFlipChoosePlanActivity : MavenFlipBaseActivity() {
    private var txtLink: TextView? = null
    private var progressBar: ViewGroup? = null
    private var webViewBuy: WebView? = null
    private var imgBack: ImageView? = null
    private var imgTitle: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_choise_plan)

        txtLink = findViewById(R.id.txtLink)
        progressBar = findViewById(R.id.progressBar)
        webViewBuy = findViewById(R.id.webViewBuy)
        imgBack = findViewById(R.id.imgBack)
        imgTitle = findViewById(R.id.imgTitle)

        // Tablets may rotate freely, while phones stay in portrait.
        requestedOrientation =
            if (DeviceUtil.isTablet(this)) {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

        // Dark mode is applied only here, and this screen has no toggle, so it keeps the theme it
        // opened with.
        DarkModeUtil.setDarkMode(
            this,
            listOf(imgBack),
            imgTitle, null,
            findViewById(R.id.toolbar),
            window.decorView as ViewGroup, null, null,
            listOf(R.id.layoutData),
        )

        load()

        txtLink?.setOnClickListener {
            val intent = Intent(this, NeoFlipLoginActivity::class.java)
            // With CLEAR_TOP, a login screen already in the task is brought forward and the
            // activities above it are finished, so a second copy is not stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        imgBack?.setOnClickListener {
            onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only items already in the menu when this runs are tinted, because super is called after
        // the loop.
        for (index in 0 until menu.size()) {
            val menuItem = menu.getItem(index)
            ColorUtil.tintMenuIcon(this, menuItem, android.R.color.black)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // The toolbar up arrow closes the screen.
            android.R.id.home -> {
                finish()
                return false
            }

            else -> {
                return super.onOptionsItemSelected(menuItem)
            }
        }
    }

    private fun load() {
        // Only load shows the overlay, and only onPageFinished hides it, so it stays up if the
        // page never finishes.
        progressBar?.visibility = View.VISIBLE

        webViewBuy?.also {
            // JavaScript and DOM storage serve the page's scripts, and overview mode with a wide
            // viewport fits the page to the screen width.
            with(it.settings) {
                javaScriptEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                domStorageEnabled = true
            }

            it.webViewClient = object : WebViewClient() {
                // Each link the page follows is loaded into this same web view instead of leaving
                // the app.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    request?.also { request ->
                        view?.loadUrl(request.url.toString())
                    }

                    return super.shouldOverrideUrlLoading(view, request)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    // This runs for every finished page, including later navigations, and it has
                    // no effect once the overlay is already hidden.
                    progressBar?.visibility = View.GONE
                }
            }

            it.loadUrl(resources.getString(R.string.neoFlipBuyLink))
        }
    }
}
