/*
 * Shows one edition as a swipeable pager of pages, with a bottom bar holding an index menu, dark
 * mode, search, favourites, sharing, download control and text-to-speech reading. Loading starts
 * in onViewCreated: loadEdition fills issue, pages and indexes, from local storage or from
 * IssueViewModel, then completeLoad builds the pager, the index menu, the toolbar and the
 * listeners in that order. Pager items map to page indexes through pageIndexOf and itemIndexOf,
 * because in two-page landscape one item shows two pages. The isOnline and isDarkMode flags are
 * passed into each new NeoFlipNDEditionAdapter, so toggling either one rebuilds the adapter while
 * keeping the current item. Download progress arrives as sticky EventBus events between onStart
 * and onStop.
 */
package com.maven.mavenflip.view.fragment.neoflipND

import android.content.Intent
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.CustomViewPager
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.NetworkUtil
import com.maven.mavenflip.util.SpeechDelegate
import com.maven.mavenflip.util.SpeechUtil
import com.maven.mavenflip.util.eventservice.EventService
import com.maven.mavenflip.util.eventservice.event.EventForceListSubject
import com.maven.mavenflip.util.eventservice.event.EventSubjectToEdition
import com.maven.mavenflip.util.pagetransformer.DepthPageTransformer
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDEditionActivity
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDSubjectActivity
import com.maven.mavenflip.view.adapter.neoflipND.NeoFlipNDEditionAdapter
import com.maven.mavenflip.view.adapter.neoflipND.NeoFlipNDEditionMenuBarAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NeoFlipNDEditionFragment : Fragment() {
    /**
     * Read from the "ed" argument in onViewCreated; every lookup, download and search here is
     * keyed by it, and most public methods return early when it is null.
     */
    private var ed: String? = null

    private var issue: Issue? = null
    private var viewPager: CustomViewPager? = null
    /**
     * Page list in pager order; pager items index into it directly in single-page mode and through
     * pageIndexOf in two-page mode.
     */
    private var pages: List<Page>? = null
    /**
     * Index entries for the menu; setNumberPage gives each one a 1-based numberPage before the
     * list is used.
     */
    private var indexes: List<Index>? = null
    private var imgTextMode: ImageView? = null
    private var imgPages: ImageView? = null
    private var imgMoon: ImageView? = null
    private var imgVol: ImageView? = null
    private var imgSearch: ImageView? = null
    private var btnReadThisPage: Button? = null
    private var btnReadEnd: Button? = null
    private var btnStopRead: Button? = null
    private var barEditionReaderExpansible: ViewGroup? = null
    private var txtStatusBar: TextView? = null
    private var recyclerIndex: RecyclerView? = null
    private var txtNoResults: TextView? = null
    private var barEditionReaderFooterInner: ViewGroup? = null
    /**
     * True when "read to end" is selected: after each page is spoken, the next page is read.
     */
    private var readUntilEnd = false
    /**
     * Index into pages, not a pager item, of the page being spoken; itemIndexOf turns it back into
     * a pager item.
     */
    private var readPageIndex = 0
    private var playBar: ViewGroup? = null
    private var isDarkMode = false
    /**
     * Tallest height the expandable bar may reach while dragging; set by showMenu from the number
     * of index entries.
     */
    private var maxHeight: Int = 0

    /**
     * Y of the ACTION_DOWN that started the current drag on the bar; null when no gesture is
     * running.
     */
    private var yTouch: Float? = null
    /**
     * Direction of the last drag move (true means upward); on release it picks whether the bar
     * snaps open or closed.
     */
    private var topFlow = true
    /**
     * True while the edition is read from the network rather than from a finished local download;
     * it chooses the page source in getPageText, blocks search, and is passed to each adapter.
     */
    private var isOnline = true

    /**
     * Recreated for every spoken page by startSpeech; stopped in onStop so speech does not outlive
     * the visible screen.
     */
    var speechUtil: SpeechUtil? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_neo_flip_nd_edition,
            container,
            false
        )

        // Views are only looked up here; listeners that read issue or pages are attached later in
        // setListener, once loading has finished.
        viewPager = view.findViewById(R.id.viewPager)
        imgTextMode = view.findViewById(R.id.imgTextMode)
        imgPages = view.findViewById(R.id.imgPages)
        imgMoon = view.findViewById(R.id.imgMoon)
        imgVol = view.findViewById(R.id.imgVol)
        imgSearch = view.findViewById(R.id.imgSearch)
        btnReadThisPage = view.findViewById(R.id.btn_read_this_page)
        btnReadEnd = view.findViewById(R.id.btn_read_end)
        btnStopRead = view.findViewById(R.id.btn_stop_read)
        barEditionReaderExpansible = view.findViewById(R.id.barEditionReaderExpansible)
        txtStatusBar = view.findViewById(R.id.txtStatusBar)
        recyclerIndex = view.findViewById(R.id.recyclerIndex)
        txtNoResults = view.findViewById(R.id.txtNoResults)
        barEditionReaderFooterInner = view.findViewById(R.id.barEditionReaderFooterInner)
        playBar = view.findViewById(R.id.playBar)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ed = arguments?.getString("ed")
        // setTouch runs before loadEdition, so the bar can be dragged even before the edition data
        // arrives.
        setHasOptionsMenu(true)
        setTouch()
        loadEdition()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        // Reapplies the toolbar with the current dark-mode flag, because setToolbar always sets it
        // as light.
        issue?.let {
            val activity = requireActivity() as NeoFlipNDEditionActivity
            activity.setToolbarStyle(isDarkMode, DateUtil.formatFullDate(Date(it.data)))
        }
    }

    override fun onStart() {
        super.onStart()
        // The subscriber is sticky, so registering here at once delivers the last
        // EventDownloadUpdated posted before this point.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)

        // Any speech still playing is stopped when the screen leaves view, and stoppedRead is not
        // called here.
        speechUtil?.stopService()
    }

    override fun onDestroy() {
        super.onDestroy()

        // View references are dropped so that callbacks still pending, such as slideSize frames or
        // the touch listener, find null and skip their work.
        viewPager = null
        imgTextMode = null
        imgPages = null
        imgMoon = null
        imgVol = null
        imgSearch = null
        btnReadThisPage = null
        btnReadEnd = null
        btnStopRead = null
        barEditionReaderExpansible = null
        txtStatusBar = null
        recyclerIndex = null
        txtNoResults = null
        barEditionReaderFooterInner = null
        playBar = null
    }

    /**
     * Works as a toggle: the isFavorite argument is the current state, so true removes the
     * favourite for the current page and false adds it.
     */
    fun setFavorite(isFavorite: Boolean) {
        if (viewPager == null || issue == null || pages == null) {
            return
        }

        val common = requireActivity().application as MavenFlipApp
        val datasourceReadonly = common.getDatasourceReadonly()
        // The pager item is turned into a page index first; in two-page landscape, item 2 is page
        // index 3.
        val page = (pages as List<Page>)[pageIndexOf(viewPager!!.currentItem)]

        if (isFavorite) {
            datasourceReadonly.deleteFavorite(
                getCd(issue!!.idPublish!!),
                issue!!.ed,
                page.pageId
            )
        } else {
            // When the page has no thumb of its own, the first page's thumb is stored instead.
            datasourceReadonly.insertFavorite(
                getCd(issue!!.idPublish!!),
                issue!!.ed,
                page.pageId,
                page.thumb ?: pages?.get(0)?.thumb!!,
                issue!!.data,
                issue!!.titulo,
            )
        }
    }

    fun openShare() {
        if (viewPager == null || issue == null || pages == null) {
            return
        }

        val page = pages!![pageIndexOf(viewPager!!.currentItem)]
        // The shared link is the edition's share link plus the current pageId as an extra query
        // parameter.
        val url = issue!!.linkshare + "&ipg=${page.pageId}"


        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        val shareBody = """${resources.getString(R.string.otherMsg)} $url"""
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        startActivity(Intent.createChooser(sharingIntent, "Share using generico"))
    }

    /**
     * Sets the toolbar with dark mode off and the issue date fully formatted; onResume and the
     * moon button set it again with the real dark-mode flag.
     */
    private fun setToolbar() {
        issue ?: return

        val activity = requireActivity() as NeoFlipNDEditionActivity
        val data = Date(issue!!.data)
        activity.setToolbarStyle(false, DateUtil.formatFullDate(data))
    }

    /**
     * The order matters: showEdition sets the pager adapter that setDescriptionReader and the
     * listeners read, and setToolbar and setListener need issue to be set first, which every
     * caller does before calling this.
     */
    private fun completeLoad() {
        showEdition()
        showMenu()
        setToolbar()
        setListener()
    }

    private fun setListener() {
        // Other screens can move this pager by posting EventSubjectToEdition; its page value is
        // used as a pager item without any change.
        EventService.getPublisher()
            .filter { it is EventSubjectToEdition }
            .map { it as EventSubjectToEdition }
            .subscribe {
                viewPager?.currentItem = it.page
            }

        imgTextMode?.setOnClickListener {
            val value = issue
            value ?: return@setOnClickListener
            val viewPagerValue = viewPager
            viewPagerValue ?: return@setOnClickListener

            // 1-based page number of the current pager item. In two-page landscape, item 3 gives
            // page index 5, so this is 6.
            val page = pageIndexOf(viewPagerValue.currentItem) + 1
            val intent = Intent(requireActivity(), NeoFlipNDSubjectActivity::class.java)
            intent.putExtra("issue", value)
            intent.putExtra("jumpTo", page)
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

            // The event is posted before the activity starts, so a subject screen that is already
            // running and brought to the front by REORDER_TO_FRONT can jump to the page too.
            EventService.post(
                EventForceListSubject(page)
            )
            startActivity(intent)
        }

        imgPages?.setOnClickListener {
            val activity = requireActivity() as NeoFlipNDEditionActivity
            val fragment = NeoFlipNDEditionPagesFragment()
            val bundle = Bundle()
            ed?.let {
                bundle.putSerializable("ed", it)
            }
            bundle.putBoolean("isOnline", isOnline)

            issue?.let {
                // idPublish is asserted non-null here; getCd falls back to a string resource when
                // no publish row matches.
                bundle.putString("cd", getCd(it.idPublish!!))
            }

            fragment.arguments = bundle
            activity.setContainer(fragment)
        }

        imgMoon?.setOnClickListener {
            viewPager?.let {
                isDarkMode = !isDarkMode
                // showEdition sets a new adapter, which resets the pager position, so the current
                // item is saved and put back.
                val currentPage = it.currentItem
                showEdition()
                it.currentItem = currentPage
                issue?.let { issue ->
                    val activity = requireActivity() as NeoFlipNDEditionActivity
                    activity.setToolbarStyle(isDarkMode, DateUtil.formatFullDate(Date(issue.data)))
                }
                // Lets the activity rebuild its menu icons for the new mode; showMenu rebuilds the
                // index adapter, which takes the dark flag too.
                requireActivity().invalidateOptionsMenu()
                setBarColor()
                showMenu()
            }
        }
        imgVol?.setOnClickListener {
            startRead()
        }
        imgSearch?.setOnClickListener {
            // Search is only allowed when isOnline is false, which means the edition was
            // downloaded or is downloading; otherwise a long toast is shown and nothing opens.
            if (isOnline) {
                Toast.makeText(
                    requireContext(),
                    "Pesquisa disponível somente após feito o download da edição",
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }

            val activity = requireActivity() as NeoFlipNDEditionActivity
            val fragment = NeoFlipNDEditionSearchFragment()
            val bundle = Bundle()

            ed?.let {
                bundle.putString("ed", it)
            }
            arguments?.getString("keyword")?.let {
                bundle.putString("keyword", it)
            }
            // getInt returns 0 when the key is missing, so indexSearch is always forwarded, as 0
            // by default, whenever arguments exist.
            arguments?.getInt("indexSearch")?.let {
                bundle.putInt("indexSearch", it)
            }

            fragment.arguments = bundle

            activity.setContainer(fragment)
        }
        // "Read this page" starts selected; each of the two read buttons sets readUntilEnd and
        // restyles itself selected and the other one unselected.
        btnReadThisPage?.let { readThisPage ->
            setButtonSelected(readThisPage)
            readThisPage.setOnClickListener {
                readUntilEnd = false
                setButtonSelected(readThisPage)
                btnReadEnd?.let { button ->
                    setButton(button)
                }
            }
        }
        btnReadEnd?.let { readEnd ->
            setButton(readEnd)
            readEnd.setOnClickListener {
                readUntilEnd = true
                setButtonSelected(readEnd)
                btnReadThisPage?.let { button ->
                    setButton(button)
                }
            }
        }

        btnStopRead?.setOnClickListener {
            Log.d("maven", "stop no audio ")
            // speechUtil is asserted here, so this button assumes a reading was started first.
            speechUtil!!.stopService()
            stoppedRead()
        }
    }

    private fun setBarColor() {
        // The volume icon is tinted along with the others; icons turn white in dark mode and black
        // in light mode, while the bar background takes the opposite colour.
        val imgs = listOf(imgPages, imgTextMode, imgVol, imgMoon, imgSearch)
        val resColor = if (isDarkMode) android.R.color.white else android.R.color.black
        for (img in imgs) {
            img?.setColorFilter(
                PorterDuffColorFilter(
                    ContextCompat.getColor(requireContext(), resColor),
                    PorterDuff.Mode.SRC_IN
                )
            )
        }

        barEditionReaderExpansible?.background = ContextCompat.getDrawable(
            requireContext(), if (isDarkMode) android.R.color.black else android.R.color.white
        )

        txtStatusBar?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (isDarkMode) android.R.color.white else android.R.color.black
            )
        )
    }

    /**
     * Returns early when indexes is still null, so maxHeight stays 0 until the index list has
     * loaded.
     */
    private fun showMenu() {
        indexes ?: return

        if (indexes!!.isNotEmpty()) {
            // The height allows between 3 and 6 rows of base bar height. With a base of 56 px, 10
            // entries give 336 px and 2 entries give 168 px.
            maxHeight =
                requireActivity().resources.getDimension(R.dimen.neoflip_nd_edition_bottom_bar_height)
                    .toInt() * indexes!!.size.coerceAtMost(6).coerceAtLeast(3)

            val adapter = NeoFlipNDEditionMenuBarAdapter(indexes!!, isDarkMode) { index ->
                viewPager?.let {
                    // numberPage is 1-based, so entry page 5 opens pager item 4; the bar then
                    // collapses back to base height and the status text is refreshed.
                    it.currentItem = index.numberPage - 1
                    slideSize(
                        barEditionReaderExpansible!!.layoutParams.height,
                        requireActivity().resources.getDimension(R.dimen.neoflip_nd_edition_bottom_bar_height)
                            .toInt()
                    )
                    setDescriptionReader(it.currentItem)
                }
            }

            recyclerIndex?.let {
                it.adapter = adapter
                it.layoutManager = LinearLayoutManager(requireContext())
            }
        } else {
            // With no entries, the bar can still open to three base heights so that the no-results
            // text has room.
            maxHeight =
                requireActivity().resources.getDimension(R.dimen.neoflip_nd_edition_bottom_bar_height)
                    .toInt() * 3

            txtNoResults?.visibility = View.VISIBLE
        }
    }

    /**
     * Used when no local copy of the edition exists. It first fetches the issue over the network,
     * then its pages for the issue's cd, and only then saves both through the write datasource.
     */
    private fun downloadFromScratch(ed: String) {
        val viewModel: IssueViewModel =
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                .create(IssueViewModel::class.java)
        val liveData = viewModel.getIssue(ed)
        liveData.observe(viewLifecycleOwner) {
            if (it == null) {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.neoflip_error_edition_load), Toast.LENGTH_LONG
                )
                    .show()
                return@observe
            }
            // so baixa ISSUE da Internet, depois vai montar no fragment os pages

            viewModel.getPages(it.cd, ed).observe(viewLifecycleOwner) { value ->
                if (value == null) {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.neoflip_error_edition_load), Toast.LENGTH_LONG
                    )
                        .show()
                    return@observe
                }
                val common = requireActivity().application as MavenFlipApp
                val datasourceWrite = common.getDatasourceWrite()

                pages = value.pages
                indexes = value.indexes

                setNumberPage(pages!!, indexes!!)

                // The publish id comes from the local publish row matching cd; issue is then
                // replaced by whatever createIssuePage returns, so later code works with the saved
                // record.
                it.idPublish = datasourceWrite.getPublishByCd(it.cd).dbId
                issue = datasourceWrite.createIssuePage(it, value.pages, value.indexes)

                completeLoad()
            }
        }
    }

    /**
     * Gives each index the 1-based position of its pageId in the page list. With pages [p10, p20,
     * p30], an index on p20 gets 2; an index whose pageId is missing gets 0, because indexOfFirst
     * returns -1.
     */
    private fun setNumberPage(
        page: List<Page>,
        index: List<Index>
    ) {
        for (i in index.indices) {
            index[i].numberPage = page.indexOfFirst {
                it.pageId == index[i].pageId
            } + 1
        }
    }

    private fun loadEdition() {
        val common = requireActivity().application as MavenFlipApp
        val downloaderController = common.getDownloaderController() as PdfController
        val datasourceReadonly = common.getDatasourceReadonly()
        // This local shadows the field for the rest of the method; a null field ends loading with
        // nothing shown.
        val ed = ed ?: return
        val issue = datasourceReadonly.getIssueByEd(ed)
            ?: run {
                // caso edição será baixada direto da Internet
                Log.d("NeoFlipEditionFragment", "Edição downloadFromScratch")
                // The return type is Unit, so this ends loadEdition with the result of
                // downloadFromScratch.
                return downloadFromScratch(ed)
            }

        // The edition counts as online unless it is fully downloaded (status 100) or a download
        // for it is running right now.
        this@NeoFlipNDEditionFragment.isOnline =
            issue.downloadStatus < 100 && !downloaderController.isDownloading(issue.ed)

        val activity = requireActivity() as NeoFlipNDEditionActivity
        activity.setImageDownload(issue)

        if (this@NeoFlipNDEditionFragment.isOnline) { // online
            val viewModel: IssueViewModel =
                ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                    .create(IssueViewModel::class.java)
            // Online editions take pages and indexes from the view model, not from local storage;
            // the issue is stored only when that data arrives, just before completeLoad.
            viewModel.getPages(getCd(issue.idPublish!!), issue.ed).observe(viewLifecycleOwner) {
                if (it == null) {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.neoflip_error_edition_load), Toast.LENGTH_LONG
                    ).show()
                    return@observe
                }

                pages = it.pages
                indexes = it.indexes

                pages?.let { pages -> indexes?.let { index -> setNumberPage(pages, index) } }
                this@NeoFlipNDEditionFragment.issue = issue
                completeLoad()
            }

            return
        }

        // already downloaded edition
        Log.d("NeoFlipEditionFragment", "Edição existe já baixada")
        // Offline path: pages (with false as the flag) and indexes come from the local datasource
        // by the issue's dbId, so the screen loads at once.
        pages = datasourceReadonly.getAllPage(issue.dbId, false)
        this@NeoFlipNDEditionFragment.indexes = datasourceReadonly.getAllIndex(issue.dbId)
        this@NeoFlipNDEditionFragment.issue = issue

        completeLoad()
        if (downloaderController.isDownloading(issue.ed)) {
            activity.setImageDownload(issue)
        }
    }

    /**
     * Runs on the main thread and, being sticky, also receives the last event posted before
     * registration; events for other editions are ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventDownloadUpdated?) {
        val ed = arguments?.getString("ed") ?: return
        if (event == null || event.ed != ed) {
            return
        }
        val activity = requireActivity() as NeoFlipNDEditionActivity
        // At 100 the stored issue is marked complete and the activity redraws its download icon;
        // other values only update the progress display.
        if (event.percent == 100) {
            issue?.let {
                it.downloadStatus = 100
                activity.setImageDownload(it)
            }
            return
        }
        activity.setDownloadProgress(event.percent)
    }

    /**
     * Cancels the queued download by dbId, then rebuilds the adapter in online mode while keeping
     * the current pager item.
     */
    fun cancelDownloadEdition(model: Issue) {
        val common = requireActivity().application as MavenFlipApp
        (common.getDownloaderController() as PdfController).cancelDownloadIssue(model.dbId)
        isOnline = true

        pages?.let { pages ->
            viewPager?.let {
                val currentItem = it.currentItem
                setAdapter(pages)
                it.currentItem = currentItem
            }
        }
    }

    /**
     * Reads the status fresh from the datasource rather than from the issue field, so it reflects
     * downloads finished after loading.
     */
    fun hasDownload(): Boolean {
        val ed = ed ?: return false

        return (requireActivity().application as MavenFlipApp).getDatasourceReadonly()
            .getIssueByEd(ed).downloadStatus == 100
    }

    fun deleteDownload() {
        val ed = ed ?: return

        // Nothing changes unless the user confirms; the dialog cannot be dismissed without
        // choosing a button.
        AlertDialog.Builder(requireContext())
            .setTitle("Edição")
            .setMessage("Deseja remover a edição?")
            .setPositiveButton("Sim") { _, _ ->
                val common = requireActivity().application as MavenFlipApp
                val issue = common.getDatasourceReadonly().getIssueByEd(ed)
                // After the stored edition is deleted, the in-memory copy is marked 0 and the
                // pager switches to online mode, so pages are no longer read from local storage.
                common.deleteIssue(issue.dbId)
                issue.downloadStatus = 0
                isOnline = true
                pages?.let { pages ->
                    viewPager?.let {
                        val currentItem = it.currentItem
                        setAdapter(pages)
                        it.currentItem = currentItem
                    }
                }

                val activity = requireActivity() as NeoFlipNDEditionActivity
                activity.setImageDownload(issue)
            }
            .setNegativeButton("Não, vou manter") { _, _ -> }
            .setCancelable(false)
            .show()
    }

    fun downloadEdition(): Issue? {
        val ed = ed ?: return null
        val common = requireActivity().application as MavenFlipApp
        val issue = common.getDatasourceReadonly().getIssueByEd(ed)

        // When the config allows Wi-Fi only and the current connection is not Wi-Fi, a dialog is
        // shown whose button leaves the screen, and null tells the caller no download began.
        if (common.isOnline()
            && common.getConfig().isOnlyWifi
            && NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_WIFI
        ) {
            val builder = AlertDialog.Builder(requireContext())

            builder.setMessage(getString(R.string.neoflip_only_wifi_message))
                .setPositiveButton("Ok") { _, _ ->
                    requireActivity().onBackPressed()
                }

            builder.create()
            builder.show()
            return null
        }

        // Before the pages and pager are ready, the issue is returned but no download is queued.
        pages ?: return issue
        viewPager ?: return issue

        common.getDownloaderController().addIssueForDownload(issue.dbId)
        // Once queued, the edition counts as offline, and the adapter is rebuilt with that flag
        // while the current item is kept.
        isOnline = false

        issue.let {
            val currentItem = viewPager!!.currentItem
            setAdapter(pages!!)
            viewPager!!.currentItem = currentItem
        }

        return issue
    }

    /**
     * Looks up the publish row by id and returns its cd, or the R.string.cd resource when no row
     * is found.
     */
    private fun getCd(idPublish: Int): String {
        val common = requireActivity().application as MavenFlipApp
        val publish = common.getDatasourceReadonly()
            .getPublish(idPublish) ?: return getString(R.string.cd)

        return publish.cd
    }

    private fun isDoublePage(forceOrientation: Int? = null): Boolean {
        val common = requireActivity().application as MavenFlipApp
        val orientation = forceOrientation ?: resources.configuration.orientation
        // Two pages share one item only in landscape when the config does not ask for single pages
        // in landscape.
        return orientation == Configuration.ORIENTATION_LANDSCAPE && !common.config
            .isSinglePageLandscape
    }

    /**
     * Items 0 and 1 map to the same index; after that each item covers two pages. Item 2 gives
     * page 3, item 3 gives page 5.
     */
    private fun pageIndexOf(item: Int): Int =
        if (isDoublePage() && item > 1) (item * 2) - 1 else item

    /**
     * Reverse of pageIndexOf, rounding odd pages up to their spread. Page 4 gives item 2, page 5
     * gives item 3, and pages 0 and 1 stay as they are.
     */
    private fun itemIndexOf(pageIndex: Int): Int =
        if (isDoublePage() && pageIndex > 1) (pageIndex / 2) + (pageIndex % 2) else pageIndex

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        viewPager ?: return

        val common = requireActivity().application as MavenFlipApp
        // A rotation before loading finishes (adapter still null) leaves the pager as it is.
        val adapter = viewPager!!.adapter as? NeoFlipNDEditionAdapter ?: return
        // The adapter's mode is changed in place from the new configuration, instead of through
        // isDoublePage, which reads the current resources.
        adapter.isDoublePage =
            newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                    && !common.config.isSinglePageLandscape

        var currentItem = viewPager!!.currentItem
        // Entering landscape, the index steps back past pages whose image ends in ".zip", so the
        // spread maths below starts from a page with a plain image. It stops at index 0.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pages?.let {
                var page = it[currentItem]
                while (currentItem > 0 && page.image.endsWith(".zip")) {
                    currentItem -= 1
                    page = it[currentItem]
                }
            }
        }

        // The item is converted between layouts by the same rules as itemIndexOf and pageIndexOf.
        // Going to two-page mode, item 5 becomes 3; going back, item 3 becomes 5. Items 0 and 1
        // are left unchanged.
        if (currentItem > 1) {
            currentItem = if (adapter.isDoublePage) {
                (currentItem / 2) + (currentItem % 2)
            } else {
                (currentItem * 2) - 1
            }
        }

        // The same adapter is set again so the pager redraws its items for the new mode before the
        // converted item is selected.
        viewPager!!.adapter = adapter
        viewPager!!.currentItem = currentItem
    }

    /**
     * Switches the bar between fully hidden (height 0, action bar hidden) and base height (action
     * bar shown). Content is laid out under the system bars only while the bar is hidden.
     */
    private fun toggleBars() {

        barEditionReaderExpansible?.also {
            val activity = requireActivity() as NeoFlipNDEditionActivity
            if (it.layoutParams.height > 0) {
                it.layoutParams.height = 0
                it.requestLayout()
                activity.setActionBarVisible(false)
            } else {
                it.layoutParams.height =
                    requireActivity().resources.getDimension(R.dimen.neoflip_nd_edition_bottom_bar_height)
                        .toInt()
                it.requestLayout()
                activity.setActionBarVisible(true)
            }
            WindowCompat.setDecorFitsSystemWindows(
                requireActivity().window,
                it.layoutParams.height > 0
            )
        }
    }

    private fun setAdapter(pages: List<Page>) {
        NeoFlipNDEditionAdapter(
            childFragmentManager, pages, isDoublePage(), isDarkMode, isOnline
        ) {
            val height =
                requireActivity().resources.getDimension(R.dimen.neoflip_nd_edition_bottom_bar_height)
                    .toInt()
            barEditionReaderExpansible?.let {
                if (it.layoutParams.height > height) {
                    slideSize(it.layoutParams.height, height)
                } else {
                    toggleBars()
                }
            }
        }.also {
            viewPager?.adapter = it
        }
    }

    private fun showEdition() {
        // Local copies of the fields keep the page-change listener below bound to these objects,
        // not to later field values.
        val viewPager = viewPager ?: return
        val pages = pages ?: return
        setAdapter(pages)

        arguments?.let {
            // A positive "pageId" argument wins over "index". The pageId is matched against the
            // page list and its list position is used as the pager item, giving -1 when no page
            // matches.
            val pageSearchId = it.getInt("pageId", 0)
            if (pageSearchId > 0) {
                viewPager.currentItem =
                    pages.indexOfFirst { page -> page.pageId == pageSearchId }
            } else {
                val pageIndex = it.getInt("index", -1)
                if (pageIndex > -1) {
                    viewPager.currentItem = pageIndex
                }
            }
        }

        setDescriptionReader(viewPager.currentItem)
        // The favourite icon follows the page shown; in two-page mode that is the first page of
        // the spread.
        setFavoriteDefault(pages[pageIndexOf(viewPager.currentItem)])

        viewPager.setPageTransformer(true, DepthPageTransformer())
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                setDescriptionReader(position)
                setFavoriteDefault(pages[pageIndexOf(viewPager.currentItem)])
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    /**
     * Each call reads the issue, publish and favourite row from the datasource for the page's ed
     * and pageId, then pushes the result to the activity's favourite icon.
     */
    private fun setFavoriteDefault(page: Page) {
        val common = requireActivity().application as MavenFlipApp
        val datasourceReadonly = common.getDatasourceReadonly()
        val issue = datasourceReadonly.getIssueByEd(page.ed)
        val cd = datasourceReadonly.getPublish(issue.idPublish!!).cd
        val isFavorite = datasourceReadonly.isFavorite(cd, issue.ed, page.pageId)
        val activity = requireActivity() as NeoFlipNDEditionActivity
        activity.setFavorite(isFavorite)
    }

    /**
     * Lets the user drag the bottom bar between base height and maxHeight. The listener returns
     * true, so the bar consumes every touch event it receives.
     */
    private fun setTouch() {
        barEditionReaderExpansible?.let { bar ->
            bar.setOnTouchListener { _, event ->

                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        yTouch = event.y
                        Log.d("Debug", "ACTION_DOWN X=${event.x}  Y=${event.y}")
                    }
                    MotionEvent.ACTION_MOVE -> {
                        yTouch?.let {
                            // yTouch is not updated during moves, so each move measures the
                            // distance from the ACTION_DOWN point rather than from the last move
                            // event.
                            if (it < event.y) { // descendo
                                val value = event.y - it
                                // Dragging down shrinks the bar, never below base height; both SDK
                                // branches clamp the same way.
                                bar.layoutParams.height =
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        Math.max(
                                            (bar.layoutParams.height - value).toInt(),
                                            requireActivity().resources.getDimension(R.dimen.neoflip_nd_edition_bottom_bar_height)
                                                .toInt()
                                        )
                                    } else {
                                        (bar.layoutParams.height - value).toInt().coerceAtLeast(
                                            requireActivity().resources.getDimension(R.dimen.neoflip_nd_edition_bottom_bar_height)
                                                .toInt()
                                        )
                                    }
                                // Setting the same params again is what makes the new height take
                                // effect.
                                bar.layoutParams = bar.layoutParams
                                topFlow = false
                                Log.d("Debug", "ACTION_MOVE DESCENDO X=${event.x}  Y=${event.y}")
                            } else if (it > event.y) { // subindo
                                val value = it - event.y
                                // Dragging up grows the bar up to maxHeight. With base 56 and
                                // maxHeight 168, a 40 px upward drag from 56 gives 96.
                                bar.layoutParams.height =
                                    Math.min((bar.layoutParams.height + value).toInt(), maxHeight)
                                bar.layoutParams = bar.layoutParams
                                Log.d(
                                    "Debug",
                                    "ACTION_MOVE HEIGHT1=${bar.layoutParams.height}  $it $value $maxHeight"
                                )
                                topFlow = true
                                Log.d("Debug", "ACTION_MOVE SUBINDO X=${event.x}  Y=${event.y}")
                            }
                            if (barEditionReaderFooterInner!!.visibility == View.GONE) {
                                barEditionReaderFooterInner!!.visibility = View.VISIBLE
                            }
                            // The inner footer fills whatever is above the base bar: 96 - 56 = 40
                            // in the example above.
                            barEditionReaderFooterInner!!.layoutParams =
                                barEditionReaderFooterInner!!.layoutParams.also { params ->
                                    params.height =
                                        (bar.layoutParams.height - requireActivity().resources.getDimension(
                                            R.dimen.neoflip_nd_edition_bottom_bar_height
                                        )).toInt()
                                }
                            Log.d(
                                "Debug",
                                "ACTION_MOVE HEIGHT2=${bar.layoutParams.height}  ${
                                    requireActivity().resources.getDimension(R.dimen.neoflip_nd_edition_bottom_bar_height)
                                }"
                            )
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        // A release at the same y as the press counts as no drag, so the bar does
                        // not snap.
                        if (yTouch != event.y) {
                            // The bar snaps fully open after an upward drag and back to base
                            // height after a downward one.
                            if (topFlow) {
                                slideSize(bar.layoutParams.height, maxHeight)
                            } else {
                                slideSize(
                                    bar.layoutParams.height,
                                    requireActivity().resources.getDimension(R.dimen.neoflip_nd_edition_bottom_bar_height)
                                        .toInt()
                                )
                            }
                        }
                        yTouch = null
                        Log.d("Debug", "ACTION_UP X=${event.x}  Y=${event.y}")
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        yTouch = null
                        Log.d("Debug", "ACTION_CANCEL")
                    }
                }


                true
            }
        }
    }

    /**
     * Animates the bar height over 300 ms and keeps the inner footer at bar height minus the base
     * bar height on every frame. Frames that arrive after the views are released or the fragment
     * is detached are skipped.
     */
    private fun slideSize(currentHeight: Int, newHeight: Int) {
        // Animates from currentHeight to newHeight using each frame's value.
        val valueAnimator = ValueAnimator.ofInt(currentHeight, newHeight).setDuration(300)

        valueAnimator.addUpdateListener {
            // activity is checked because requireActivity below would throw after detach.
            if (barEditionReaderExpansible == null || barEditionReaderFooterInner == null || activity == null) {
                return@addUpdateListener
            }
            val animatedValue = it.animatedValue as Int
            barEditionReaderExpansible!!.layoutParams.height = animatedValue
            barEditionReaderExpansible?.requestLayout()

            barEditionReaderFooterInner!!.layoutParams.height =
                barEditionReaderExpansible!!.layoutParams.height - requireActivity().resources.getDimension(
                    R.dimen.neoflip_nd_edition_bottom_bar_height
                ).toInt()
            barEditionReaderFooterInner?.requestLayout()
        }

        val set = AnimatorSet()
        set.play(valueAnimator)

        set.interpolator = AccelerateDecelerateInterpolator()
        set.start()
    }

    /**
     * Writes the section title, when there is one, and the page label for a pager item into the
     * status text; in two-page landscape the label covers both pages of the spread.
     */
    fun setDescriptionReader(position: Int) {
        // Returns early while detached or finishing, since the status text reads activity
        // resources.
        if (activity == null || requireActivity().isFinishing) {
            return
        }

        val book = getBook(position)
        val pagina = if (pages != null) {
            val common = requireActivity().application as MavenFlipApp
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                !common.config.isSinglePageLandscape
            ) {
                // In two-page mode item 0 shows page 1 only, while item 3 shows pages 6 and 7.
                if (position != 0) {
                    val tempPosition = position * 2
                    // The second number is left off near the end. With 10 pages, item 5 gives 10,
                    // which is not below 10, so only "10" is shown; when the second-to-last image
                    // ends in ".zip", the limit drops to 8.
                    val result = if (tempPosition < pages!!.size - if (pages!![pages!!.size - 2].image.endsWith(
                            ".zip"
                        )
                    ) 2 else 0
                    ) {
                        " e ${tempPosition + 1}"
                    } else {
                        ""
                    }
                    "$tempPosition$result"
                } else {
                    "1"
                }
            } else {
                "${position + 1}"
            }
        } else {
            ""
        }
        if (!book.isNullOrBlank()) {
            txtStatusBar?.text =
                "$book - Pág. $pagina"
        } else {
            txtStatusBar?.text = "Pág. $pagina"
        }
    }

    /**
     * Searches the indexes from last to first and returns the title of the first one starting at
     * or before the position. With numberPages 1, 5 and 9, position 6 gives the second title; if
     * none match, it returns null.
     */
    private fun getBook(position: Int): String? {
        indexes?.let {
            for (i in it.size - 1 downTo 0) {
                if (position >= it[i].numberPage - 1) {
                    return it[i].title
                }
            }
        }
        return null
    }

    /**
     * The volume button works as a toggle: while speech is playing it stops it; otherwise it
     * starts reading from the page shown in the current item.
     */
    private fun startRead() {
        if (speechUtil?.playing == true) {
            speechUtil?.stopService()
            stoppedRead()
            return
        }

        pages?.let {
            viewPager?.let {
                readPageIndex = pageIndexOf(viewPager!!.currentItem)
                // Every value the LiveData emits starts a new speech session for that text.
                val liveData = getPageText(pages!![readPageIndex].pageId)
                liveData.observe(viewLifecycleOwner) { text ->
                    Log.d("SPEECH", "TEXTCONTENT => $text")
                    startSpeech(text)
                }
            }
        }
    }

    /**
     * Runs on the UI thread because SpeechDelegate callbacks may arrive on other threads.
     */
    private fun stoppedRead() {
        val activity = requireActivity()
        activity.runOnUiThread {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            this.playBar?.visibility = View.GONE
            this.viewPager?.setPagingEnabled(true)
            startedReadBottomEnabled(true)
        }
    }

    private fun startedRead() {
        val activity = requireActivity()
        activity.runOnUiThread {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            this.playBar?.visibility = View.VISIBLE
            // While reading, swiping is disabled and the screen is kept on, so the pager only
            // moves through done().
            this.viewPager?.setPagingEnabled(false)
            startedReadBottomEnabled(false)
        }
    }

    private fun startedReadBottomEnabled(value: Boolean) {
        // The volume icon is left out, so it stays enabled and can stop reading.
        val imgs = listOf(imgPages, imgTextMode, imgMoon, imgSearch)
        for (img in imgs) {
            img?.isEnabled = value
        }
    }

    /**
     * Starts a new SpeechUtil for one block of text. Speaking begins only in started(), after the
     * service is up, and the UI switches to reading mode at that point.
     */
    private fun startSpeech(message: String) {
        speechUtil = SpeechUtil(object : SpeechDelegate {
            override fun error() {
                requireActivity().runOnUiThread {
                    Toast.makeText(
                        requireActivity(),
                        "Houve um erro ao carregar o áudio.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                stoppedRead()
            }

            // In read-to-end mode, the next page in pages is read and the pager moves to the item
            // that shows it, stopping after the last page.
            override fun done() {
                requireActivity().runOnUiThread {
                    viewPager?.let {
                        if (readUntilEnd) {
                            val max = pages?.size ?: 0
                            val current = readPageIndex + 1
                            if (current >= max) {
                                stoppedRead()
                                return@runOnUiThread
                            }

                            readPageIndex = current
                            // readPageIndex counts pages, so with two pages per item, page 5 moves
                            // the pager to item 3.
                            it.currentItem = itemIndexOf(readPageIndex)
                            pages?.let { list ->
                                getPageText(list[readPageIndex].pageId).observe(viewLifecycleOwner) { text ->
                                    startSpeech(text)
                                }
                            }
                        } else {
                            stoppedRead()
                        }
                    }
                }
            }

            override fun started() {
                startedRead()
                speechUtil?.speech(message)
            }

            override fun finalized() {
                stoppedRead()
            }
        }).also {
            speechUtil = it
            try {
                // If starting the service throws, the exception message is shown as a toast and
                // the UI stays in non-reading mode, because started() never runs.
                speechUtil!!.startService(requireContext())
            } catch (e: Exception) {
                Toast.makeText(requireContext(), e.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Unselected style for a read-mode button.
     */
    private fun setButton(button: Button) {
        button.setBackgroundResource(R.drawable.bg_play_read)
        button.setTextColor(resources.getColor(R.color.dynamic_read_light))
        button.setCompoundDrawablesWithIntrinsicBounds(
            resources.getDrawable(R.drawable.ic_book_play3_light),
            null,
            null,
            null
        )
    }

    /**
     * Selected style for a read-mode button.
     */
    private fun setButtonSelected(button: Button) {
        button.setBackgroundResource(R.drawable.bg_play_read_selected)
        button.setTextColor(resources.getColor(R.color.dynamic_read_dark))
        button.setCompoundDrawablesWithIntrinsicBounds(
            resources.getDrawable(R.drawable.ic_book_play3_dark),
            null,
            null,
            null
        )
    }

    /**
     * Returns the LiveData right away. In online mode it is filled later from the page's textURL,
     * with an empty string when the fetch returns null; in offline mode it is filled at once from
     * the local page text.
     */
    private fun getPageText(pageId: Int): LiveData<String> {
        val value = MutableLiveData<String>()

        isOnline.let {
            if (it) {
                // first throws if no page has this pageId; callers pass ids taken from pages.
                val page = pages!!.first { item -> item.pageId == pageId }

                val viewModel: IssueViewModel =
                    ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                        .create(IssueViewModel::class.java)
                viewModel.getPageText(page.textURL).observe(viewLifecycleOwner) {
                    if (it != null) {
                        // postValue hands the value to the main thread, so observers may receive
                        // it a little later than this call.
                        value.postValue(it)
                    } else {
                        value.postValue("")
                    }
                }
            } else {
                val common = requireActivity().application as MavenFlipApp
                value.value = common.getDatasourceReadonly().getPageText(pageId).textContent
            }
        }

        return value
    }
}
