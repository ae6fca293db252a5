/*
 * Shows one news item in a WebView, hiding the native news layout and loading the item's URL with
 * an extra request header. onViewCreated reports a screen view to the analytics tracker, takes the
 * News from saved state or from the fragment arguments, and passes it to loadData, which shows the
 * progress overlay and sets up the WebView. The WebView client shows and hides the overlay as
 * pages start and finish, and injects script functions on each resource load. Every URL it
 * intercepts goes through updateBridge, so the auth interface follows the current host.
 */
package com.maven.mavenflip.view.fragment.neoflipHarpers

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.MavenAppExportAuth
import com.maven.mavenflip.util.extension.visible
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListNewsAdapter
import com.maven.noticias.model.News
import com.maven.noticias.util.NetworkHelper
import kotlin.random.Random

class NeoFlipHarpersNewsDetailFragment : Fragment() {

    var tracker: Tracker? = null
    /**
     * Set only when the saved state held a News; createWebView then restores the WebView's history
     * from this Bundle instead of loading the URL again.
     */
    var save: Bundle? = null
    var news: News? = null
    private var txtTitle : TextView? = null
    private var txtText : TextView? = null
    private var imgCover : ImageView? = null
    private var recyclerMoreNews : RecyclerView? = null
    private var progress : ViewGroup? = null
    /**
     * Counts hideProgress calls made while webview is null; the overlay hides on the second such
     * call.
     */
    private var countService = 0
    private var scroll : NestedScrollView? = null
    private var exit : Boolean = false
    /**
     * NEWS is the only one of these keys read or written here; the arguments are read with the
     * literal "news", so that text and NEWS must stay equal.
     */
    val ACESS_TOKEN : String = "access-token"
    val ACESS_NAME : String = "access-name"
    val NEWS : String = "news"
    val URL : String = "url"
    private var nativeLayout : LinearLayout? = null
    private var webview : WebView? = null
    /**
     * Host of the news URL opened by createWebView; it is null when that URL is null, and then no
     * page gets the bridge.
     */
    private var bridgeHost : String? = null
    /**
     * getStringTag fills the "%url" placeholder.
     */
    val TAG : String = "webview - %url"

    /**
     * Sent only with the first loadUrl in createWebView; restored pages and links reloaded in
     * shouldOverrideUrlLoading go out without it.
     */
    private val headers = hashMapOf("access-type" to "app")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val returnView: View = inflater.inflate(R.layout.fragment_neo_flip_harpers_news_detail, container, false)

        txtTitle = returnView.findViewById(R.id.txtTitle)
        txtText = returnView.findViewById(R.id.txtText)
        imgCover = returnView.findViewById(R.id.imgCover)
        recyclerMoreNews = returnView.findViewById(R.id.recyclerNews)
        progress = returnView.findViewById(R.id.progressBar)
        scroll = returnView.findViewById(R.id.nestedScroll)

        nativeLayout = returnView.findViewById(R.id.nativenewsdiv)
        webview      = returnView.findViewById(R.id.webviewneoflip2)

        return returnView
    }

    /**
     * Drops the view references taken in onCreateView so the destroyed fragment does not keep
     * them.
     */
    override fun onDestroy() {
        super.onDestroy()
        txtTitle = null
        txtText = null
        imgCover = null
        recyclerMoreNews = null
        progress = null
        scroll = null
    }

    override fun onStop() {
        super.onStop()
        // The bridge comes back only when updateBridge next runs for a URL on bridgeHost.
        webview?.removeJavascriptInterface("MavenAppExportAuth")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // darkMode
        setDarkMode()

        // analytcs google
        // Obtain the shared Tracker instance.
        val application = requireActivity().application as MavenFlipApp
        tracker = application.getDefaultTracker()
        tracker?.setScreenName("webViewFragmentNeoflip2")
        tracker?.send(HitBuilders.ScreenViewBuilder().build())
        tracker?.setScreenName("")

        // Saved state wins over the arguments. If neither holds a News, the cast throws, because
        // requireArguments has no fallback either.
        if (savedInstanceState != null && savedInstanceState.getSerializable(NEWS) != null) {
            save = savedInstanceState
            news = savedInstanceState.getSerializable(NEWS) as News
        } else {
            news = requireArguments().getSerializable("news") as News
        }

        news?.let {
            loadData(it)
        }
    }

    fun setDarkMode() {
        // Runs from onViewCreated, after the root view exists; the root must be a ViewGroup or the
        // cast fails.
        view?.let{
            DarkModeUtil.setDarkMode(requireContext(), it as ViewGroup, emptyList())
        }
    }

    private fun loadData(news : News) {
        // The overlay is shown before the WebView is swapped in, and onPageFinished hides it
        // again.
        loadProgress()
        nativeLayout!!.visible(false)
        webview!!.visible(true)

        createWebView(news)
    }

    private fun showNewsDetail(fragment : NeoFlipHarpersNewsDetailFragment, news : News, newsDetail: News?) {
        if (newsDetail != null && newsDetail.content != null) {
            fragment.txtText?.text = newsDetail.content
        } else {
            fragment.txtText?.let {
                val summary: String? = news.summary
                it.text = HtmlCompat.fromHtml(summary!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        }
        fragment.hideProgress()
    }

    private fun showMoreNews(fragment: NeoFlipHarpersNewsDetailFragment, list : List<News>?) {
        if (list != null) {
            val listSelected = fragment.selectNews(list)

            val adapter = NeoFlipHarpersListNewsAdapter(ArrayList<News>(listSelected))
            {
                fragment.scroll?.smoothScrollTo(0,0)
                fragment.loadData(it)
            }

            fragment.recyclerMoreNews?.let { choosenRecycler ->
                choosenRecycler.adapter = adapter
                choosenRecycler.layoutManager = LinearLayoutManager(fragment.requireContext())
            }
        }
        fragment.hideProgress()
    }

    // Without a webview the progress stays until both service callbacks have answered
    private fun hideProgress() {
        if (webview != null) {
            progress?.visibility = View.GONE
        } else {
            countService++
            if (countService == 2) {
                progress?.visibility = View.GONE
            }
        }
    }

    private fun loadProgress() {
        progress?.visibility = View.VISIBLE
        // Needs the view from onCreateView, since progress is null after onDestroy; bringToFront
        // raises the overlay above the WebView in its parent.
        progress!!.bringToFront()
    }

    private fun selectNews(listOriginal : List<News>) : List<News> {

        var list = listOriginal
        if (list.size > 4) {
            val interval = Random

            val range = IntRange(0,list.size - 1)

            var randList = ArrayList<Int>()

            for (i in 0 until 4) {
                randList.add(interval.nextInt(range.first, range.last))
            }
            list = listOf(list[randList[0]], list[randList[1]], list[randList[2]], list[randList[3]])
        }
        return list
    }

    fun getStringTag(url: String?): String {
        return TAG.replace("%url", url!!)
    }

    override fun onSaveInstanceState(outState : Bundle) {
        // Writes the WebView's back-forward list into the same Bundle as the News, so
        // onViewCreated can hand both to createWebView.
        webview!!.saveState(outState)
        news?.let {
            outState.putSerializable(NEWS, it)
        }
        // salvar estados nativos
        super.onSaveInstanceState(outState)

    }

    private fun createWebView(news : News) {
        Log.d("maven", "createwebview " + save)
        Log.d("maven", "url = "+ news.url)

        // A restored WebView returns to its last page without another network request for the news
        // URL.
        if (save != null) {
            webview!!.restoreState(save!!)
        } else {
            webview!!.loadUrl(news.url, headers)
        }

        // bridgeHost must be set before updateBridge, which compares against it. After a restore,
        // the check uses the WebView's current URL, not the news URL.
        bridgeHost = news.url?.let { Uri.parse(it).host }
        updateBridge(webview!!, if (save != null) webview!!.url else news.url)
        webview!!.setWebViewClient(object: WebViewClient() {

            override fun onLoadResource(view: WebView, url: String) {
                super.onLoadResource(view, url)

                // Exposes the native auth bridge to the page scripts
                val jsFuntion = "javascript:" +
                        "function isLogged(){return MavenAppExportAuth.isLogged();}" +
                        "function openLogin(){MavenAppExportAuth.openLogin();} " +
                        "function appback(){MavenAppExportAuth.back();}"

                webview!!.loadUrl(jsFuntion)
            }

            override fun onPageFinished(view: WebView, url: String) {
                // With a WebView present, hideProgress hides the overlay at once instead of
                // counting.
                hideProgress()
                super.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                loadProgress()
            }

            @SuppressWarnings("deprecation")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                updateBridge(view, url)
                view.loadUrl(url)
                return true
            }
        })
        webview!!.setWebChromeClient(object : WebChromeClient() {})

        // These settings are applied after loadUrl or restoreState has been called in this same
        // method.
        webview!!.settings.let {
            it.useWideViewPort = true
            it.domStorageEnabled = true
            it.javaScriptEnabled = true
            it.javaScriptCanOpenWindowsAutomatically = true
            it.setGeolocationEnabled(true)
            it.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            it.allowFileAccess = true
            it.cacheMode = WebSettings.LOAD_DEFAULT

            // setForceDark exists only from API 29 (Q), hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                it.setForceDark(WebSettings.FORCE_DARK_OFF)

            // Offline, the cache mode set just above is replaced so cached copies are used before
            // any network attempt.
            if (!NetworkHelper.isConnected(activity)) {
                it.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
        }
    }

    fun getSettings(): WebSettings? {
        // Throws if called before onCreateView has found the WebView.
        return webview!!.getSettings()
    }

    // The auth bridge is only offered to pages on the host of the opened news
    private fun updateBridge(view: WebView, url: String?) {
        val host = url?.let { Uri.parse(it).host }
        if (host != null && host.equals(bridgeHost, ignoreCase = true)) {
            view.addJavascriptInterface(MavenAppExportAuth(activity), "MavenAppExportAuth")
        } else {
            view.removeJavascriptInterface("MavenAppExportAuth")
        }
    }
}
