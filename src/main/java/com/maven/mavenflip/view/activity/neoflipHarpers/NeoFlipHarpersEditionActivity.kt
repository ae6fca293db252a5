/*
 * Shows one edition, identified by the "cd" and "ed" extras, as a paged viewer with a toolbar, a
 * bottom bar and an optional speech player. loadData fills model from the local datasource when
 * the issue is fully downloaded, or through IssueViewModel otherwise, and completeLoad then builds
 * the pager adapter and refreshes the toolbar. In landscape the adapter runs in double page mode,
 * where pager positions above 1 are spreads: page n maps to spread n/2 + n%2, and spread s maps
 * back to page 2s-1. Toolbar buttons download or delete the issue, toggle favorites and share,
 * while bottom bar items open the accessibility sheet, the index sheet and a search activity whose
 * result moves the pager. Download progress arrives as EventBus events, and the player reads page
 * text aloud with paging and toolbar buttons disabled until hidePlayer runs.
 */
package com.maven.mavenflip.view.activity.neoflipHarpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.CustomViewPager
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.SpeechDelegate
import com.maven.mavenflip.util.SpeechUtil
import com.maven.mavenflip.util.TranslatorUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersEditionBottomAdapter
import com.maven.mavenflip.view.adapter.neoflipND.NeoFlipNDEditionAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel

import java.io.Serializable
import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Views are held in nullable fields that loadObjects fills and onDestroy sets back to null, so
 * handlers reach them through ?. calls.
 */
class NeoFlipHarpersEditionActivity : AppCompatActivity() {

    /**
     * The main pager. Its adapter is a NeoFlipNDEditionAdapter whose positions are pages in
     * portrait and spreads in landscape.
     */
    private var viewPager: CustomViewPager? = null
    private var imgBannerBottom: ImageView? = null
    private var imgBannerTop: ImageView? = null
    private var imgBack: ImageView? = null
    private var txtTitle: TextView? = null
    private var bottomBar: BottomNavigationView? = null
    private var btnClose: ImageButton? = null
    /**
     * Index sheet, kept in a field so that onClickPage and its close button can dismiss it.
     */
    private var bottomDialogIndexes: BottomSheetDialog? = null
    private var bottomDialogAccessibility: BottomSheetDialog? = null
    private var imgFavorite: ImageButton? = null
    private var imgShare: ImageButton? = null
    private var imgDownload: ImageButton? = null
    /**
     * The loaded issue. It stays null until one of loadData's paths succeeds, and the handlers
     * that read pages or ids go through model?.let, so taps made before then do nothing.
     */
    private var model: Issue? = null
    /**
     * Last search term and vertical position returned by the search activity; they are sent back
     * in the extras the next time search is launched.
     */
    private var searchWord: String? = null
    private var searchY: Int? = null
    /**
     * True once pages came from IssueViewModel rather than the local datasource. It chooses where
     * getPageText reads text and how long nextPagePlayer waits, and it is handed to the pager
     * adapter and to the search activity.
     */
    private var isOnline = false
    /**
     * Launcher for the search activity. It is registered in setListeners, which runs from
     * onCreate, because a result launcher has to be registered before the activity is started.
     */
    private var startForResult: ActivityResultLauncher<Intent>? = null

    /**
     * Player panel that showPlayer shows in place of the bottom bar; imgStop closes it.
     */
    private var layoutPlayer: ViewGroup? = null
    private var imgStop: ImageView? = null

    // VARIABLES SPEECH
    private var speechUtil: SpeechUtil? = null
    /**
     * Pending delayed callback from nextPagePlayer when a page has no text, kept so that
     * hidePlayer and onDestroy can cancel it.
     */
    private var timerPlayer: TimerTask? = null
    /**
     * Colors for the player mode buttons. showPlayer swaps them for dark mode. The chosen button
     * uses the selected color as background and the normal color as text, and the other button
     * uses the reverse.
     */
    private var backColorPlayerSelected = Color.parseColor("#535353")
    private var backColorPlayerNormal = Color.WHITE
    private var progressPlayer: CircularProgressIndicator? = null
    private var btnReadUntilEndPage: Button? = null
    private var btnReadThisPage: Button? = null
    /**
     * When true, finishing a page moves the player on to the next page; when false, the player
     * closes after one page. The two player buttons set it.
     */
    private var readUntilEnd = false

    /**
     * Progress panel shown instead of imgDownload while the issue downloads; tapping it cancels
     * the download.
     */
    private var layoutDownload: ViewGroup? = null
    private var progressDownload: CircularProgressIndicator? = null
    private var imgDownloadStop: ImageView? = null

    /**
     * Set to false when loadBanners finds no banner of that kind. The tap toggle and the
     * orientation change then keep that banner hidden.
     */
    private var hasBottomImage = true
    private var hasTopImage = true

    private var layoutMain: ViewGroup? = null

    /**
     * Registers for download events and installs the custom toolbar, then binds views before
     * anything uses them. setListeners, loadBanners and loadData all read fields that loadObjects
     * fills, so loadObjects must run first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_harpers_edition)
        // Registered here and unregistered in onDestroy. The subscription is sticky, so the last
        // download event posted before this point is delivered right away, while model is still
        // null.
        EventBus.getDefault().register(this)
        this.supportActionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        this.supportActionBar?.setCustomView(R.layout.view_neoflip_harpers_edition_toolbar)
        // Gives the action bar a white background. The custom view's parent is then cast to
        // Toolbar and given zero content insets, so the custom layout spans the whole width.
        this.supportActionBar?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    this,
                    android.R.color.white
                )
            )
        )
        ((this.supportActionBar?.customView?.parent) as Toolbar).setContentInsetsAbsolute(0, 0)
        this.loadObjects()
        this.setListeners()
        this.loadBanners()
        this.loadData()

        // nav_dummy stays the checked item and the three real items are made non-checkable, so
        // tapping them runs their action without leaving them highlighted. openIndexesBottomDialog
        // checks nav_dummy again.
        this.bottomBar?.apply {
            this.menu.findItem(R.id.nav_dummy).isChecked = true
            this.menu.findItem(R.id.nav_accessibility).isCheckable = false
            this.menu.findItem(R.id.nav_edition_index).isCheckable = false
            this.menu.findItem(R.id.nav_edition_search).isCheckable = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Colors are reapplied each time the activity comes to the foreground, using whatever mode
        // DarkModeUtil reports at that moment.
        this.setDarkMode()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters from EventBus so no more download events reach this instance. It then stops
        // any speech service, cancels a pending next-page task and drops the view references.
        EventBus.getDefault().unregister(this)
        this.speechUtil?.stopService()
        this.speechUtil = null
        this.timerPlayer?.cancel()
        this.timerPlayer = null

        this.viewPager = null
        this.imgBannerBottom = null
        this.imgBannerTop = null
        this.imgBack = null
        this.txtTitle = null
        this.bottomBar = null
        this.btnClose = null
        this.bottomDialogIndexes = null
        this.imgFavorite = null
        this.imgShare = null
        this.imgDownload = null
        this.startForResult = null
        this.layoutPlayer = null
        this.imgStop = null
        this.progressPlayer = null
        this.btnReadThisPage = null
        this.btnReadUntilEndPage = null
        this.layoutDownload = null
        this.progressDownload = null
        this.imgDownloadStop = null
        this.layoutMain = null
    }

    /**
     * Binds every view field from the layout. findViewById returns null for an id the layout
     * lacks, and the ?. calls elsewhere then skip that view.
     */
    private fun loadObjects() {
        this.viewPager = findViewById(R.id.viewPager)
        this.imgBannerTop = findViewById(R.id.imgBannerTop)
        this.imgBannerBottom = findViewById(R.id.imgBannerBottom)
        this.imgBack = findViewById(R.id.imgBack)
        this.txtTitle = findViewById(R.id.txtTitle)
        this.bottomBar = findViewById(R.id.bottomBar)
        this.btnClose = findViewById(R.id.btnClose)
        this.imgFavorite = findViewById(R.id.imgFavorite)
        this.imgShare = findViewById(R.id.imgShare)
        this.imgDownload = findViewById(R.id.imgDownload)

        this.layoutPlayer = findViewById(R.id.layoutPlayer)
        this.imgStop = findViewById(R.id.imgStop)
        this.progressPlayer = findViewById(R.id.progressPlayer)
        this.btnReadThisPage = findViewById(R.id.btnReadThisPage)
        this.btnReadUntilEndPage = findViewById(R.id.btnReadUntilEndPage)
        this.layoutDownload = findViewById(R.id.layoutDownload)
        this.progressDownload = findViewById(R.id.progress)
        this.imgDownloadStop = findViewById(R.id.imgDownloadStop)

        this.layoutMain = findViewById(R.id.layoutMain)
    }

    companion object {
        /**
         * Starts this activity for an edition. "cd" and "ed" are needed by loadData, loadBanners,
         * search and favorites, which do nothing without them. "pageId" is added only when given,
         * and completeLoad reads it with a default of -1.
         */
        fun openEdition(context: Context, cd: String, ed: String, pageId: Int?) {
            val intent = Intent(context, NeoFlipHarpersEditionActivity::class.java)
            val mBundle = Bundle()
            mBundle.putString("ed", ed)
            mBundle.putString("cd", cd)
            if (pageId != null) {
                mBundle.putInt("pageId", pageId)
            }
            intent.putExtras(mBundle)
            context.startActivity(intent)
        }
    }

    /**
     * Fetches the online issue only for its banners, independently of loadData. The first banner
     * of type "RODAPEAPP" goes into the bottom image and the first of type "TOPOAPP" into the top
     * image, both loaded with Glide. A missing banner, or a null result, hides that image and
     * clears its has*Image flag.
     */
    private fun loadBanners() {
        val ed = this.intent.extras?.getString("ed")
        val cd = this.intent.extras?.getString("cd")
        if (ed != null && cd != null) {
            // The view model is built straight from the factory, so each call like this creates a
            // new instance.
            val issueViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
                .create(IssueViewModel::class.java)
            // Observed with the activity as lifecycle owner, so the callback runs on the main
            // thread while the activity is active and stops after it is destroyed.
            issueViewModel.getPages(cd, ed).observe(this, Observer { issue ->
                if (issue != null) {
                    val banners = issue.banners
                    var banner = banners.firstOrNull { it.type == "RODAPEAPP" }

                    if (banner != null) {
                        this.imgBannerBottom?.let {
                            Glide.with(this).load(banner.src).into(it)
                        }
                    } else {
                        this.imgBannerBottom?.let {
                            this.hasBottomImage = false
                            it.visibility = View.GONE
                        }
                    }

                    banner = banners.firstOrNull { it.type == "TOPOAPP" }
                    if (banner != null) {
                        this.imgBannerTop?.let {
                            Glide.with(this).load(banner.src).into(it)
                        }
                    } else {
                        this.hasTopImage = false
                        this.imgBannerTop?.visibility = View.GONE
                    }
                } else {
                    this.hasBottomImage = false
                    this.imgBannerBottom?.visibility = View.GONE
                    this.hasTopImage = false
                    this.imgBannerTop?.visibility = View.GONE
                }
            })
        }
    }

    /**
     * Picks one of three sources for model. A fully downloaded issue reads pages and indexes from
     * the local datasource and leaves isOnline false. A known but partly downloaded issue gets its
     * pages and indexes online. An edition the datasource lacks is fetched whole online. Each
     * successful path ends in completeLoad; a failure shows a toast and leaves model null.
     */
    private fun loadData() {
        val ed = this.intent.extras?.getString("ed")
        val cd = this.intent.extras?.getString("cd")

        if (ed != null && cd != null) {
            val app = (this.application as MavenFlipApp)
            val issue = app.datasourceReadonly.getIssueByEd(ed)
            if (issue != null) {
                // A downloadStatus of 100 counts as fully downloaded here and in setImageDownload,
                // onEvent, setDarkMode and the download button.
                if (issue.downloadStatus == 100) {
                    issue.pages = app.datasourceReadonly.getAllPage(issue.dbId, false)
                    issue.indexes = app.datasourceReadonly.getAllIndex(issue.dbId)
                    this.model = issue
                    this.completeLoad()
                } else {
                    val isDownloading =
                        (app.downloaderController as PdfController).isDownloading(issue.ed)
                    if (isDownloading) {
                        this.setImageDownload()
                    }
                    val issueViewModel =
                        ViewModelProvider.AndroidViewModelFactory.getInstance(application)
                            .create(IssueViewModel::class.java)
                    // The local issue object keeps its own fields, such as dbId and
                    // downloadStatus, and only its pages and indexes are replaced with the online
                    // ones.
                    issueViewModel.getPages(cd, ed).observe(this, Observer {
                        if (it != null) {
                            this.isOnline = true
                            issue.pages = it.pages
                            // An empty page list shows a toast and returns before model is set, so
                            // the pager gets no adapter.
                            if(issue.pages.size == 0) {
                                Toast.makeText(this, "Não há páginas para mostrar", Toast.LENGTH_LONG).show()
                                return@Observer
                            }
                            issue.indexes = it.indexes

                            this.model = issue

                            this.completeLoad()
                        } else {
                            Toast.makeText(
                                this,
                                getString(R.string.neoflip2_error_service),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    })
                }
            } else {
                val issueViewModel =
                    ViewModelProvider.AndroidViewModelFactory.getInstance(application)
                        .create(IssueViewModel::class.java)
                // The edition is not in the local datasource, so the whole issue, pages and
                // indexes included, comes from getIssueFull.
                issueViewModel.getIssueFull(cd, ed).observe(this, Observer {
                    if (it != null) {
                        this.isOnline = true
                        this.model = it

                        this.completeLoad()
                    } else {
                        Toast.makeText(
                            this,
                            getString(R.string.neoflip2_error_service),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                })
            }
        }
    }

    /**
     * Switches the existing adapter between single and double page mode and converts the pager
     * position so the same page stays in view.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        this.viewPager?.let {
            // The adapter is a NeoFlipNDEditionAdapter set by completeLoad; if the configuration
            // changes before loading finishes, there is no adapter yet and nothing is done here.
            val adapter = it.adapter as? NeoFlipNDEditionAdapter ?: return
            // The flag is set before the position is converted, because the branch below reads it
            // to pick the direction.
            adapter.isDoublePage = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
            var currentItem = it.currentItem

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // step back over pages whose image is a .zip
                this.model?.let { model ->
                    var page = model.pages[currentItem]
                    // Landscape must not land on a page whose image ends in ".zip", so the index
                    // walks back until it reaches one that doesn't. The walk stops at page 0.
                    while (currentItem > 0 && page.image.endsWith(".zip")) {
                        currentItem -= 1
                        page = model.pages[currentItem]
                    }
                }
            }

            // Positions 0 and 1 are the same in both modes. Above that, page n becomes spread n/2
            // + n%2, and spread s becomes page 2s-1. Page 5 becomes 2+1 = 3 in landscape, and
            // spread 3 becomes 3*2-1 = 5 back in portrait. Page 4 also maps to spread 2, which
            // comes back as page 3.
            if (currentItem > 1) {
                if (adapter.isDoublePage) {
                    currentItem = (currentItem / 2) + (currentItem % 2)
                } else {
                    currentItem = currentItem * 2 - 1
                }
            }

            // Banners show only in single page mode, and only if loadBanners found them.
            this.imgBannerTop?.visibility =
                if (adapter.isDoublePage || !this.hasTopImage) View.GONE else View.VISIBLE
            this.imgBannerBottom?.visibility =
                if (adapter.isDoublePage || !this.hasBottomImage) View.GONE else View.VISIBLE

            // Assigning the same adapter again makes the pager rebuild its pages in the new mode.
            // The position is set afterwards so that it applies to the rebuilt pages.
            it.adapter = adapter
            it.currentItem = currentItem
        }
    }

    /**
     * Landscape means double page mode. completeLoad, setImageFavorite, the favorite button and
     * the index sheet use this to convert between pager positions and page indexes, while
     * onConfigurationChanged reads the adapter's own flag.
     */
    private fun isDoublePage(): Boolean {
        return this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Builds the pager adapter from model's pages in the current mode and online state, moves to
     * the requested page and sets the title. It then refreshes the favorite and download icons and
     * the colors. It is called only after one of loadData's paths has set model.
     */
    private fun completeLoad() {
        this.model?.let { issue ->
            val adapter = NeoFlipNDEditionAdapter(
                this.supportFragmentManager,
                issue.pages,
                this.isDoublePage(),
                false,
                isOnline = this.isOnline,
                fncTap = {
                    this.viewPager?.let {
                        // The fncTap callback toggles the banners in single page mode only. A
                        // banner that is hidden and exists becomes visible, and any other state
                        // hides it, so a tap while both banners are shown hides both.
                        val adapter = it.adapter as NeoFlipNDEditionAdapter
                        if (!adapter.isDoublePage) {
                            this.imgBannerTop?.let { imgBannerTop ->
                                this.imgBannerBottom?.let { imgBannerBottom ->
                                    if (imgBannerTop.visibility != View.VISIBLE && this.hasTopImage) {
                                        imgBannerTop.visibility = View.VISIBLE
                                    } else {
                                        imgBannerTop.visibility = View.GONE
                                    }
                                    if (imgBannerBottom.visibility != View.VISIBLE && this.hasBottomImage) {
                                        imgBannerBottom.visibility = View.VISIBLE
                                    } else {
                                        imgBannerBottom.visibility = View.GONE
                                    }
                                }
                            }
                        }
                    }
                }
            )
            this.viewPager?.adapter = adapter
            // A pageId extra opens the edition at that page.
            val start = issue.pages.indexOfFirst { it.pageId == this.intent.getIntExtra("pageId", -1) }
            // Position 0 needs no move, and -1 means no page matched. In double page mode the page
            // index becomes a spread: start 7 gives 7/2 + 7%2 = 4.
            if (start > 0) this.viewPager?.currentItem = if (this.isDoublePage() && start > 1) (start / 2) + (start % 2) else start
            this.txtTitle?.let { txtTitle ->
                if (this.resources.getBoolean(R.bool.neoFlip) && TranslatorUtil.isTranslatorNeeded()) {
                    TranslatorUtil.translate(issue.titulo) {
                        txtTitle.text = it
                    }
                } else {
                    txtTitle.text = issue.titulo
                }
            }
        }
        // The favorite and download helpers return without changes when model is null. setDarkMode
        // still runs.
        this.viewPager?.let { this.setImageFavorite(it.currentItem) }
        this.setImageDownload()
        this.setDarkMode()
        // Banners start hidden in landscape, matching onConfigurationChanged's rule that double
        // page mode shows none.
        if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.imgBannerBottom?.visibility = View.GONE
            this.imgBannerTop?.visibility = View.GONE
        }
    }

    /**
     * Shows the download state in the toolbar. While the controller reports this edition
     * downloading, the progress panel replaces the button. Otherwise the button shows a remove
     * icon tinted dark red for a complete download (100), or a download icon tinted for the
     * current mode. setDarkMode uses the same tint rule.
     */
    private fun setImageDownload() {
        this.imgDownload?.let {
            this.model?.let { issue ->
                val app = (this.application as MavenFlipApp)
                val isDownloading =
                    (app.downloaderController as PdfController).isDownloading(issue.ed)
                if (isDownloading) {
                    this.imgDownload?.visibility = View.GONE
                    this.layoutDownload?.visibility = View.VISIBLE
                } else {
                    this.imgDownload?.visibility = View.VISIBLE
                    this.layoutDownload?.visibility = View.GONE

                    if (issue.downloadStatus == 100) {
                        this.imgDownload?.let {
                            it.setImageDrawable(
                                ContextCompat.getDrawable(
                                    this,
                                    R.drawable.ic_neoflip_harpers_remove_edition
                                )
                            )
                            DrawableCompat.setTint(
                                it.drawable,
                                ContextCompat.getColor(this, R.color.neoFlipHarpersDarkRed)
                            )
                        }
                    } else {
                        this.imgDownload?.let {
                            it.setImageDrawable(
                                ContextCompat.getDrawable(
                                    this,
                                    R.drawable.ic_neoflip_harpers_download
                                )
                            )
                            val color = if (DarkModeUtil.isDarkMode(this)) {
                                android.R.color.white
                            } else {
                                R.color.neoFlipHarpersToolbarDark
                            }
                            DrawableCompat.setTint(
                                it.drawable,
                                ContextCompat.getColor(this, color)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives download progress on the main thread. The percent is stored on model so that the
     * download button later treats 100 as complete. At 100 the icon is redrawn and the panel
     * hidden; any other value only moves the progress indicator.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventDownloadUpdated?) {
        if (event != null) {
            this.model?.downloadStatus = event.percent
            if (event.percent == 100) {
                this.setImageDownload()
                this.layoutDownload?.visibility = View.GONE
            } else {
                this.progressDownload?.setProgress(event.percent)
            }
        }
    }

    /**
     * Sets the star icon for the page at pager position number by looking that page up in the
     * local favorites by cd, ed and pageId. It only chooses the drawable; both callers retint
     * imgFavorite through DarkModeUtil afterwards.
     */
    private fun setImageFavorite(number: Int) {
        val cd = this.intent.extras?.getString("cd")
        if (cd != null) {
            this.model?.let { issue ->
                this.imgFavorite?.let {
                    // The pager position is a spread in double page mode, as in the click handler.
                    val page = issue.pages[if (this.isDoublePage() && number > 1) number * 2 - 1 else number]
                    if ((this.application as MavenFlipApp).datasourceReadonly
                            .isFavorite(cd, issue.ed, page.pageId)
                    ) {
                        it.setImageDrawable(
                            ContextCompat.getDrawable(
                                this,
                                R.drawable.ic_neoflip_nd_favorite_selected
                            )
                        )
                    } else {
                        it.setImageDrawable(
                            ContextCompat.getDrawable(
                                this,
                                R.drawable.ic_neoflip_nd_star
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Wires the pager, the toolbar buttons, the search result launcher and the bottom bar. It runs
     * once from onCreate before any data is loaded, so the handlers read model and the extras when
     * tapped.
     */
    private fun setListeners() {
        val ctx = this
        this.viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Each page change refreshes the star for the new position and retints it for the
            // current mode.
            override fun onPageSelected(position: Int) {
                ctx.setImageFavorite(position)
                DarkModeUtil.setDarkMode(ctx, listOf(ctx.imgFavorite))
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
        // Tapping the progress panel cancels the download by dbId and restores the download button
        // with the mode's tint, the same look setImageDownload gives an incomplete issue.
        this.layoutDownload?.setOnClickListener {
            this.model?.let { issue ->
                val app = (this.application as MavenFlipApp)
                (app.downloaderController as PdfController).cancelDownloadIssue(issue.dbId)
                this.layoutDownload?.visibility = View.GONE
                this.imgDownload?.visibility = View.VISIBLE
                this.imgDownload?.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_neoflip_harpers_download
                    )
                )
                val color = if (DarkModeUtil.isDarkMode(this)) {
                    android.R.color.white
                } else {
                    R.color.neoFlipHarpersToolbarDark
                }
                DrawableCompat.setTint(
                    this.imgDownload!!.drawable,
                    ContextCompat.getColor(this, color)
                )
            }
        }
        // Ignored while a download is running. A complete issue asks for confirmation before it is
        // deleted. Any other issue is queued for download and the progress panel takes the
        // button's place, with progress then arriving through onEvent.
        this.imgDownload?.setOnClickListener {
            this.model?.let { issue ->
                val app = (this.application as MavenFlipApp)
                val isDownloading =
                    ((app.downloaderController as PdfController).isDownloading(issue.ed))
                if (!isDownloading) {
                    if (issue.downloadStatus == 100) {
                        val alertDialog: AlertDialog.Builder =
                            this.let { AlertDialog.Builder(it) }

                        alertDialog.setTitle(getString(R.string.neoflip_edition))
                        alertDialog.setMessage(getString(R.string.neoflip_question_delete_edition))
                        alertDialog.setPositiveButton(
                            getString(R.string.neoflip_yes)
                        ) { _, _ ->
                            app.deleteIssue(issue.dbId)
                            // After deletion, downloadStatus is reset to 0 so that
                            // setImageDownload draws the download icon again.
                            issue.downloadStatus = 0
                            this.setImageDownload()
                        }
                        // The negative button only closes the dialog. Because of
                        // setCancelable(false), one of the two buttons has to be chosen.
                        alertDialog.setNegativeButton(
                            getString(R.string.neoflip_no_keep)
                        ) { _, _ ->

                        }
                        alertDialog.setCancelable(false)
                        alertDialog.show()
                    } else {
                        app.let { app ->
                            app.downloaderController.addIssueForDownload(issue.dbId)
                            this.imgDownload?.visibility = View.GONE
                            this.layoutDownload?.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
        this.imgFavorite?.setOnClickListener {
            this.model?.let { issue ->
                val cd = this.intent.extras?.getString("cd")
                if (cd != null) {
                    this.viewPager?.let {
                        // Same spread-to-page conversion as setImageFavorite: pager position 4 in
                        // landscape reads page 4*2-1 = 7, the first page of that spread.
                        val position = if (this.isDoublePage() && it.currentItem > 1) {
                            it.currentItem * 2 - 1
                        } else {
                            it.currentItem
                        }
                        val page = issue.pages[position]
                        val favoriteDao = (this.application as MavenFlipApp).datasourceReadonly
                        val isFavorite = favoriteDao.isFavorite(cd, issue.ed, page.pageId)
                        // Toggles the favorite. Removing it restores the plain star with the
                        // mode's tint. Adding it stores the page image, issue.data and the title
                        // along with the ids, and shows the selected star with a fixed tint.
                        if (isFavorite) {
                            favoriteDao.deleteFavorite(cd, issue.ed, page.pageId)
                            this.imgFavorite?.let {
                                it.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        this,
                                        R.drawable.ic_neoflip_nd_star
                                    )
                                )
                                val color = if (DarkModeUtil.isDarkMode(this)) {
                                    R.color.neoFlipTintColorDark
                                } else {
                                    R.color.neoFlipTintColor
                                }
                                DrawableCompat.setTint(
                                    it.drawable,
                                    ContextCompat.getColor(this, color)
                                )
                            }
                        } else {
                            favoriteDao.insertFavorite(
                                cd,
                                issue.ed,
                                page.pageId,
                                page.image,
                                issue.data,
                                issue.titulo
                            )
                            this.imgFavorite?.let {
                                it.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        this,
                                        R.drawable.ic_neoflip_nd_favorite_selected
                                    )
                                )
                                DrawableCompat.setTint(
                                    it.drawable,
                                    Color.parseColor("#c1c334")
                                )
                            }
                        }
                    }
                }
            }
        }
        // Shares the otherMsg text followed by the issue's linkshare as plain text through the
        // system chooser.
        this.imgShare?.setOnClickListener {
            this.model?.let {
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(
                        Intent.EXTRA_TEXT,
                        "${resources.getString(R.string.otherMsg)} ${it.linkshare}"
                    )
                    type = "text/plain"
                }
                val shareIntent = Intent.createChooser(sendIntent, "Share using generico")
                this.startActivity(shareIntent)
            }
        }
        this.imgBack?.setOnClickListener {
            // Goes through the back dispatcher, so any registered back callbacks run before the
            // default finish.
            this.onBackPressedDispatcher.onBackPressed()
        }
        this.startForResult =
            this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    val intent = result.data
                    if (intent != null) {
                        val pageId = intent.getIntExtra("pageId", -1)
                        val searchWord = intent.getStringExtra("searchWord")
                        if (searchWord != null) {
                            val searchY = intent.getIntExtra("searchY", -1)
                            this.searchWord = searchWord
                            this.searchY = searchY

                            this.model?.let { issue ->
                                var page = -1
                                for ((number, currentPage) in issue.pages.withIndex()) {
                                    if (currentPage.pageId == pageId) {
                                        page = number
                                        break
                                    }
                                }
                                this.viewPager?.setCurrentItem(page)
                            }
                        }
                    }
                }
            }
        // Returning true marks the item as selected, but the three action items are non-checkable,
        // so nav_dummy keeps the checked state.
        this.bottomBar?.setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.nav_accessibility -> {
                    this.openAccessibilityBottomDialog()
                }
                R.id.nav_edition_index -> {
                    this.openIndexesBottomDialog()
                }
                R.id.nav_edition_search -> {
                    // Search needs both extras. The launcher hands the chosen page back to the
                    // callback registered above.
                    val editionId = this.intent.extras?.getString("ed")
                    if (editionId != null) {
                        val cd = this.intent.extras?.getString("cd")
                        if (cd != null) {
                            val intent = Intent(this, NeoFlipHarpersEditionSearchActivity::class.java)
                            val mBundle = Bundle()
                            mBundle.putString("ed", editionId)
                            mBundle.putString("cd", cd)
                            mBundle.putBoolean("isOnline", this.isOnline)
                            this.searchWord?.let {
                                mBundle.putString("searchWord", it)
                            }
                            this.searchY?.let {
                                mBundle.putInt("searchY", it)
                            }
                            intent.putExtras(mBundle)
                            this.startForResult?.launch(intent)
                        }
                    }
                }
            }

            return@setOnNavigationItemSelectedListener true
        }
    }

    /**
     * Builds a new bottom sheet on each call and styles its buttons for the current mode. It wires
     * the dark mode toggle, the speech player, the text mode screen and the close button. Views
     * are looked up after show().
     */
    private fun openAccessibilityBottomDialog() {
        val ctx = this.let { it }
        val bottomDialog = BottomSheetDialog(ctx)
        this.bottomDialogAccessibility = bottomDialog
        bottomDialog.setContentView(R.layout.view_neoflip_harpers_edition_accessibility)
        bottomDialog.show()

        bottomDialog.findViewById<ViewGroup>(R.id.layoutMain)?.let {
            DarkModeUtil.setDarkMode(ctx, it, mutableListOf())
        }

        // isDarkMode is read once when the sheet opens, and the initial icons, tints, backgrounds
        // and labels below all follow it.
        val isDarkMode = DarkModeUtil.isDarkMode(ctx)
        val imgDarkMode = bottomDialog.findViewById<ImageButton>(R.id.imgDarkMode)
        imgDarkMode?.let {
            it.setImageResource(
                if (isDarkMode) {
                    R.drawable.ic_neoflip_harpers_bright_filled
                } else {
                    R.drawable.ic_neoflip_harpers_moon
                }
            )
            DrawableCompat.setTint(
                it.drawable,
                if (isDarkMode) Color.parseColor("#E7E7E7") else ContextCompat.getColor(ctx, android.R.color.black)
            )
            it.background = ContextCompat.getDrawable(
                ctx,
                if (isDarkMode) {
                    R.drawable.bg_neoflip_harpers_accessibility_dark
                } else {
                    R.drawable.bg_neoflip_harpers_accessibility
                }
            )
        }
        // isDark is the mode before the switch, so the icon and background are set for the
        // opposite mode: leaving dark mode shows the moon on the light background. After the
        // activity and the sheet are recolored, the sheet is dismissed.
        imgDarkMode?.setOnClickListener {
            val isDark = DarkModeUtil.isDarkMode(ctx)
            DarkModeUtil.setDarkMode(ctx, !isDark)
            (it as ImageButton).apply {
                setImageResource(
                    if (isDark) {
                        R.drawable.ic_neoflip_harpers_moon
                    } else {
                        R.drawable.ic_neoflip_harpers_bright
                    }
                )
                DrawableCompat.setTint(
                    drawable,
                    ContextCompat.getColor(ctx, android.R.color.black)
                )
                it.background = ContextCompat.getDrawable(
                    ctx,
                    if (isDark) {
                        R.drawable.bg_neoflip_harpers_accessibility
                    } else {
                        R.drawable.bg_neoflip_harpers_accessibility_dark
                    }
                )
            }
            this.setDarkMode()
            bottomDialog.findViewById<ViewGroup>(R.id.layoutMain)?.let { layout ->
                DarkModeUtil.setDarkMode(ctx, layout, mutableListOf())
            }
            val imgClose = bottomDialog.findViewById<ImageView>(R.id.imgClose)
            DarkModeUtil.setDarkMode(
                ctx,
                listOf(imgClose)
            )
            val txtDarkMode = bottomDialog.findViewById<TextView>(R.id.txtDarkMode)
            // The label names the mode a tap would switch to, matching the label set when the
            // sheet opened. After switching from dark to light it reads neoflip_mode_dark.
            val title = if (isDark) {
                R.string.neoflip_mode_dark
            } else {
                R.string.neoflip_mode_light
            }
            txtDarkMode?.let {
                it.text = getString(title)
            }
            bottomDialog.dismiss()
        }
        // Starts the speech player for the current page and closes the sheet.
        bottomDialog.findViewById<ImageButton?>(R.id.imgSpeech)?.let { itP ->
            itP.setOnClickListener {
                this.showPlayer()
                bottomDialog.dismiss()
            }
            itP.background = ContextCompat.getDrawable(
                ctx,
                if (isDarkMode) {
                    R.drawable.bg_neoflip_harpers_accessibility_dark
                } else {
                    R.drawable.bg_neoflip_harpers_accessibility
                }
            )
            DrawableCompat.setTint(
                itP.drawable,
                if (isDarkMode) Color.parseColor("#E7E7E7") else ContextCompat.getColor(ctx, android.R.color.black)
            )
        }
        bottomDialog.findViewById<ImageView>(R.id.imgClose)?.setOnClickListener {
            bottomDialog.dismiss()
        }
        val imgClose = bottomDialog.findViewById<ImageView>(R.id.imgClose)
        DarkModeUtil.setDarkMode(
            ctx,
            listOf(imgClose)
        )
        // The opening label follows the same rule: in dark mode it offers neoflip_mode_light.
        bottomDialog.findViewById<TextView>(R.id.txtDarkMode)?.let {
            val title = if (isDarkMode) {
                R.string.neoflip_mode_light
            } else {
                R.string.neoflip_mode_dark
            }
            it.text = getString(title)
            it.setTextColor(if (isDarkMode) Color.parseColor("#E7E7E7") else ContextCompat.getColor(ctx, android.R.color.black))
        }
        val txtText = bottomDialog.findViewById<TextView>(R.id.txtTextMode)
        txtText?.setTextColor(if (isDarkMode) Color.parseColor("#E7E7E7") else ContextCompat.getColor(ctx, android.R.color.black))
        val imgText = bottomDialog.findViewById<ImageView>(R.id.imgTextMode)
        // Opens NeoFlipSubjectActivity with the whole issue serialized as "issue".
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of that activity forward
        // instead of starting another.
        imgText?.setOnClickListener {
            this.model?.let { model ->
                val intent = Intent(ctx, NeoFlipSubjectActivity::class.java)
                intent.putExtra("issue", model as Serializable)
                intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                bottomDialog.dismiss()
                this.startActivity(intent)
            }
        }
        imgText?.background = ContextCompat.getDrawable(
            ctx,
            if (isDarkMode) {
                R.drawable.bg_neoflip_harpers_accessibility_dark
            } else {
                R.drawable.bg_neoflip_harpers_accessibility
            }
        )
        imgText?.let {
            DrawableCompat.setTint(
                it.drawable,
                if (isDarkMode) Color.parseColor("#E7E7E7") else ContextCompat.getColor(ctx, android.R.color.black)
            )
        }
    }

    /**
     * Shows a bottom sheet with two tabs over a ViewPager2, fed with copies of model's indexes and
     * pages. Tab 0 is labeled neoflip_index and the other tab neoflip_pages. Choosing an entry
     * moves the main pager and closes the sheet.
     */
    private fun openIndexesBottomDialog() {
        val ctx = this.let { it }
        this.bottomDialogIndexes = BottomSheetDialog(ctx)
        this.bottomDialogIndexes?.setContentView(R.layout.view_neoflip_harpers_edition_index)
        this.bottomDialogIndexes?.show()

        this.bottomDialogIndexes?.findViewById<ImageButton?>(R.id.btnClose)?.let {
            it.setOnClickListener {
                this.bottomDialogIndexes?.dismiss()
            }
        }

        DarkModeUtil.setDarkMode(
            ctx,
            listOf(this.bottomDialogIndexes?.findViewById<ImageButton?>(R.id.btnClose))
        )

        val tabLayout = this.bottomDialogIndexes?.findViewById<TabLayout>(R.id.tabLayout)
        tabLayout?.setTabTextColors(DarkModeUtil.getColorStateList(ctx))
        // One background color, the dark toolbar color or white, is shared by the tab strip, the
        // sheet layout and the index pager.
        val backColor = if (DarkModeUtil.isDarkMode(ctx)) R.color.neoFlipHarpersToolbarDark else android.R.color.white
        tabLayout?.background = ColorDrawable(
            this.let {
                ContextCompat.getColor(it, backColor)
            }
        )

        this.bottomDialogIndexes?.findViewById<ViewGroup>(R.id.layoutMain)?.let {
            it.background = ColorDrawable(
                this.let { ctx ->
                    ContextCompat.getColor(ctx, backColor)
                }
            )
        }

        val viewPagerIndex = this.bottomDialogIndexes?.findViewById<ViewPager2>(R.id.viewPagerIndex)
        if (tabLayout != null && viewPagerIndex != null) {
            this.model?.let { issue ->
                val indexes = ArrayList(issue.indexes)
                val pages = ArrayList<Page>(issue.pages)
                // The adapter reports a page index, which becomes a spread in double page mode:
                // page 5 becomes 5/2 + 5%2 = 3, while pages 0 and 1 pass through unchanged.
                val onClickPage: (page: Int) -> Unit = {
                    this.viewPager?.let { viewPager ->
                        viewPager.currentItem =
                            if (this.isDoublePage() && it > 1) (it / 2) + (it % 2) else it
                        this.bottomDialogIndexes?.dismiss()
                    }
                }
                viewPagerIndex?.adapter =
                    NeoFlipHarpersEditionBottomAdapter(
                        this.supportFragmentManager,
                        this.lifecycle,
                        pages,
                        indexes,
                        onClickPage
                    )
                // attach() comes after the adapter is set, because TabLayoutMediator requires the
                // ViewPager2 to have an adapter when it attaches.
                TabLayoutMediator(tabLayout, viewPagerIndex) { tab, number ->
                    tab.text = getString(
                        if (number == 0) {
                            R.string.neoflip_index
                        } else {
                            R.string.neoflip_pages
                        }
                    )
                }.attach()
                if (this.resources.getBoolean(R.bool.neoFlip)) {
                    tabLayout.setSelectedTabIndicatorColor(
                        ContextCompat.getColor(
                            this.let { it },
                            R.color.neoFlipHighlight
                        )
                    )
                } else {
                    tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#111111"))
                }
            }
            viewPagerIndex.background = ColorDrawable(
                this.let {
                    ContextCompat.getColor(it, backColor)
                }
            )
        }
        // Checks nav_dummy again so the index item is not left shown as selected.
        this.bottomBar?.let {
            it.menu.findItem(R.id.nav_dummy).isChecked = true
        }
    }

    /**
     * Applies the current mode to the whole screen. DarkModeUtil receives the toolbar icons, the
     * toolbar, the window's root view, the bottom bar and a list of view ids. The code below then
     * sets the toolbar, button, bottom bar, main layout and player colors itself. Called from
     * onResume, completeLoad and the dark mode toggle.
     */
    private fun setDarkMode() {
        DarkModeUtil.setDarkMode(
            this,
            mutableListOf(
                this.imgBack,
                this.imgFavorite,
                this.imgShare,
                this.imgStop,
                this.imgDownloadStop
            ),
            null,
            null,
            (this.supportActionBar?.customView?.parent) as Toolbar,
            this.window.decorView as ViewGroup,
            null,
            this.bottomBar,
            mutableListOf(
                R.id.frameText,
                R.id.frameImage,
                R.id.layoutPlayer,
                R.id.imgDownload,
                R.id.bottomBar,
                R.id.layoutSub
            )
        )

        val isDarkMode = DarkModeUtil.isDarkMode(this)
        val backColor = if (isDarkMode) {
            R.color.neoFlipBackColorDarkToolbar
        } else {
            R.color.neoFlipBackColorToolbar
        }
        this.findViewById<ViewGroup>(R.id.toolbarEdition).background =
            ColorDrawable(
                this.let { ctx ->
                    ContextCompat.getColor(ctx, backColor)
                }
            )
        this.imgShare?.background = ColorDrawable(
            this.let { ctx ->
                ContextCompat.getColor(ctx, backColor)
            }
        )
        this.imgFavorite?.background = ColorDrawable(
            this.let { ctx ->
                ContextCompat.getColor(ctx, backColor)
            }
        )
        this.imgDownload?.let {
            it.background = ColorDrawable(
                this.let { ctx ->
                    ContextCompat.getColor(ctx, backColor)
                }
            )
            // A complete issue keeps the dark red download tint that setImageDownload gives it.
            // Otherwise DarkModeUtil tints the icon like the others. Nothing is tinted while model
            // is null.
            this.model?.let { issue ->
                if (issue.downloadStatus == 100) {
                    DrawableCompat.setTint(
                        it.drawable,
                        ContextCompat.getColor(this, R.color.neoFlipHarpersDarkRed)
                    )
                } else {
                    DarkModeUtil.setDarkMode(
                        this,
                        mutableListOf(it)
                    )
                }
            }
        }
        this.bottomBar?.background = ColorDrawable(
            this.let { ctx ->
                ContextCompat.getColor(ctx, backColor)
            }
        )
        this.layoutMain?.background =
            ColorDrawable(
                Color.parseColor(if (isDarkMode) {
                    "#212121"
                } else {
                    "#FAFAFA"
                })
            )
        // The player's progress indicator swaps its track and indicator colors with the mode.
        this.progressPlayer?.let {
            it.trackColor = if (isDarkMode) {
                this.let { ctx ->
                    ContextCompat.getColor(ctx, R.color.neoFlipHarpersToolbarDark)
                }
            } else {
                Color.parseColor("#E1E1E1")
            }
            it.setIndicatorColor(this.let { ctx ->
                if (isDarkMode) {
                    ContextCompat.getColor(ctx, android.R.color.white)
                } else {
                    ContextCompat.getColor(ctx, R.color.neoFlipHarpersToolbarDark)
                }
            })
        }
        // The window background changes only when the R.bool.neoFlip flag is set.
        if (this.resources.getBoolean(R.bool.neoFlip)) {
            val backColorBody =
                if (isDarkMode) {
                    R.color.neoFlipBackColorDark
                } else {
                    R.color.neoFlipBackColor
                }
            (this.window.decorView as ViewGroup).background =
                ColorDrawable(
                    this.let { ctx ->
                        ContextCompat.getColor(ctx, backColorBody)
                    }
                )
        }
    }

    /**
     * Undoes showPlayer. The bottom bar returns and the bottom banner is anchored above it again.
     * Toolbar buttons and banners are re-enabled, paging is allowed and a pending next-page task
     * is cancelled. It does not stop the speech service; the stop button does that itself.
     */
    private fun hidePlayer() {
        this.layoutPlayer?.visibility = View.GONE
        this.bottomBar?.visibility = View.VISIBLE
        this.imgBannerBottom?.let {
            (it.layoutParams as RelativeLayout.LayoutParams).addRule(
                RelativeLayout.ABOVE,
                R.id.bottomBar
            )
        }
        mutableListOf(
            this.imgBack,
            this.imgFavorite,
            this.imgDownload,
            this.imgShare,
            this.imgBannerBottom,
            this.imgBannerTop
        ).forEach {
            it?.isEnabled = true
        }
        this.viewPager?.setPagingEnabled(true)
        this.timerPlayer?.cancel()
    }

    /**
     * Opens the player. Toolbar buttons and banners are disabled, the player panel replaces the
     * bottom bar, and the bottom banner is re-anchored above the panel because the bar is gone.
     * The mode buttons are styled with "read this page" shown as chosen, paging is locked, and
     * reading starts from the text at the current pager position.
     */
    private fun showPlayer() {
        val isDarkMode = DarkModeUtil.isDarkMode(this)
        mutableListOf(
            this.imgBack,
            this.imgFavorite,
            this.imgDownload,
            this.imgShare,
            this.imgBannerBottom,
            this.imgBannerTop
        ).forEach {
            it?.isEnabled = false
        }
        this.layoutPlayer?.let {
            it.visibility = View.VISIBLE
            it.background = ColorDrawable(
                Color.parseColor(
                    if (isDarkMode) {
                        "#3D3D3D"
                    } else {
                        "#E1E1E1"
                    }
                )
            )
        }
        this.bottomBar?.visibility = View.GONE
        this.imgBannerBottom?.let {
            (it.layoutParams as RelativeLayout.LayoutParams).addRule(
                RelativeLayout.ABOVE,
                R.id.layoutPlayer
            )
        }
        // Stop hides the panel and stops the speech service. This listener is set again each time
        // the player opens.
        this.imgStop?.setOnClickListener {
            this.hidePlayer()
            this.speechUtil?.stopService()
        }
        // In dark mode the two colors swap, so the chosen and unchosen buttons invert their
        // background and text colors.
        this.backColorPlayerSelected = if (isDarkMode) Color.WHITE else Color.parseColor("#535353")
        this.backColorPlayerNormal = if (isDarkMode) Color.parseColor("#535353") else Color.WHITE
        // Each mode button sets readUntilEnd, gives itself the selected colors and gives the other
        // button the normal ones.
        this.btnReadThisPage?.let {
            it.setOnClickListener {
                this.readUntilEnd = false
                this.btnReadThisPage?.setBackgroundColor(this.backColorPlayerSelected)
                this.btnReadThisPage?.setTextColor(this.backColorPlayerNormal)
                this.btnReadUntilEndPage?.setBackgroundColor(this.backColorPlayerNormal)
                this.btnReadUntilEndPage?.setTextColor(this.backColorPlayerSelected)
            }
            it.setBackgroundColor(backColorPlayerSelected)
            it.setTextColor(backColorPlayerNormal)
        }
        this.btnReadUntilEndPage?.let {
            it.setOnClickListener {
                this.readUntilEnd = true
                this.btnReadUntilEndPage?.setBackgroundColor(this.backColorPlayerSelected)
                this.btnReadUntilEndPage?.setTextColor(this.backColorPlayerNormal)
                this.btnReadThisPage?.setBackgroundColor(this.backColorPlayerNormal)
                this.btnReadThisPage?.setTextColor(this.backColorPlayerSelected)
            }
            it.setBackgroundColor(backColorPlayerNormal)
            it.setTextColor(backColorPlayerSelected)
        }
        this.viewPager?.let { viewPager ->
            viewPager.setPagingEnabled(false)
            // A page without text clears speechUtil and moves on once through nextPagePlayer,
            // which starts a new SpeechUtil because none exists. If that next page is empty too,
            // the delayed callback closes the player. Text is trimmed and line breaks become
            // spaces before it is spoken.
            this.getPageText(viewPager.currentItem) {
                if (it.isNullOrEmpty()) {
                    this.speechUtil = null
                    this.nextPagePlayer {
                        this.hidePlayer()
                    }
                } else {
                    this.startPlayer(it.trim().replace("\n", " "))
                }
            }
        }
    }

    /**
     * Creates a SpeechUtil whose delegate drives the reading. The text is spoken only after the
     * service reports started, and done either advances to the next page or closes the player. A
     * failure to start the service shows its message in a toast.
     */
    private fun startPlayer(text: String) {
        val ctx = this
        this.speechUtil = SpeechUtil(object : SpeechDelegate {
            override fun error() {
                this@NeoFlipHarpersEditionActivity.runOnUiThread {
                    Toast.makeText(ctx, ctx.getString(R.string.neoflip_error_audio), Toast.LENGTH_SHORT).show()
                    hidePlayer()
                }
            }
            // done switches to the UI thread because it touches views. With readUntilEnd it passes
            // itself as nextPagePlayer's callback, so a page skipped for lack of text ends like a
            // finished page, and reading advances again after the delay.
            override fun done() {
                val delegate = this
                this@NeoFlipHarpersEditionActivity.runOnUiThread {
                    if (ctx.readUntilEnd) {
                        ctx.nextPagePlayer { delegate.done() }
                    } else {
                        ctx.hidePlayer()
                    }
                }
            }
            override fun started() {
                ctx.speechUtil?.speech(text)
            }
            override fun finalized() {
                ctx.hidePlayer()
            }
        })
        try {
            this.speechUtil?.startService(ctx)
        } catch (error: Exception) {
            Toast.makeText(ctx, error.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Delivers the text of the page at position through callBack. Online editions load it from
     * page.textURL through IssueViewModel, which calls back on each LiveData emission. Offline
     * editions read textContent from the local datasource synchronously.
     */
    private fun getPageText(position: Int, callBack: (String?) -> Unit) {
        this.model?.let { issue ->
            issue.pages?.let { pages ->
                val page = pages[position]
                if (this.isOnline) {
                    val issueViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
                        .create(IssueViewModel::class.java)
                    issueViewModel.getPageText(page.textURL).observe(this) {
                        callBack(it)
                    }
                } else {
                    callBack(
                        (this.application as MavenFlipApp).datasourceReadonly
                            .getPageText(page.pageId).textContent
                    )
                }
            }
        }
    }

    /**
     * Advances the pager by one position and reads that page. On the last position the player is
     * hidden and callBack is never called. Paging is switched on only for the programmatic move
     * and switched off again while the player stays open.
     */
    private fun nextPagePlayer(callBack: () -> Unit) {
        this.viewPager?.let { viewPager ->
            if ((viewPager.currentItem + 1) == viewPager.adapter!!.count) {
                this.hidePlayer()
                return
            } else {
                viewPager.setPagingEnabled(true)
                viewPager.currentItem = (viewPager.currentItem + 1)
                viewPager.setPagingEnabled(false)
                this.getPageText(viewPager.currentItem) { text ->
                    if (text.isNullOrEmpty() || text.replace("\n", "").count() <= 0) {
                        val ctx = this
                        Toast.makeText(ctx, ctx.getString(R.string.neoflip_cant_play_content), Toast.LENGTH_LONG).show()
                        val timer = Timer("timerLoadPdf", false)
                        val time: Long = if (ctx.isOnline) 8000 else 6000
                        val task = object : TimerTask() {
                            override fun run() {
                                ctx.runOnUiThread { callBack() }
                            }
                        }
                        timer.schedule(task, time)
                        this.timerPlayer = task
                    } else if (this.speechUtil == null) {
                        this.startPlayer(text.trim().replace("\n", " "))
                    } else {
                        this.speechUtil?.speech(text.trim().replace("\n", " "))
                    }
                }
            }
        }
    }
}
