/*
 * Shows the page named by the "uri" extra in a WebView, under a toolbar coloured for the current
 * dark mode, with a back icon that finishes the activity.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil

class NeoFlipWebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_web)
        this.load()
    }

    private fun load() {
        val context = this

        val colorBgToolbar = ContextCompat.getColor(
            context,
            if (DarkModeUtil.isDarkMode(context)) R.color.neoFlipBackColorDarkToolbar else R.color.neoFlipBackColorToolbar
        )

        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(colorBgToolbar)

        findViewById<ImageView>(R.id.imgBack).apply {
            setOnClickListener { finish() }
            // Gives the back icon the same dark-mode treatment as the icons on the subject screen.
            DarkModeUtil.setDarkMode(context, listOf(this))
        }

        // Without a "uri" extra the WebView stays empty.
        intent.getStringExtra("uri")?.let { uri ->
            val wbView = findViewById<WebView>(R.id.webView)
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            wbView.webViewClient = WebViewClient()
            wbView.loadUrl(uri)
        }



    }


}
