/*
 * Shows an issue's PDF pages in a swipeable pager, one page per slot or two-page spreads in
 * landscape, with bars for favourites, search, a page chooser, a night mode and text-to-speech
 * reading. onCreate loads the issue, its pages and indexes either from the local datasource or,
 * when the intent says online, through IssueViewModel. completeData then builds the
 * PdfReaderAdapter and wires the bars. Pager positions and page indexes differ in spread mode, so
 * several methods convert between them with the same arithmetic. Reading flows from startRead to
 * startSpeech, whose SpeechDelegate callbacks lock the UI with startedRead, unlock it with
 * stoppedRead and can walk forward page by page.
 */
package com.maven.mavenflip.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.CustomViewPager
import com.maven.mavenflip.util.SpeechDelegate
import com.maven.mavenflip.util.SpeechUtil
import com.maven.mavenflip.util.pagetransformer.CarouselEffectTransformer
import com.maven.mavenflip.util.pagetransformer.DepthPageTransformer
import com.maven.mavenflip.view.adapter.PdfReaderAdapter
import com.maven.mavenflip.view.adapter.PdfReaderPagesAdapter
import com.maven.mavenflip.view.fragment.PdfViewFragment
import com.maven.mavenflip.viewmodel.IssueViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * Acts as the OnPdfReaderListener that onAttachFragment hands to each PdfViewFragment, so taps and
 * navigate calls from the pages arrive here.
 */
class PdfViewActivity : MavenFlipBaseActivity(), PdfViewFragment.OnPdfReaderListener {

    // region VARS
    private lateinit var actualIssue:Issue
    /**
     * Null until openData loads them. Offline that happens during onCreate, online only once the
     * view model delivers, so code that runs earlier must cope with null; the menu label is
     * skipped then.
     */
    private var pages:List<Page>? = null
    /**
     * Set together with pages and passed to the chooser adapter for its by-index tab.
     */
    private lateinit var indexes:List<Index>
    /**
     * Publication code looked up by setCd; used to request online pages and handed to the chooser
     * adapter.
     */
    private lateinit var cd:String
    /**
     * Inflated from the ViewStub on the first openChoosePages and afterwards only shown or hidden.
     */
    private var viewChoosePages:View? = null

    /**
     * Read from the intent's "online" extra; it chooses between datasource and view model loading
     * and keeps search disabled.
     */
    private var isOnline:Boolean = false
    /**
     * Set by the two read buttons; when true, finishing one page's speech advances the pager and
     * reads on.
     */
    private var readUntilEnd:Boolean = false
    /**
     * Replaced by a new instance on each startSpeech; null until the first reading.
     */
    var speechUtil:SpeechUtil? = null

    /**
     * Flipped by setModeView and passed to each fragment in onAttachFragment.
     */
    private var nightMode: Boolean = false

    // endregion

    //region LAYOUT
    private val viewPager:CustomViewPager by lazy {
        // Each lazy view is looked up on first use, which must come after setContentView in
        // onCreate.
        findViewById<CustomViewPager>(R.id.pagerPdf)
    }
    private val bottomBar:BottomNavigationView by lazy {
        findViewById<BottomNavigationView>(R.id.pagerPdfBottomBar)
    }
    private val viewStub:ViewStub by lazy {
        findViewById<ViewStub>(R.id.pagerPdfLayerChoosePages)
    }
    private val layoutMain:FrameLayout by lazy {
        findViewById<FrameLayout>(R.id.pagerPdfLayoutMain)
    }
    private val btnThisPage:Button by lazy {
        findViewById<Button>(R.id.btn_read_this_page)
    }
    private val btnToEnd:Button by lazy {
        findViewById<Button>(R.id.btn_read_end)
    }
    private val btnStopRead:Button by lazy {
        findViewById<Button>(R.id.btn_stop_read)
    }
    private val playBar:ViewGroup by lazy {
        findViewById<ViewGroup>(R.id.playBar)
    }
    /**
     * Created anew in each openChoosePages; calculateChoosePagesView removes it after one layout
     * pass, so it is registered again on every opening.
     */
    private lateinit var listenerChoosePages:ViewTreeObserver.OnGlobalLayoutListener
    //endregion


    override fun onOptionsItemSelected(item:MenuItem):Boolean {
        // Only the share item is handled here; every item still goes on to the default handling.
        if(item.itemId != R.id.nav_share) {
            return super.onOptionsItemSelected(item)
        }
        openShare()
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu:Menu):Boolean {
        val inflater=menuInflater
        inflater.inflate(R.menu.pdf_reader_toolbar, menu)
        pages?.let {
            if (this.isDoublePage()) {
                if (viewPager.currentItem == 0) {
                    // Position 0 holds the first page alone even in spread mode, so it reads
                    // "1/N".
                    menu.findItem(R.id.nav_page_index)?.title= "${viewPager.currentItem + 1}/${it.size}"
                } else {
                    // In spread mode, position n > 0 shows pages 2n and 2n+1, labelled on a
                    // 1-based scale. With 10 pages, position 3 reads "6-7/10", and with 3 pages
                    // position 1 reads "2-3/3". When 2n+1 passes the page count, the last spread
                    // holds the last page alone and only the total is shown.
                    if (viewPager.currentItem * 2 + 1 <= it.size ) {
                        val titleString = "${(viewPager.currentItem * 2)}-${(viewPager.currentItem * 2) + 1}/${it.size}"
                        menu.findItem(R.id.nav_page_index)?.title= titleString
                    } else {
                        menu.findItem(R.id.nav_page_index)?.title= "${it.size}/${it.size}"
                    }
                }
            } else {
                // Single mode: position n shows page n+1, e.g. position 4 of 10 reads "5/10".
                menu.findItem(R.id.nav_page_index)?.title= "${viewPager.currentItem + 1}/${it.size}"
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onCreate(savedInstanceState:Bundle?) {
        // Drawing behind the system bars is why setup pads the bottom bar with the insets.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The bar is painted white (setup), so its text is dark whatever the app's bar is
        setTheme(R.style.AppBaseTheme_Light)
        setContentView(R.layout.activity_pdf_view)
        // Order matters: setup adds the insets listener, openData loads data and, offline, builds
        // the pager, checkBottomResource needs the bottom bar menu, and the menu is then rebuilt
        // to show the page label.
        setup()
        openData()
        checkBottomResource()
        invalidateOptionsMenu()
    }

    override fun onConfigurationChanged(newConfig:Configuration) {
        super.onConfigurationChanged(newConfig)
        // Verify orientation
        val doublePage = isDoublePage(newConfig.orientation)

        // Get actual position in reader
        var currentItem = viewPager.currentItem

        // Configure new adapter
        val pages = this.pages ?: return checkBottomResource()
        // When pages are not loaded yet, the method only refreshes the bottom bar. Otherwise a new
        // adapter is built, since it is constructed for one layout, single or spread.
        viewPager.adapter = PdfReaderAdapter(this.supportFragmentManager, this.isOnline, pages, doublePage)

        // Calculate page/pagesSingle to display on new orientation
        if (currentItem > 1) {
            // Positions 0 and 1 are kept. Going to spreads, single index n becomes n/2 + n%2, e.g.
            // 5 to 3 and 4 to 2; going back, spread n becomes 2n-1, e.g. 3 to 5.
            if (doublePage) currentItem = (currentItem / 2) + currentItem%2
            else currentItem = currentItem * 2 - 1
        }

        // Move to this page
        viewPager.setCurrentItem(currentItem)

        // Check Bottom current resource status
        checkBottomResource()
    }

    private fun setup() {
        // Pads the bottom bar by the system bar inset so its items sit above the navigation bar. A
        // zero inset leaves the existing padding untouched, and the insets are returned
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(bottomBar) { v, insets ->
            val navigationBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            if (navigationBars.bottom > 0) {
                val padding = navigationBars.bottom
                v.setPadding(0, 0, 0, padding)
            }
            insets
        }
    }

    override fun onStop() {
        super.onStop()
        // Speech stops whenever the activity leaves the screen.
        speechUtil?.stopService()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a chooser that was inflated has a pages adapter to dispose; this local viewPager
        // shadows the reader pager.
        val viewPager = viewChoosePages?.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
        viewPager?.run {
            (this.adapter as PdfReaderPagesAdapter).dispose()
        }
    }

    // region OPENDATA
    private fun getPageNumber(pages:List<Page>):Int? {

        // page_number wins over id_page. With neither key, or no extras, the result is null and
        // completeData opens at the start.
        val bundle:Bundle? = intent.extras

        bundle?.run {
            if (containsKey("page_number"))
                return getInt("page_number")

            if (containsKey("id_page")) {
                val id = getInt("id_page")
                // Returns -1 when no page has this id.
                return pages.indexOfFirst { it.pageId == id }
            }
        }
        return null
    }

    private fun openData() {
        // Get data from intent
        val bundle:Bundle = intent.extras!!
        // The intent must carry extras; id_issue selects the issue in the local datasource.
        val id = bundle.getInt("id_issue")
        val ds = (this.applicationContext as MavenFlipApp).datasourceReadonly
        this.isOnline = bundle.getBoolean("online", false)

        // Offline, everything is read synchronously and the pager is built before onCreate goes
        // on.
        if (!this.isOnline) {
            // Get issue from BD
            actualIssue = ds.getIssue(id)

            // Get cd of the issue's publication
            setCd(actualIssue.idPublish!!)

            // Get pages from BD
            pages = ds.getAllPage(actualIssue.dbId, true)
            indexes = ds.getAllIndex(id)
            completeData(getPageNumber(pages!!))
            return
        }

        // Get issue from Bundle
        val issue = bundle.getSerializable("issue") as Issue
        // Online, the issue arrives serialized in the intent, but its publication code still comes
        // from the local datasource.
        setCd(issue.idPublish!!)

        val model = ViewModelProvider.AndroidViewModelFactory.getInstance(this.application).create(IssueViewModel::class.java)
        // The observer is tied to this activity's lifecycle. Each non-null emission stores the
        // data and runs completeData, so actualIssue is set only from here, and openBar inside
        // completeData relies on that.
        model.getPages(cd, issue.ed).observe(this) { issueData ->
            if (issueData != null) {
                // Set ui data for Issue online
                this@PdfViewActivity.actualIssue = issue

                this@PdfViewActivity.pages = issueData.pages
                this@PdfViewActivity.indexes = issueData.indexes

                // Load adapter, pager view and bars
                completeData(getPageNumber(issueData.pages))
            }
        }
    }

    private fun setCd(idPublish:Int) {
        // Looks up the publication by id and keeps its cd.
        cd = (this.applicationContext as MavenFlipApp).datasourceReadonly.getPublish(idPublish).cd
    }

    private fun isDoublePage(forceOrientation:Int? = null):Boolean {
        val orientation = forceOrientation ?: resources.configuration.orientation
        // Spreads apply only in landscape, and only when the app config does not ask for single
        // pages there; portrait is always single. onConfigurationChanged passes the new
        // orientation explicitly.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE )
            return !(this.applicationContext as MavenFlipApp).config.isSinglePageLandscape

        return false
    }

    private fun completeData(pageNumber:Int?) {
        // Load and set adapter on start reader
        val adapter = PdfReaderAdapter(supportFragmentManager, this.isOnline, this.pages!!, this.isDoublePage())
        // Each call builds a fresh adapter from the loaded pages for the current orientation.
        viewPager.adapter = adapter

        // Configure animation when pass page with swipe
        viewPager.setPageTransformer(true, DepthPageTransformer())

        // Add listener when scroll between pages
        viewPager.addOnPageChangeListener(object:ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state:Int) {}

            override fun onPageScrolled(position:Int, positionOffset:Float, positionOffsetPixels:Int) {}

            // Every page change refreshes the favourite icon and the page label in the toolbar
            // menu.
            override fun onPageSelected(position:Int) {
                getFav(position)
                invalidateOptionsMenu()
            }

        })

        // A negative number, as from an id_page that matches no page, opens the first position;
        // otherwise the number is used as the pager position as it stands.
        if (pageNumber != null && pageNumber >= 0) {
            viewPager.setCurrentItem(pageNumber, true)
            getFav(pageNumber)
        } else {
            getFav(0)
        }

        // Open bars and bottom bar
        openBar()

        // Rebuilds the menu so the page label reflects the loaded pages.
        invalidateOptionsMenu()
    }

    // endregion

    // region OPENBAR
    private fun openBar() {

        //region BTNREAD
        // Set 'toEnd' default inactive color scheme
        setButton(btnToEnd)

        // Set 'thisPage' default color scheme
        setButtonSelected(btnThisPage)

        // Set click listeners for read buttons
        btnThisPage.setOnClickListener {
            // The two buttons always switch as a pair, so one looks selected and readUntilEnd
            // matches it.
            readUntilEnd = false
            setButton(btnToEnd)
            setButtonSelected(btnThisPage)
        }
        btnToEnd.setOnClickListener {
            readUntilEnd = true
            setButtonSelected(btnToEnd)
            setButton(btnThisPage)
        }
        btnStopRead.setOnClickListener {
            // Stop speech service and reset the reading UI
            this.speechUtil!!.stopService()
            stoppedRead()
        }

        // endregion

        bottomBar.setOnNavigationItemSelectedListener {
            // Any bottom bar choice first hides the chooser; returning true marks the item as
            // selected.
            closeChoosePages() // close if alredy open
            when (it.itemId) {
                R.id.nav_favorite -> {
                    // setFav flips and saves the flag, then getFav repaints the icon from it.
                    setFav(viewPager.currentItem)
                    getFav(viewPager.currentItem)
                }
                R.id.nav_search -> search()
                R.id.nav_dynamic_read -> {
                    this.startRead()
                }
                R.id.nav_choose_book -> openChoosePages()
                R.id.nav_mode_view ->  setModeView()
            }
            true
        }

        // Search is disabled for online issues; stoppedRead applies the same rule again after
        // reading.
        if (this.isOnline)  bottomBar.menu.findItem(R.id.nav_search).isEnabled = false

        // Config top bar
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            // A null title leaves an empty subtitle.
            actionBar.subtitle = if (actualIssue.titulo != null)  actualIssue.titulo
            else ""
        }
        supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, android.R.color.white)))

        // White bars with light-bar flags give dark system icons. toggleImmersiveMode later
        // overwrites these flags on focus changes but keeps both light flags.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.navigationBarColor = ContextCompat.getColor(this, android.R.color.white)
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.white)
    }

    // The search dialog starts the search through this activity: it is started for its result, in this task
    override fun startActivity(intent:Intent) {
        // setFlags(0) clears every flag the intent carries, and the result comes back under
        // SEARCH_RESULT.
        if (intent.action == Intent.ACTION_SEARCH) startActivityForResult(intent.setFlags(0), SEARCH_RESULT)
        else super.startActivity(intent)
    }

    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("Debug", "PDFVIEWACTIVITY::ACTIVITYRESULTkj $requestCode $resultCode")
        // The search result carries a page index, turned into the spread that holds it when the
        // pager shows two pages per slot, as navigate() does. If it is missing, the current page is kept.
        if (requestCode == SEARCH_RESULT && resultCode == Activity.RESULT_OK) {
            // -1 when the extra is absent; e.g. page 5 in spread mode selects position 3.
            val position = data!!.getIntExtra("page_number", -1)
            if (position >= 0) viewPager.currentItem = if (isDoublePage() and (position > 1)) (position / 2) + position%2 else position
        }
    }

    // Start search activity
    private fun search() {
        // The current issue is published on App before the search dialog opens.
        App.actualIssue = actualIssue
        onSearchRequested()
    }

    private fun setModeView () {
        // Fragments read nightMode only when they attach, so the adapter is rebuilt to recreate
        // them, and the current position is restored afterwards.
        nightMode = !nightMode
        val item = viewPager.currentItem
        viewPager.adapter = PdfReaderAdapter(this.supportFragmentManager, this.isOnline, this.pages!!, this.isDoublePage())
        viewPager.currentItem = item

        // Item 3 shows the icon of the mode a tap would switch to.
        if(nightMode) bottomBar.menu.getItem(3).icon = ContextCompat.getDrawable(this, R.drawable.ic_normal_view_mode)
        else bottomBar.menu.getItem(3).icon = ContextCompat.getDrawable(this, R.drawable.ic_night_mode)
    }

    private fun openChoosePages() {
        // Get item index and pour on viewpager
        listenerChoosePages = ViewTreeObserver.OnGlobalLayoutListener(this::calculateChoosePagesView)

        val tabLayout:TabLayout
        var item = viewPager.currentItem
        // Maps the spread position to a page index for the chooser, e.g. position 3 to page 5.
        if(this.isDoublePage()) item = (viewPager.currentItem * 2) - 1
        if(this.viewChoosePages == null) {

            // The stub inflates once; later openings take the else branch and only show the view
            // again.
            this.viewChoosePages = this.viewStub.inflate()
            this.viewChoosePages!!.viewTreeObserver.addOnGlobalLayoutListener(listenerChoosePages)

            tabLayout = this.viewChoosePages!!.findViewById<TabLayout>(R.id.pdfReaderPagesTabLayout)
            tabLayout.addOnTabSelectedListener(object:TabLayout.OnTabSelectedListener {
                override fun onTabReselected(p0:TabLayout.Tab?) {}
                override fun onTabUnselected(p0:TabLayout.Tab?) {}
                override fun onTabSelected(p0:TabLayout.Tab?) {
                    // Switching tabs reopens the chooser and rebuilds its adapter for the new tab;
                    // the old adapter is disposed before each replacement.
                    openChoosePages()
                    val pagesViewPager = this@PdfViewActivity.viewChoosePages!!.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
                    (pagesViewPager.adapter as? PdfReaderPagesAdapter)?.dispose()
                    pagesViewPager.adapter = getAdapterPages(tabLayout)
                }
            })

            // clipChildren off, a small margin and three offscreen pages let neighbouring
            // thumbnails show beside the current one under the carousel transformer.
            val viewPager:ViewPager = this.viewChoosePages!!.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)

            // Custom config
            viewPager.clipChildren = false
            viewPager.pageMargin = 5
            viewPager.offscreenPageLimit = 3

            // Animation
            viewPager.setPageTransformer(false, CarouselEffectTransformer(this))

            // Create and connect adapter
            viewPager.adapter = getAdapterPages(tabLayout)
            viewPager.currentItem = item
        } else {
            this@PdfViewActivity.viewChoosePages!!.visibility = View.VISIBLE
            tabLayout = this.viewChoosePages!!.findViewById<TabLayout>(R.id.pdfReaderPagesTabLayout)

            val viewPager:ViewPager = this.viewChoosePages!!.findViewById<ViewPager>(R.id.pdfReaderPagesViewPager)
            // The layout listener is registered again because it removes itself after positioning
            // the view.
            this.viewChoosePages!!.viewTreeObserver.addOnGlobalLayoutListener(listenerChoosePages)
            (viewPager.adapter as? PdfReaderPagesAdapter)?.dispose()
            viewPager.adapter = getAdapterPages(tabLayout)
            viewPager.currentItem = item
        }
    }

    /**
     * In spread mode items 1 (the favourite, whose icon getFav sets) and 2 are disabled; single
     * mode enables both.
     */
    private fun checkBottomResource() {
        val doublePage = isDoublePage()

        // Disable bottom bar items 1 and 2 on double page
        bottomBar.menu.getItem(1).isEnabled = !doublePage
        bottomBar.menu.getItem(2).isEnabled = !doublePage
    }


    // PdfFragment Callback, ViewPage listener
    override fun onTap() {
        // While the chooser is open, a tap only closes it; otherwise it shows or hides the bars.
        if (viewChoosePages != null) {
            if (viewChoosePages!!.visibility == View.VISIBLE) {
                closeChoosePages()
                return
            }
        }

        toggleBars()
    }

    override fun onLongTap() {
    }

    override fun navigate(pageId:Int) {
        // Search for the position of the page id
        val index = pages!!.indexOfFirst { it.pageId == pageId }
        var item = index

        // Divide by 2 if double page
        if (this.isDoublePage() and (index > 1)) item = (index / 2) + index%2

        viewPager.currentItem = item
    }

    override fun onAttachFragment (fragment:Fragment) {
        if (fragment is PdfViewFragment) {
            // Each fragment gets this activity as listener and the night mode current when it
            // attaches.
            fragment.setProperties(this, this.nightMode)
        }
    }

    override fun onWindowFocusChanged (hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs on every focus change, gain or loss, re-applying the immersive flags.
        this.toggleImmersiveMode()
        Log.d("Debug", "onWindowFocusChanged::HERE")
    }

    //endregion

    //region VISUALITY BARS
    private fun toggleBars() {
        val actionBar = supportActionBar

        actionBar?.run {
            if (this.isShowing) {
                this.hide()
                bottomBar.visibility = View.GONE
                // The 55 dp bottom margin keeps the page clear of the bottom bar while it shows;
                // with the bars hidden the page uses the full height.
                setMargins(layoutMain, bottom=0)
            } else {
                this.show()
                bottomBar.visibility = View.VISIBLE
                setMargins(layoutMain, bottom=55)
            }
        }
    }

    private fun toggleImmersiveMode() {
        // Sticky immersive mode hides the status and navigation bars, which reappear briefly on a
        // swipe from the edge.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        Log.d("Debug", "IMMERSIVE MODE ON")
    }
    //endregion

    //region FAV binding
    // Show colored fav btn icon if page is marked
    private fun getFav(position:Int) {
        // Reads the flag of pages[position]; favority 1 means marked, any other value unmarked.
        if (pages!![position].favority == 1) {
            bottomBar.menu.getItem(1).icon = ContextCompat.getDrawable(this, R.drawable.ic_favorite)
        } else {
            bottomBar.menu.getItem(1).icon = ContextCompat.getDrawable(this, R.drawable.ic_favorite_no_selected)
        }
    }

    private fun setFav(position:Int) {

        pages!![position].let {
            // Toggles between 1 and 0 on the in-memory page and writes the page back through the
            // datasource, so the list and the stored page agree.
            it.favority = if (it.favority == 1) 0 else 1
            val datasource = (this.applicationContext as MavenFlipApp).datasourceReadonly
            datasource.updatePage(it)
        }
    }

    // endregion



    //region SHARE
    private fun openShare() {
        // A spread position n > 0 maps to page 2n-1, e.g. position 3 to page 5; otherwise the
        // position is the page index.
        val pageIndex = if (isDoublePage() && viewPager.currentItem > 0) viewPager.currentItem * 2 - 1 else viewPager.currentItem
        val page = pages!![pageIndex]
        // The shared text is the otherMsg string, a space, then the issue's share link with the
        // page id appended as ipg.
        var msg = actualIssue.linkshare + "&ipg=${page.pageId}"

        val intent = Intent(Intent.ACTION_SEND)
        intent.setType("text/plain")

        val oth = resources.getString(R.string.otherMsg)
        intent.putExtra(Intent.EXTRA_TEXT, "$oth $msg")

        val chooser = Intent.createChooser(intent, "Share using generico")

        startActivity(chooser)
    }
    //endregion


    // region CHOOSE PAGES
    private fun getAdapterPages(tabLayoutType:TabLayout):PdfReaderPagesAdapter {
        // Tab 0 lists pages; any other tab lists the indexes.
        val adapter = PdfReaderPagesAdapter(this, this.pages!!, this.indexes, if (tabLayoutType.selectedTabPosition == 0) PdfReaderPagesAdapter.TypeView.ByPage else PdfReaderPagesAdapter.TypeView.ByIndex, this.cd, this.isOnline, object: PdfReaderPagesAdapter.OnPdfReaderPagesListener{
            override fun onClick(position: Int) {
                // The chooser reports a page index; in spread mode it becomes the spread holding
                // it, e.g. 5 to 3.
                val item = if(isDoublePage() and (position > 1)) (position / 2) + position%2
                else position

                viewPager.currentItem = item
            }

            override fun download(url:String) {
                // The download runs in a coroutine not bound to this activity's lifecycle, and its
                // result is not awaited.
                GlobalScope.async {
                    downloadPage(this@PdfViewActivity, url)
                }
            }
        })

        return adapter
    }

    // Fetches a page read online into the cache, where the reader looks for it
    private fun downloadPage(context: Context, url: String) {
        PdfFileExecute().downloadPdf(context, url, null, null, true).run()
    }

    private fun calculateChoosePagesView() {
        // Places the chooser just above the bottom bar, using the full screen height in pixels, a
        // 10 px gap and 110 px more in landscape; e.g. 1920 - 600 - 150 - 10 gives y = 1160 in
        // portrait. The listener then removes itself, so this runs once per opening.
        val heightScreen = Resources.getSystem().displayMetrics.heightPixels
        this.viewChoosePages!!.let {
            it.y = (heightScreen - it.height - bottomBar.height - 10 - if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 110f else 0f)
            it.viewTreeObserver.removeOnGlobalLayoutListener(listenerChoosePages)
        }
    }

    private fun closeChoosePages() {
        viewChoosePages?.run {
            // Hides without disposing, so the next openChoosePages reuses the inflated chooser.
            if (viewChoosePages!!.visibility == View.VISIBLE)
                viewChoosePages!!.visibility = View.GONE
        }
    }
    // endregion

    // region DYNAMICREAD
    private fun startRead() {
        // Stop reading if speech is already playing
        if (speechUtil != null && speechUtil!!.playing) {
            // The read item doubles as a stop button while speech plays.
            speechUtil!!.stopService()
            stoppedRead()
            return
        }

        if (this.isOnline) {
            val model = ViewModelProvider.AndroidViewModelFactory.getInstance(this.application).create(IssueViewModel::class.java)
            // Online text is fetched from the current page's textURL. An empty or null result
            // stops any running service and shows an error toast instead of reading.
            model.getPageText(pages!![viewPager.currentItem].textURL).observe(this) { text ->
                if (text == null || text.isEmpty()) {
                    speechUtil?.stopService()
                    Toast.makeText(this, "Erro ao baixar o áudio. Verifique a internet.", Toast.LENGTH_LONG).show()
                } else {
                    startSpeech(text)
                }
            }
            return
        }

        val text = getPage().textContent
        // Offline text comes from the datasource by the current page's id.
        startSpeech(text)
    }

    // Event method callback
    private fun stoppedRead() {
        // UI changes go through runOnUiThread so this can be called from the speech callbacks as
        // well as from click handlers.
        runOnUiThread {
            // Disable keepScreenOn flag
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            // Close playerbar
            playBar.visibility = View.GONE

            // Enable Paging on ViewPager
            viewPager.setPagingEnabled(true)

            // Turn bottomBar enabled
            for (i in 0..4) bottomBar.menu.getItem(i).isEnabled = true
            // All five items are enabled first, then checkBottomResource and the online rule
            // disable again what the current mode forbids; the order matters.
            checkBottomResource()
            if (this.isOnline) bottomBar.menu.findItem(R.id.nav_search).isEnabled = false
        }
    }

    private fun startedRead() {
        runOnUiThread {
            // Avoid device on sleep
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            // Open playBar layout
            playBar.visibility = View.VISIBLE

            // Disable Paging on ViewPager
            viewPager.setPagingEnabled(false)

            // Turn BottomBar and chooseView disabled
            for (i in 0..4) bottomBar.menu.getItem(i).isEnabled = false

            // Paging and all five bottom items are locked while reading, and the chooser is
            // hidden, so the page cannot change under the voice.
            closeChoosePages()
        }
    }

    private fun startSpeech(message:String) {
        // Create Object
        this.speechUtil = SpeechUtil(object:SpeechDelegate {
            // The UI is locked and speech begins only once the service reports it has started.
            override fun started () {
                this@PdfViewActivity.startedRead()
                this@PdfViewActivity.speechUtil?.speech(message)
            }

            override fun finalized () {
                this@PdfViewActivity.stoppedRead()
            }

            override fun done() {
                runOnUiThread {
                    // In this-page mode reading ends here. In read-all mode it stops at the last
                    // pager position, or advances one position and reads the new page's text,
                    // which builds a new SpeechUtil through startSpeech.
                    if (!this@PdfViewActivity.readUntilEnd) { // Read thispage
                        this@PdfViewActivity.stoppedRead()
                    } else { // Read all
                        // The count is of pager positions, e.g. with 10 positions reading stops
                        // after position 9, where actual is 10.
                        val size = viewPager.adapter!!.count
                        val actual = viewPager.currentItem + 1
                        if (actual == size) {
                            this@PdfViewActivity.stoppedRead()
                            return@runOnUiThread
                        }

                        // Go to on next page
                        viewPager.currentItem = viewPager.currentItem + 1

                        // Get text
                        if (this@PdfViewActivity.isOnline) {
                            val model = ViewModelProvider.AndroidViewModelFactory.getInstance(this@PdfViewActivity.application).create(IssueViewModel::class.java)
                            model.getPageText(pages!![viewPager.currentItem].textURL).observe(this@PdfViewActivity) { text ->
                                if (text == null || text.isEmpty()) {
                                    speechUtil?.stopService()
                                    Toast.makeText(this@PdfViewActivity, "Erro ao baixar o áudio. Verifique a internet.", Toast.LENGTH_LONG).show()
                                } else {
                                    startSpeech(text)
                                }
                            }
                        } else {
                            val text = getPage().textContent!!
                            startSpeech(text)
                        }
                    }
                }
            }

            override fun error() {
                runOnUiThread {
                    Toast.makeText(this@PdfViewActivity, "Houve um erro ao carregar o áudio.", Toast.LENGTH_SHORT).show()
                }
                // stoppedRead runs without waiting for the toast; it posts its own UI work.
                this@PdfViewActivity.stoppedRead()
            }
        })

        // Create background service
        speechUtil!!.startService(this)
    }

    private fun getPage():Page {
        // Loads the page again from the datasource by id, and that copy carries textContent.
        val idPage = pages!![viewPager.currentItem].pageId
        return (this.applicationContext as MavenFlipApp).datasourceReadonly.getPageText(idPage)
    }


    /*
   *  Set Btn to InactiveState
  */
    private fun setButton(button:Button) {
        // Set background and text color
        button.setBackgroundResource(R.drawable.bg_play_read)
        button.setTextColor(resources.getColor(R.color.dynamic_read_light))

        // Set drawable
        button.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_book_play3_light), null, null, null)
    }

    /*
   *  Set Btn to ActiveState
  */
    private fun setButtonSelected(button:Button) {
        // Set background and text color
        button.setBackgroundResource(R.drawable.bg_play_read_selected)
        button.setTextColor(resources.getColor(R.color.dynamic_read_dark))

        // Set drawable
        button.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_book_play3_dark), null, null, null)
    }

    // endregion

    // region AUXILIAR FUNCTIONS
    private fun setMargins(
        view:View,
        left:Int? = null,
        top:Int? = null,
        right:Int? = null,
        bottom:Int? = null
    ) {
        // Only margin-aware layout params are changed. Null arguments leave those sides as they
        // are, and values are in dp.
        if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            val p = view.layoutParams as ViewGroup.MarginLayoutParams
            if (left != null) p.leftMargin = dpToPx(left, view.context)
            if (top != null) p.topMargin = dpToPx(top, view.context)
            if (right != null) p.rightMargin = dpToPx(right, view.context)
            if (bottom != null) p.bottomMargin = dpToPx(bottom, view.context)
            view.requestLayout()
        }
    }

    private inline fun dpToPx(dp:Int, context:Context):Int {
        // Converts with the display density and truncates, e.g. 55 dp at density 2.75 is 151.25
        // px, giving 151.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
    }

    // endregion

    companion object {
        // Request Code
        const val SEARCH_RESULT:Int = 9876
    }

}
