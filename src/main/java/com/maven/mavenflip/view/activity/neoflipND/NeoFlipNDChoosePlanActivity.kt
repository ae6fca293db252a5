/*
 * Shows a subscription purchase page inside a WebView, with a loading indicator, and offers a link
 * to the CPF login screen. onCreate binds the views, fixes the orientation and calls load, which
 * configures the WebView and loads the purchase URL from a string resource. The WebView's client
 * keeps every navigation inside the same WebView and hides the indicator once a page finishes.
 */
package com.maven.mavenflip.view.activity.neoflipND

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import com.maven.mavenflip.R
import com.maven.mavenflip.util.ColorUtil
import com.maven.mavenflip.util.DeviceUtil

class NeoFlipNDChoosePlanActivity : AppCompatActivity() {

    private var txtLink: TextView? = null
    private var progressBar: ViewGroup? = null
    private var webViewBuy: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_nd_choise_plan)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = "Assinatura"

        txtLink = findViewById(R.id.txtLink)
        progressBar = findViewById(R.id.progressBar)
        webViewBuy = findViewById(R.id.webViewBuy)
        // Tablets may rotate freely, while every other device is held in portrait.
        this.requestedOrientation =
                if (DeviceUtil.isTablet(this)) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        load()

        txtLink?.setOnClickListener {
            val intent = Intent(this, NeoFlipNDLoginCpfActivity::class.java).apply {
                // With CLEAR_TOP, if the login activity is already in the back stack, the
                // activities above it are finished rather than a second copy being stacked.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        for (i in 0 until menu.size()) {
            ColorUtil.tintMenuIcon(this@NeoFlipNDChoosePlanActivity, menu.getItem(i), android.R.color.black)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            android.R.id.home -> {
                finish()
                // Home closes this screen, yet the result is false, so the selection is reported
                // as not consumed.
                false
            }
            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    private fun load() {
        progressBar?.visibility = View.VISIBLE

        webViewBuy?.let {

            // JavaScript and DOM storage are turned on, and the page is laid out at its own
            // viewport width, zoomed out to fit the screen.
            it.settings.javaScriptEnabled = true
            it.settings.loadWithOverviewMode = true
            it.settings.useWideViewPort = true
            it.settings.domStorageEnabled = true
            it.webViewClient = object : WebViewClient() {

                // The WebResourceRequest overload is only called on API 24 and above; older
                // devices fall back to the default URL handling.
                @RequiresApi(Build.VERSION_CODES.N)
                override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        url: WebResourceRequest?
                ): Boolean {
                    if (view != null && url != null) {
                        view.loadUrl(url.url.toString())
                        // Loading the URL here and returning true keeps links inside this WebView
                        // instead of handing them to another app.
                        return true
                    }
                    return super.shouldOverrideUrlLoading(view, url)
                }

                override fun onPageFinished(view: WebView, url: String) {

                    // Only load() makes the indicator visible, so later navigations inside the
                    // page never show it again.
                    progressBar?.visibility = View.GONE
                }
            }
            it.loadUrl(resources.getString(R.string.neoFlipNDUrlCompra))
        }
    }
}
