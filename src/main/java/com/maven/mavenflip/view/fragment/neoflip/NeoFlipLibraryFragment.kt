/*
 * Drives a library screen that switches, inside one fragment, between a dashboard, one
 * special-edition event, a free-text search and an advanced search. Each switch changes typeView
 * and calls loadManager, which toggles the sections and then fills either the dashboard or the
 * results grid. Data comes as LiveData from LibraryViewModel and IssueViewModel and from the app's
 * local datasources, and every result list ends in finishResults, which builds a new grid adapter
 * on page 1 or appends on later pages. Adapters report favourite and download actions back through
 * lambdas that write through MavenFlipApp, queue work on the downloader controller and remember a
 * single progress row, which sticky EventBus download events then update. The EventBus
 * subscription and the back-press callback are removed in onStop and added again in onResume.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflipND.IssueInterface
import com.maven.mavenflip.model.neoflipND.LibraryAdvancedBag
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflipND.LibraryEventItem
import com.maven.mavenflip.model.util.NeoFlipLibraryHomeAdapterChildItem
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.util.NeoFlipArrayAdapter
import com.maven.mavenflip.util.NeoFlipLibraryProgressTime
import com.maven.mavenflip.util.extension.onSubmit
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipLibraryHomeAdapter
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersHorizontalAdapter
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListEditionAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel
import com.maven.mavenflip.viewmodel.LibraryViewModel

import java.util.ArrayList
import java.util.Date

import kotlin.math.abs

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * All view fields are nullable and are filled by findViewById in onCreateView. Code reaches them
 * with ?., so a view missing from the layout is skipped rather than touched.
 */
class NeoFlipLibraryFragment : Fragment() {
    /**
     * Publication code read from R.string.cd in onViewCreated. It is passed to every library
     * query, local lookup, favourite write and launched activity, so it must be set before
     * loadManager first runs.
     */
    var cd = ""

    /**
     * Which content is shown. loadManager maps DashBoard to the dashboard section; every other
     * value goes to the results grid through loadResults.
     */
    enum class NeoFlipLibraryTypeView {
        DashBoard,
        Events,
        Search,
        SearchAdvanced
    }

    /**
     * Section to scroll to once both dashboard loads finish. scrollToPosition reads it and then
     * resets it to None.
     */
    enum class NeoFlipLibraryTypePointStart {
        None,
        Editions,
        SpecialEditions
    }

    /**
     * Current mode. Changing it shows nothing new until loadManager is called.
     */
    private var typeView: NeoFlipLibraryTypeView = NeoFlipLibraryTypeView.DashBoard
    /**
     * Page number of the results grid, starting at 1. finishResults treats page 1 as a new list
     * and any higher page as an append, so every new query must reset it to 1 first.
     */
    private var page: Int = 1
    /**
     * Page total for the current list; the scroll listener stops asking for more once page passes
     * it. The dashboard computes it from local issues in blocks of 8, and searches take it from
     * the server's totalPages.
     */
    private var pageCount: Int = 0

    /**
     * Public, so the host can choose a scroll target before the dashboard finishes loading.
     */
    var typePosition: NeoFlipLibraryTypePointStart = NeoFlipLibraryTypePointStart.None

    /**
     * Number of finished dashboard loads, counted by checkFinish. loadDataDashboard resets it to
     * 0, but only when the progress view exists.
     */
    private var loadServiceCount: Int = 0

    private var layoutDashboard: ViewGroup? = null
    private var layoutOptions1: ViewGroup? = null
    private var layoutOptions2: ViewGroup? = null
    private var layoutOptions3: ViewGroup? = null
    private var imgOptions1: ImageView? = null
    private var imgOptions2: ImageView? = null
    private var imgOptions3: ImageView? = null
    private var imgCover1: ImageView? = null
    private var imgCover2: ImageView? = null
    private var imgCover3: ImageView? = null
    private var txtTitle1: TextView? = null
    private var txtTitle2: TextView? = null
    private var txtTitle3: TextView? = null
    /**
     * The one download row being tracked. progressTemp, imgTemp and layoutTemp are set together by
     * setDownloadStatus, read by onEvent and cleared together by the home adapter's release
     * lambda. A new download replaces the previous row, so only one row gets updates at a time.
     */
    private var progressTemp: CircularProgressIndicator? = null
    private var imgTemp: ImageView? = null
    private var layoutTemp: ViewGroup? = null
    private var layoutSearchGroup: ViewGroup? = null
    private var layoutSearchInnerGroup: ViewGroup? = null
    private var imgSearch: ImageView? = null
    private var txtSearch: EditText? = null
    private var nestedScroll: NestedScrollView? = null
    private var layoutProgress: NeoFlipLibraryProgressTime? = null
    private var layoutFilterOrder: ViewGroup? = null
    private var progress: ViewGroup? = null
    private var layoutResults: ViewGroup? = null
    private var spinnerOrder: Spinner? = null

    private var recyclerMain: RecyclerView? = null
    private var recyclerResults: RecyclerView? = null
    private var viewLine1: View? = null
    private var viewLine2: View? = null
    private var layoutOneYearAgo: ViewGroup? = null
    private var layoutMoreAccess: ViewGroup? = null
    private var layoutFirstEdition: ViewGroup? = null
    private var txtProgressTime1: TextView? = null
    private var txtProgressTime2: TextView? = null
    private var txtProgressTime3: TextView? = null
    private var txtTitle: TextView? = null
    private var txtTitleEvent: TextView? = null
    private var txtTitleLibraryYear: TextView? = null
    private var txtResultTitle: TextView? = null
    private var txtAdvancedSearch: TextView? = null

    /**
     * Event chosen on the dashboard. loadResults in Events mode dereferences it with !!, so it
     * must be set before typeView becomes Events, which the event-click lambda does.
     */
    private var libraryEvent: LibraryEventItem? = null
    /**
     * Back handler created in onViewCreated. It is kept here so onStop can remove it and onResume
     * can add it back.
     */
    private var callback: OnBackPressedCallback? = null

    /**
     * Mode that back navigation returns to. Every assignment in this class sets DashBoard, so the
     * back handler always reloads the dashboard.
     */
    private var returnTypeView = NeoFlipLibraryTypeView.DashBoard

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Phones are locked to portrait and tablets may rotate. getSpanCount depends on this,
        // because it only checks orientation on tablets.
        requireActivity().requestedOrientation =
            if (DeviceUtil.isTablet(requireContext())) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT          //proibindo a rotação

        // Only inflates the layout and binds views here. Listeners and data loading wait for
        // onViewCreated, where viewLifecycleOwner exists for the LiveData observers.
        val view = inflater.inflate(R.layout.fragment_neo_flip_library, container, false)
        imgCover1 = view.findViewById(R.id.imgCover1)
        imgCover2 = view.findViewById(R.id.imgCover2)
        imgCover3 = view.findViewById(R.id.imgCover3)
        imgOptions1 = view.findViewById(R.id.imgOptions1)
        imgOptions2 = view.findViewById(R.id.imgOptions2)
        imgOptions3 = view.findViewById(R.id.imgOptions3)
        imgSearch = view.findViewById(R.id.imgSearch)
        layoutOptions1 = view.findViewById(R.id.layoutOptions1)
        layoutOptions2 = view.findViewById(R.id.layoutOptions2)
        layoutOptions3 = view.findViewById(R.id.layoutOptions3)
        layoutFilterOrder = view.findViewById(R.id.layoutFilterOrder)
        layoutProgress = view.findViewById(R.id.layoutProgress)
        layoutSearchGroup = view.findViewById(R.id.layoutSearchGroup)
        layoutSearchInnerGroup = view.findViewById(R.id.layoutSearchInnerGroup)
        txtTitle1 = view.findViewById(R.id.txtTitle1)
        txtTitle2 = view.findViewById(R.id.txtTitle2)
        txtTitle3 = view.findViewById(R.id.txtTitle3)
        layoutDashboard = view.findViewById(R.id.layoutDashboard)
        layoutFirstEdition = view.findViewById(R.id.layoutFirstEdition)
        layoutMoreAccess = view.findViewById(R.id.layoutMoreAccess)
        layoutOneYearAgo = view.findViewById(R.id.layoutOneYearAgo)
        layoutResults = view.findViewById(R.id.layoutResults)
        nestedScroll = view.findViewById(R.id.nestedScroll)
        recyclerMain = view.findViewById(R.id.recyclerMain)
        recyclerResults = view.findViewById(R.id.recyclerResults)
        txtAdvancedSearch = view.findViewById(R.id.txtAdvancedSearch)
        txtProgressTime1 = view.findViewById(R.id.txtProgressTime1)
        txtProgressTime2 = view.findViewById(R.id.txtProgressTime2)
        txtProgressTime3 = view.findViewById(R.id.txtProgressTime3)
        txtResultTitle = view.findViewById(R.id.txtResultTitle)
        txtSearch = view.findViewById(R.id.txtSearch)
        txtTitle = view.findViewById(R.id.txtTitle)
        txtTitleEvent = view.findViewById(R.id.txtTitleEvent)
        txtTitleLibraryYear = view.findViewById(R.id.txtTitleLibraryYear)
        spinnerOrder = view.findViewById(R.id.spinnerOrder)
        viewLine1 = view.findViewById(R.id.viewLine1)
        viewLine2 = view.findViewById(R.id.viewLine2)
        progress = view.findViewById(R.id.progressBar)

        return view
    }

    /**
     * Unregistering in onStop pairs with registration in onResume. The sticky event is redelivered
     * on each new registration.
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        // Removing the callback here, and adding it back in onResume, keeps back presses from
        // reaching this fragment while it is stopped.
        callback?.remove()
    }

    override fun onResume() {
        super.onResume()
        (requireActivity() as NeoFlipMainActivity).hideShowRightButtons(false)
        // Registration happens on resume when not already registered, matching the unregister in onStop.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        // The callback was already added in onViewCreated. Removing it before adding it again
        // keeps it from being registered twice on the first resume, and restores it after each
        // onStop.
        callback?.let {
            it.remove()
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The presence of the advancedBag argument alone selects advanced-search mode. loadResults
        // later reads the same argument to build the query.
        arguments?.getSerializable("advancedBag")?.let {
            typeView = NeoFlipLibraryTypeView.SearchAdvanced
        }

        // Must come before loadManager, because every load below passes cd.
        cd = getString(R.string.cd)
        loadManager()
        // The scroll to the top is posted so it runs after the visibility changes that search and
        // loadManager make.
        txtSearch?.onSubmit {
            search()

            nestedScroll?.run {
                post {
                    scrollTo(0, 0)
                }
            }
        }

        // Hands a new NeoFlipLibraryAdvancedSearchFragment to the host's showFragment and switches
        // the toolbar to back navigation.
        txtAdvancedSearch?.setOnClickListener {
            val activity = requireActivity() as NeoFlipMainActivity
            val advanced = NeoFlipLibraryAdvancedSearchFragment()
            activity.showFragment(advanced)
            activity.setNavigationBack()
        }

        // Created enabled, so while it is registered it takes every back press from the default
        // handling. For both accepted return modes it resets the mode to DashBoard and reloads.
        callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (returnTypeView == NeoFlipLibraryTypeView.DashBoard || returnTypeView == NeoFlipLibraryTypeView.Events) {
                    typeView = NeoFlipLibraryTypeView.DashBoard
                    loadManager()
                }
            }
        }
        // Bound to viewLifecycleOwner, so the dispatcher drops it when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback!!)

        // Spinner positions: 0 is oldest, which loadResults maps to "asc", and 1 is most recent,
        // which it maps to "desc".
        val list = listOf(
            getString(R.string.neoflip_oldest),
            getString(R.string.neoflip_most_recent)
        )

        val adapterSpinner = NeoFlipArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_item,
            list
        )
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerOrder?.adapter = adapterSpinner
        // Starts on most recent, so queries default to "desc". The selection is set before the
        // listener is attached.
        spinnerOrder?.setSelection(1)
        spinnerOrder?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                // Reordering only matters in the result modes. It empties the current adapter's
                // list, resets page to 1 and queries again, and finishResults then builds a new
                // adapter because page is 1. Nothing happens until a results adapter exists.
                if (typeView != NeoFlipLibraryTypeView.DashBoard) {
                    recyclerResults?.apply {
                        adapter?.let { t ->
                            (t as NeoFlipHarpersListEditionAdapter).lstIssue.clear()
                            page = 1
                            loadResults()
                        }
                    }
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        // Does the same as submitting from the keyboard, but scrolls at once instead of posting
        // the scroll.
        imgSearch?.setOnClickListener {
            search()

            nestedScroll?.scrollTo(0, 0)
        }

        (requireActivity() as NeoFlipMainActivity).setDarkMode()
    }

    /**
     * Starts a new free-text search: Search mode, page 1, and back returns to the dashboard.
     * loadManager then hides the dashboard and calls loadResults, which reads the query from
     * txtSearch.
     */
    private fun search() {
        typeView = NeoFlipLibraryTypeView.Search
        returnTypeView = NeoFlipLibraryTypeView.DashBoard
        page = 1

        loadManager()

        // Hides the keyboard and moves focus to the results, so the text field no longer holds
        // focus.
        val imm =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(requireView().windowToken, 0)
        recyclerResults?.requestFocus()
    }

    /**
     * Restyles views for the dark or light mode reported by DarkModeUtil. It only sets colours and
     * drawables, so calling it again just reapplies them for the current mode.
     */
    fun setDarkMode() {
        val isDarkMode = DarkModeUtil.isDarkMode(requireContext())

        val colorBack = ContextCompat.getColor(
            requireContext(),
            if (isDarkMode) R.color.neoFlipBackColorDark else R.color.neoFlipBackColor
        )

        val colorLine = Color.parseColor(if (isDarkMode) "#3d3d3d" else "#eeeeee")

        viewLine1?.background = ColorDrawable(colorLine)
        viewLine2?.background = ColorDrawable(colorLine)

        layoutProgress?.run {
            background = ColorDrawable(colorBack)
            // This progress-time colour is the same in both modes; only the background follows the
            // mode.
            setColorBack(Color.parseColor("#549966CC"))
            invalidate()
        }

        layoutSearchGroup?.run {
            background = ColorDrawable(
                ContextCompat.getColor(
                    requireContext(),
                    if (isDarkMode) R.color.neoFlipBackColorDarkToolbar else R.color.neoFlipBackColorToolbar
                )
            )
        }

        layoutSearchInnerGroup?.run {
            // Rounded search box. In dark mode a zero-width stroke leaves only the fill; in light
            // mode a 1 px border outlines it. GradientDrawable takes the stroke width and
            // cornerRadius in pixels.
            val border = GradientDrawable().apply {
                if (isDarkMode) {
                    setStroke(0, Color.WHITE)
                    setColor(Color.parseColor("#464646"))
                    txtSearch?.setHintTextColor(Color.parseColor("#E7E7E7"))
                    imgSearch?.setColorFilter(Color.parseColor("#E7E7E7"))
                } else {
                    setColor(Color.WHITE)
                    setStroke(1, Color.parseColor("#e0e0e0"))
                    txtSearch?.setHintTextColor(Color.parseColor("#373737"))
                    imgSearch?.setColorFilter(Color.parseColor("#373737"))
                }

                cornerRadius = 12F
            }
            background = border
        }

        // Fill for the spinner's drop-down popup; the closed spinner uses the mode-specific
        // drawable instead.
        val colorSpinner = Color.parseColor(if (isDarkMode) "#3e3e3e" else "#FFFFFF")

        spinnerOrder?.run {
            background = ContextCompat.getDrawable(
                requireContext(),
                if (isDarkMode) R.drawable.bg_neoflip_spinner_dark else R.drawable.bg_neoflip_spinner_normal
            )

            setPopupBackgroundDrawable(ColorDrawable(colorSpinner))

        }
    }

    /**
     * Public way to switch mode from outside: it sets the mode and then reloads.
     */
    fun loadManager(forceTypeView: NeoFlipLibraryTypeView) {
        typeView = forceTypeView
        loadManager()
    }

    /**
     * Visibility follows the mode. The dashboard and the search bar show only in DashBoard, the
     * order filter only in Search and SearchAdvanced, and the results section always. DashBoard
     * fills the dashboard and shows home navigation; every other mode runs loadResults and shows
     * back navigation.
     */
    private fun loadManager() {
        layoutResults?.visibility = View.VISIBLE
        layoutDashboard?.visibility =
            if (typeView == NeoFlipLibraryTypeView.DashBoard) View.VISIBLE else View.GONE
        layoutFilterOrder?.visibility =
            if (typeView == NeoFlipLibraryTypeView.SearchAdvanced || typeView == NeoFlipLibraryTypeView.Search) View.VISIBLE else View.GONE
        layoutSearchGroup?.visibility =
            if (typeView == NeoFlipLibraryTypeView.DashBoard) View.VISIBLE else View.GONE
        (requireActivity() as NeoFlipMainActivity).let { activity ->
            if (typeView == NeoFlipLibraryTypeView.DashBoard) {
                loadDataDashboard()
                activity.setBottomLineToolbar(false)
                activity.setNavigationHome()
            } else {
                loadResults()
                activity.setBottomLineToolbar(true)
                activity.setNavigationBack()
            }
        }
    }

    /**
     * Sticky subscription on the main thread. Each register in onResume redelivers the last posted
     * download event, so a tracked row catches up with progress made while the fragment was
     * stopped. Events for an edition other than the tracked one are only logged.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(eventDownloadUpdated: EventDownloadUpdated?) {
        if (eventDownloadUpdated != null) {    //Conteudo baixado pelo download
            // At 100% the tracked row swaps its progress layout for the remove icon. The results
            // adapter also gets a new download list, so its rows show the edition as downloaded.
            if (eventDownloadUpdated.percent == 100) {
                progressTemp?.let { progress ->
                    val tag = progress.tag as String
                    if (tag == eventDownloadUpdated.ed) {
                        imgTemp?.run {
                            this.visibility = View.VISIBLE
                            this.setImageDrawable(
                                ContextCompat.getDrawable(
                                    requireContext(),
                                    R.drawable.ic_neoflip_harpers_remove_edition
                                )
                            )
                        }
                        layoutTemp?.run {
                            this.visibility = View.GONE
                        }
                        recyclerResults?.apply {
                            (adapter as NeoFlipHarpersListEditionAdapter).run {
                                lstDownload =
                                    (requireActivity().application as MavenFlipApp).datasourceReadonly.allIssueDownloads
                            }
                        }
                    }

                }
            } else {
                // Below 100% only the tracked indicator's value changes. If no row is tracked, the
                // event is logged and dropped.
                progressTemp?.let { t ->
                    t.tag?.let {
                        val tag = it as String
                        if (tag == eventDownloadUpdated.ed) {
                            t.setProgress(eventDownloadUpdated.percent)
                            Log.d(
                                "NeoFlipLibraryFragment",
                                "PROGRESS ${eventDownloadUpdated.percent}"
                            )
                        } else {
                            Log.d(
                                "NeoFlipLibraryFragment",
                                "PROGRESS ED ${eventDownloadUpdated.ed}    $tag"
                            )
                        }
                    }
                } ?: run {
                    Log.d("NeoFlipLibraryFragment", "PROGRESS FORA ${eventDownloadUpdated.percent}")
                }
            }
        }
    }

    /**
     * Fills the dashboard from three sources. The newest covers and the special events arrive as
     * LiveData, and each calls checkFinish, so the spinner hides after both. The all-editions grid
     * is built at once from the first 8 local issues.
     */
    private fun loadDataDashboard() {
        // AndroidViewModelFactory.create builds a new instance on every call instead of fetching
        // one from a ViewModelStore, so each load works on its own view model.
        val model = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
            .create(LibraryViewModel::class.java)

        progress?.let {
            it.visibility = View.VISIBLE
            // Resetting here lets checkFinish count this load's two callbacks from zero.
            loadServiceCount = 0
        }

        txtTitle?.text =
            getString(R.string.neoflip_library_welcome_1) + getString(R.string.filtro_ano_inicial)
        txtTitleEvent?.text = getString(R.string.neoflip_special_editions)

        // Covers fill the slots from right to left: edition[0] goes to slot 3, edition[1] to slot
        // 2 and edition[2] to slot 1. With two editions only slots 3 and 2 are set, and slot 1 is
        // left untouched.
        model.getLibraryCover(cd).observe(viewLifecycleOwner) { edition ->
            if (edition.isNotEmpty()) {
                imgCover3?.run {
                    Glide.with(requireContext())
                        .load(edition[0].thumb)
                        .into(this)
                    (parent as ViewGroup).setOnClickListener {
                        val application = requireActivity().application as MavenFlipApp
                        if (application.isLogin) {
                            openEdition(edition[0].ed)      //abrindo a edição
                        } else {
                            openLogin(edition[0].ed)        //entrar na conta
                        }
                    }
                    this.setBackground(
                        ContextCompat.getDrawable(
                            requireContext(),
                            if (DarkModeUtil.isDarkMode(requireContext())) R.drawable.bg_neoflip_image_border_dark else R.drawable.bg_neoflip_image_border_normal
                        )
                    )
                }
                txtTitle3?.run {
                    this.text = DateUtil.formatDefault(edition[0].date)                         //formatando a data
                }
                // The options icon only shows the panel. Tapping the panel toggles it, so one tap
                // on a visible panel hides it again.
                imgOptions3?.setOnClickListener {
                    layoutOptions3?.let {
                        it.visibility = View.VISIBLE
                    }
                }
                layoutOptions3?.let { layout ->
                    layout.setOnClickListener {
                        layout.visibility = if (layout.visibility == View.GONE) View.VISIBLE else View.GONE
                    }
                }
            }
            if (edition.size > 1) {
                imgCover2?.run {
                    Glide.with(requireContext())
                        .load(edition[1].thumb)
                        .into(this)
                    (parent as ViewGroup).setOnClickListener {
                        val application = requireActivity().application as MavenFlipApp
                        if (application.isLogin) {
                            openEdition(edition[1].ed)      //abrindo a edição
                        } else {
                            openLogin(edition[1].ed)        //entrar na conta
                        }
                    }

                    this.setBackground(
                        ContextCompat.getDrawable(
                            requireContext(),
                            if (DarkModeUtil.isDarkMode(requireContext())) R.drawable.bg_neoflip_image_border_dark else R.drawable.bg_neoflip_image_border_normal
                        )
                    )
                }
                txtTitle2?.run {
                    this.text = DateUtil.formatDefault(edition[1].date)                         //formatando a data
                }
                imgOptions2?.let {
                    it.setOnClickListener {
                        layoutOptions2?.let {
                            it.visibility = View.VISIBLE
                        }
                    }
                }
                layoutOptions2?.let { layout ->
                    layout.setOnClickListener {
                        layout.visibility = if (layout.visibility == View.GONE) View.VISIBLE else View.GONE
                    }
                }
            }
            if (edition.size > 2) {
                imgCover1?.run {
                    Glide.with(requireContext())
                        .load(edition[2].thumb)
                        .into(this)
                    (parent as ViewGroup).setOnClickListener {
                        val application = requireActivity().application as MavenFlipApp
                        if (application.isLogin) {
                            openEdition(edition[2].ed)      //abrindo a edição
                        } else {
                            openLogin(edition[2].ed)        //entrar na conta
                        }
                    }
                    this.setBackground(
                        ContextCompat.getDrawable(
                            requireContext(),
                            if (!DarkModeUtil.isDarkMode(requireContext())) R.drawable.bg_neoflip_image_border_normal else R.drawable.bg_neoflip_image_border_dark
                        )
                    )
                }
                txtTitle1?.run {
                    this.text = DateUtil.formatDefault(edition[2].date)
                }
                imgOptions1?.setOnClickListener {
                    layoutOptions1?.let {
                        it.visibility = View.VISIBLE
                    }
                }
                layoutOptions1?.let { layout ->
                    layout.setOnClickListener {
                        layout.visibility = if (layout.visibility == View.GONE) View.VISIBLE else View.GONE
                    }
                }
            }
            // Counts the cover load as one of the two loads that hide the spinner.
            checkFinish()
        }


        // Builds the special-events list. The adapter receives these lambdas and calls them for
        // favourites, child loading, navigation and downloads, so all database and download work
        // stays in this fragment.
        val libraryEvent = model.getLibraryEvent(cd)
        libraryEvent.observe(viewLifecycleOwner) { lstItem: List<LibraryEventItem> ->
            val application = requireActivity().application as MavenFlipApp
            val lstFavorites = application.datasourceReadonly.getFavorites(true)        //pegando lista de favoritos
            val lstDownload = application.datasourceReadonly.allIssueDownloads          //pegando lista de downloads

            val adapter = NeoFlipLibraryHomeAdapter(
                lstItem,
                viewLifecycleOwner,
                lstFavorites,
                lstDownload,
                { issue: Issue, favorite: Boolean ->
                    val issueDetails =
                        application.datasourceReadonly.getIssueByEd(issue.ed)          //pegando os detalhes da edição
                    val publish = application.datasourceReadonly.getPublish(
                        issueDetails.idPublish
                    )               //pegando dados da publicação
                    // favorite is the row's current state: false adds the edition, true removes
                    // it. The publication code comes from the stored issue's publish record, not
                    // from cd.
                    if (!favorite) {
                        //insere os favoritos
                        application.datasourceWrite.insertFavorite(
                            publish.cd,
                            issue.ed,
                            -1,
                            issue.capaedicao,
                            issue.data,
                            issue.titulo
                        )                                                           //gravando nos favoritos
                    } else {
                        //remove os favoritos
                        application.datasourceReadonly.deleteFavorite(publish.cd, issue.ed)
                    }


                    // The event rows' edition lists share this list, so refreshing it in place
                    // refreshes every row's favourites.
                    lstFavorites.clear()
                    lstFavorites.addAll(application.datasourceReadonly.getFavorites(true))
                },
                { t: Int ->
                    val result = MutableLiveData<NeoFlipLibraryHomeAdapterChildItem>()
                    // For each event, fetches its editions and posts at most 6 of them with a flag
                    // for more. Seven editions give the first 6 and hasAll true; exactly 6 give
                    // all 6 and hasAll false. The returned LiveData is filled later through
                    // postValue.
                    val libraryEventEdition = model.getLibraryEventEdition(cd, t)
                    libraryEventEdition.observe(viewLifecycleOwner) { it: List<LibraryEventEditionItem> ->
                        val hasAll = it.size > 6
                        val items = if (it.size >= 6) {
                            it.subList(0, 6)
                        } else {
                            it
                        }
                        result.postValue(NeoFlipLibraryHomeAdapterChildItem(items, hasAll))
                    }
                    result
                },
                { t: LibraryEventItem ->
                    this@NeoFlipLibraryFragment.libraryEvent = t
                    returnTypeView = NeoFlipLibraryTypeView.DashBoard
                    typeView = NeoFlipLibraryTypeView.Events
                    loadManager()
                },
                { t: LibraryEventEditionItem ->
                    val application = requireActivity().application as MavenFlipApp
                    if (application.isLogin) {
                        openEdition(t.ed)                   //abrindo a edição
                    } else {
                        openLogin(t.ed)                     //abrindo o login
                    }
                },
                { issue: Issue, img: ImageView ->
                    val controller =
                        application.downloaderController as PdfController     //pegando a controladora
                    val issueBag =
                        application.datasourceReadonly.getIssueByEd(issue.ed)         //pegando dados da edição
                    // A missing local record or a status below 100 means the edition is not fully
                    // downloaded. Only one download may run at a time, so a busy controller shows
                    // a toast instead of queueing. A full download leads to the delete
                    // confirmation.
                    if (issueBag == null || issueBag.downloadStatus < 100) {     //deverá ser feito download
                        if (controller.hasDownload()) {
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.neoflip_wait_progress_download),
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            download(
                                issue.ed
                            )                                  //fazendo o donwload
                        }
                    } else {                 //deleta o conteúdo
                        deleteEdition(issue, img)
                    }
                },
                { t: Issue, img: ImageView, layout: ViewGroup, pro: CircularProgressIndicator ->
                    setDownloadStatus(
                        t,
                        img,
                        layout,
                        pro
                    )
                },
                { t: Issue, img: ImageView, layout: ViewGroup ->
                    cancelDownload(
                        t,
                        img,
                        layout
                    )
                },
                { tmp: CircularProgressIndicator ->
                    progressTemp?.let {
                        // Releases tracking only when the adapter hands back the exact indicator
                        // being tracked. Releasing any other row leaves the current tracking in
                        // place.
                        if(it == tmp) {
                            progressTemp = null
                            imgTemp = null
                            layoutTemp = null
                        }
                    }
                }
            )

            // Each time the events LiveData emits, a new adapter replaces the old one.
            recyclerMain?.apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                this.adapter = adapter
            }

            // The special-editions heading hides when there are no events.
            txtTitleEvent?.run {
                visibility = if (lstItem.isEmpty()) View.GONE else View.VISIBLE
            }
            checkFinish()
        }

        val application = requireActivity().application as MavenFlipApp
        // The dashboard's all-editions grid comes from local storage, not the server. The scroll
        // listener in finishResults pages through this same list 8 at a time.
        val allIssue = application.datasourceReadonly.getAllIssue(cd)

        val lstIssue = if (allIssue.size > 8) allIssue.subList(0, 8) else allIssue

        var list =
            lstIssue.map { issue ->
                LibraryEventEditionItem().apply {
                    this.ed = issue.ed
                    this.date = Date(issue.data)
                    this.thumb = issue.capaedicao
                    this.title = issue.titulo
                    this.cd = issue.cd ?: ""
                }
            }

        page = 1
        // Pages of 8, rounded up. 20 issues give 20/8 = 2 full pages plus 1 for the remainder of
        // 4, so 3; 16 issues give exactly 2; 0 issues give 0.
        pageCount = (abs(allIssue.size / 8) + (if (allIssue.size % 8 > 0) 1 else 0))

        txtTitleLibraryYear?.run {
            this.text = getString(R.string.neoflip_all_editions)
        }

        // An empty name hides the results title. page was just set to 1, so this builds a new
        // results adapter.
        finishResults(list, "")

        // Divides the system display width by three; for example, 1080 px gives 360 px each. The
        // value comes from the system display metrics, not from this fragment's own width.
        val itemWidth = Resources.getSystem().displayMetrics.widthPixels / 3

        // The three progress-time labels and the three section layouts all get the same width, so
        // the six views line up in thirds.
        arrayOf(txtProgressTime1, txtProgressTime2, txtProgressTime3).forEach { layout ->
            layout?.run {
                layoutParams.width = itemWidth
            }
        }

        arrayOf(layoutFirstEdition, layoutMoreAccess, layoutOneYearAgo).forEach { layout ->
            layout?.run {
                layoutParams.width = itemWidth
            }
        }
    }

    /**
     * Asks before deleting a downloaded edition from the dashboard. On yes it deletes by the
     * stored issue's dbId and resets the row icon to download. The dialog cannot be cancelled, so
     * the user must pick a button, and "no" keeps everything.
     */
    private fun deleteEdition(t: Issue, img: ImageView) {
        AlertDialog.Builder(requireContext()).setTitle(getString(R.string.neoflip_edition))
            .setMessage(getString(R.string.neoflip_question_delete_edition)).setPositiveButton(
                getString(R.string.neoflip_yes)
            ) { dialog, which ->
                val app = requireActivity().application as MavenFlipApp
                // The issue is looked up again at confirm time, because deleteIssue takes the
                // stored row's dbId rather than the edition id.
                val issueBag = app.datasourceReadonly.getIssueByEd(t.ed)
                app.deleteIssue(issueBag.dbId)

                img.setImageDrawable(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_neoflip_harpers_download
                    )
                )
            }.apply {
                setNegativeButton(
                    getString(R.string.neoflip_no_keep)
                ) { dialog, which -> }
            }.setCancelable(false).show()
    }

    /**
     * Grid columns: 6 on a landscape tablet, 4 on a portrait tablet and 2 on phones, which
     * onCreateView locks to portrait.
     */
    private fun getSpanCount(): Int {
        val isTablet = DeviceUtil.isTablet(requireContext())
        return if (isTablet) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                6
            } else {
                4
            }
        } else {
            2
        }
    }

    /**
     * Runs the query for the current mode and passes the list to finishResults; page decides
     * whether that starts a new list or appends. Setting tag 1 marks the grid as loading, so the
     * scroll listener asks for no page until finishResults puts 0 back.
     */
    private fun loadResults() {
        val model = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
            .create(LibraryViewModel::class.java)

        progress?.visibility = View.VISIBLE
        recyclerResults?.apply {
            tag = 1
        }
        when (typeView) {
            NeoFlipLibraryTypeView.Events -> {
                // Events mode lists all editions of the chosen event at once. No page is sent, and
                // the order filter is hidden, because the scroll listener never pages Events.
                val libraryFreeSearch = model.getLibraryEventEdition(cd, libraryEvent!!.id)
                libraryFreeSearch.observe(viewLifecycleOwner) { list ->
                    finishResults(list, libraryEvent!!.name)
                    layoutFilterOrder?.visibility = View.GONE
                }
            }

            NeoFlipLibraryTypeView.Search -> {
                txtSearch?.let { searchText ->
                    val query = searchText.text.toString()
                    // Position 0 (oldest) sorts ascending; any other position sorts descending.
                    val order = if (spinnerOrder?.selectedItemPosition == 0) {
                        "asc"
                    } else {
                        "desc"
                    }

                    // Only cd, the query, page and order are given. The other term, filter and
                    // date slots are passed as empty strings or null.
                    val list = model.getLibraryFreeSearch(
                        null,
                        cd,
                        query,
                        "",
                        "",
                        "",
                        page,
                        order,
                        null,
                        null,
                        null,
                        null
                    )
                    list.observe(viewLifecycleOwner) {
                        it?.let {
                            // The server's page total drives later paging. A null payload shows
                            // the generic error toast.
                            pageCount = it.totalPages
                            finishResults(
                                it.listIssue,
                                getString(R.string.neoflip_search_results)
                            )
                            // The order filter is offered only when there is something to sort.
                            layoutFilterOrder?.visibility =
                                if (it.listIssue.isNotEmpty()) {
                                    View.VISIBLE
                                } else {
                                    View.GONE
                                }
                        } ?: run {
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.neoflip_error_default),
                                Toast.LENGTH_LONG
                            )
                                .show()
                            layoutFilterOrder?.visibility = View.GONE
                        }
                    }
                }
            }

            NeoFlipLibraryTypeView.SearchAdvanced -> {
                // Read again from the arguments, so the bag set when the fragment was created is
                // reused for every reorder and every page.
                val bag: LibraryAdvancedBag? =
                    arguments?.getSerializable("advancedBag") as? LibraryAdvancedBag
                bag?.let {
                    txtResultTitle?.text = getString(R.string.neoflip_search_not_found)
                    val order = if (spinnerOrder?.selectedItemPosition == 0) "asc" else "desc"
                    // terms must hold at least four entries, used in order for the four term
                    // slots. book and the two dates also come from the bag.
                    val list = model.getLibraryFreeSearch(
                        null,
                        cd,
                        it.terms[0],
                        it.terms[1],
                        it.terms[2],
                        it.terms[3],
                        page,
                        order,
                        it.book,
                        it.date1,
                        it.date2,
                        null
                    )
                    list.observe(viewLifecycleOwner) {
                        it?.let {
                            // An empty result only shows a toast and hides the spinner.
                            // finishResults is not called, so the previous grid stays and its tag
                            // stays 1 from loadResults, which keeps the scroll listener from
                            // paging.
                            if (it.listIssue.isEmpty()) {
                                Toast.makeText(
                                    requireContext(),
                                    getString(R.string.neoflip_search_not_found),
                                    Toast.LENGTH_LONG
                                ).show()
                                progress?.visibility = View.GONE
                            } else {
                                pageCount = it.totalPages
                                finishResults(
                                    it.listIssue,
                                    getString(R.string.neoflip_search_results)
                                )
                            }
                            layoutFilterOrder?.visibility =
                                if (it.listIssue.isNotEmpty()) {
                                    View.VISIBLE
                                } else {
                                    View.GONE
                                }
                        } ?: run {
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.neoflip_error_default),
                                Toast.LENGTH_LONG
                            )
                                .show()
                            progress?.visibility = View.GONE
                            layoutFilterOrder?.visibility = View.GONE
                        }
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Shows a list in the results grid. On page 1 it builds a new adapter with freshly read
     * favourites and downloads, installs the scroll listener and sets the title from name. On
     * later pages it appends to the current adapter. It always ends with the grid idle (tag 0) and
     * the spinner hidden, unless the grid view is absent, in which case it returns at once.
     */
    private fun finishResults(lstIssue: List<IssueInterface>, name: String) {
        val recyclerResults = this.recyclerResults ?: return
        val application = requireActivity().application as MavenFlipApp
        val lstFavorites = application.datasourceReadonly.getFavorites(true)        //pegando lista de favoritos
        val lstDownload = application.datasourceReadonly.allIssueDownloads          //pegando lista de downloads

        if (page == 1) {
            // IssueInterface items are copied into Issue objects for the adapter, and each date
            // becomes epoch milliseconds in data.
            val adapterResults = NeoFlipHarpersListEditionAdapter(
                ArrayList(lstIssue.map { i -> Issue().apply { ed = i.ed; data = i.date.time; capaedicao = i.thumb; titulo = i.title; cd = i.cd } }),
                lstFavorites,
                lstDownload,
                { t: Issue ->
                    val app = requireActivity().application as MavenFlipApp
                    if (app.isLogin) {
                        openEdition(t.ed)                   //abrindo a edição
                    } else {
                        openLogin(t.ed)                     //abrindo login
                    }
                },
                { t: Issue, b: Boolean ->
                    recyclerResults.apply {
                        val adapter = this.adapter as NeoFlipHarpersListEditionAdapter
                        // b is the current favourite state: false inserts the edition under the
                        // fragment's cd, true deletes it. Afterwards the adapter gets a freshly
                        // read favourite list.
                        if (!b) {
                            //insere os favoritos
                            application.datasourceReadonly.insertFavorite(
                                cd,
                                t.ed,
                                -1,
                                t.capaedicao,
                                t.data,
                                t.titulo
                            )                              //gravando nos favoritos
                        } else {
                            //remove os favoritos
                            application.datasourceReadonly.deleteFavorite(cd, t.ed, -1)
                        }

                        adapter.run {
                            lstFavorite = application.datasourceReadonly.getFavorites(true)
                        }
                    }

                    true
                },
                download@{ t: Issue, img: ImageView, layoutDownload: ViewGroup ->
                    val issue = application.datasourceReadonly.getIssueByEd(t.ed)
                    val controller =
                        application.downloaderController as PdfController          //pegando a controladora

                    // Editions at status 100 offer deletion; any other state starts a download.
                    if (issue != null && issue.downloadStatus == 100) {
                        val builder = AlertDialog.Builder(requireContext())
                        builder.setMessage(getString(R.string.neoflip_wish_delete))
                            .setPositiveButton(
                                getString(R.string.neoflip_delete)
                            ) { _, _ ->
                                val issueBag = application.datasourceReadonly.getIssueByEd(t.ed)
                                application.deleteIssue(
                                    issueBag.dbId
                                )                                      //deletando a edição
                                img.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        requireContext(),
                                        R.drawable.ic_neoflip_harpers_download
                                    )
                                )

                                // Refreshing lstDownload after a deletion lets the adapter show
                                // the row as not downloaded.
                                recyclerResults.apply {
                                    val adapterResult =
                                        (adapter as NeoFlipHarpersListEditionAdapter)
                                    adapterResult.lstDownload =
                                        (requireActivity().application as MavenFlipApp).datasourceReadonly.allIssueDownloads
                                }
                            }
                            .setNegativeButton(
                                R.string.cancel
                            ) { _, _ ->

                            }
                        builder.create()
                        builder.show()
                    } else {
                        // Only one download may run at a time. The progress layout is hidden, and
                        // returning false reports that no download was started.
                        if (controller.hasDownload()) {                 //tem download sendo feito
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.neoflip_wait_progress_download),
                                Toast.LENGTH_LONG
                            ).show()
                            layoutDownload.visibility = View.GONE
                            return@download false
                        } else {
                            //baixando a edição
                            download(
                                t.ed
                            )                                                      //fazendo o donwload
                        }
                    }

                    // Reports true whether the delete prompt was shown or a download was queued.
                    true
                },
                { t: Issue, img: ImageView, layout: ViewGroup, pro: CircularProgressIndicator ->
                    setDownloadStatus(
                        t,
                        img,
                        layout,
                        pro
                    )
                },
                { t: Issue, img: ImageView, layout: ViewGroup ->
                    cancelDownload(
                        t,
                        img,
                        layout
                    )
                },
                { }
            )

            // The column count comes from getSpanCount each time a page-1 list is shown.
            recyclerResults.apply {
                layoutManager = GridLayoutManager(
                    requireContext(),
                    getSpanCount()
                )
                adapter = adapterResults

                tag = 0
            }
            // Paging is driven only by this listener. View.setOnScrollChangeListener exists from
            // API 23 (M), and each page-1 build installs it again, replacing the earlier one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                nestedScroll?.setOnScrollChangeListener(View.OnScrollChangeListener { v: View, _, scrollY: Int, _, _ ->
                    val group = v as ViewGroup
                    // Fires only when the view is scrolled exactly to the bottom and the grid is
                    // idle (tag 0). The bottom is content height minus viewport height, for
                    // example 3000 - 2000 = 1000 px.
                    if (scrollY == (group.getChildAt(0).measuredHeight - group.measuredHeight) && recyclerResults.tag == 0) {
                        if (page <= pageCount && typeView != NeoFlipLibraryTypeView.Events) {
                            // The dashboard pages from local data right away. The search modes
                            // increase page and let loadResults fetch and append.
                            if (typeView != NeoFlipLibraryTypeView.Search && typeView != NeoFlipLibraryTypeView.SearchAdvanced) {
                                // Marking the grid busy keeps repeated scroll callbacks from
                                // loading the same block twice.
                                recyclerResults.tag = 1
                                page++
                                val allIssue =
                                    (requireActivity().application as MavenFlipApp).datasourceReadonly.getAllIssue(cd)
                                // next block of 8, kept inside the list bounds
                                val end = minOf(page * 8, allIssue.size)
                                // With 20 issues, page 2 gives items 8 to 16, page 3 gives 16 to
                                // 20, and page 4 gives init = end = 20, an empty block.
                                val init = minOf((page - 1) * 8, end)
                                val issues = allIssue.subList(init, end)
                                val lst =
                                    issues.map { issue ->
                                        LibraryEventEditionItem().apply {
                                            this.ed = issue.ed
                                            this.date = Date(issue.data)
                                            this.thumb = issue.capaedicao
                                            this.title = issue.titulo
                                            this.cd = issue.cd ?: ""
                                        }
                                    }
                                // page is now above 1, so finishResults appends these items
                                // instead of replacing the adapter.
                                finishResults(lst, "")
                                recyclerResults.tag = 0
                            } else {
                                // loadResults sets tag 1 itself, and finishResults restores 0 when
                                // the page arrives.
                                page++

                                loadResults()
                            }
                        }
                    }
                })
            }

            // The title is set only on page 1: a non-empty name is shown, and an empty one hides
            // the heading.
            txtResultTitle?.run {
                if (name.isNotEmpty()) {
                    visibility = View.VISIBLE
                    this.text = name
                } else {
                    visibility = View.GONE
                }
            }
        } else {
            // Later pages are added to the existing adapter's list, which is then fully redrawn
            // with notifyDataSetChanged.
            recyclerResults.apply {
                (recyclerResults.adapter as NeoFlipHarpersListEditionAdapter).let { adapter ->
                    adapter.lstIssue.addAll(
                        lstIssue.map { i ->
                            Issue().apply {
                                ed = i.ed; data = i.date.time; capaedicao = i.thumb; titulo =
                                i.title
                            }
                        }
                    )
                    adapter.notifyDataSetChanged()
                }
            }
        }
        // Always ends idle, so the scroll listener can ask for the next page.
        recyclerResults.tag = 0
        progress?.visibility = View.GONE
    }

    /**
     * Queues an edition by its local dbId. An edition not stored yet is first built from the
     * server by downloadFromScratch, and nothing is queued if that returns null.
     */
    private fun download(ed: String) {
        val application = requireActivity().application as MavenFlipApp
        val issueBag = application.datasourceReadonly.getIssueByEd(ed)
        if (issueBag != null) {      //já existe a edição
            application.downloaderController.addIssueForDownload(issueBag.dbId)
        } else {                                    //disparar uma função que monta a issueBag baseada na id do server
            val returnDownload = downloadFromScratch(cd, ed)
            returnDownload.observe(viewLifecycleOwner) {
                it?.let {
                    val application = requireActivity().application as MavenFlipApp
                    application.downloaderController.addIssueForDownload(
                        it.dbId
                    )      //adicionando para baixar
                }
            }
        }
    }

    /**
     * Builds the local record in steps: fetch the issue, then its pages, then link it to the
     * stored publication for its cd and write the issue, pages and indexes through
     * createIssuePage. The returned LiveData gets that record, or null if the issue or its pages
     * are missing. All observers use viewLifecycleOwner, so the chain stops if the view is
     * destroyed partway.
     */
    private fun downloadFromScratch(cd: String, ed: String): LiveData<Issue> {
        val result = MutableLiveData<Issue>()
        val model = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
            .create(IssueViewModel::class.java)

        val issue = model.getIssue(ed)
        issue.observe(viewLifecycleOwner) {
            if (it != null) {
                val pages = model.getPages(cd, ed)
                pages.observe(viewLifecycleOwner) { issuePage ->
                    if (issuePage != null) {
                        val application = requireActivity().application as MavenFlipApp
                        val issueDetails = application.datasourceWrite.run {
                            // idPublish is set from the stored publication found by the issue's
                            // own cd before createIssuePage writes the record.
                            it.idPublish = this.getPublishByCd(it.cd).dbId
                            this.createIssuePage(
                                it,
                                issuePage.pages,
                                issuePage.indexes
                            )
                        }

                        // postValue hands the value to the main thread later, not during this
                        // call.
                        result.postValue(issueDetails)
                    } else {
                        result.postValue(null)
                    }
                }
            } else {
                result.postValue(null)
            }
        }

        return result
    }

    /**
     * Cancels by local dbId, then hides the progress layout and shows the download icon again. The
     * issue must already be stored locally, because the lookup result is dereferenced with !!.
     */
    private fun cancelDownload(issue: Issue, imgDownload: ImageView, layoutDownload: ViewGroup) {
        val application = requireActivity().application as MavenFlipApp
        val issueDetails = application.datasourceReadonly.getIssueByEd(issue.ed)
        val controller = application.downloaderController as PdfController
        controller.cancelDownloadIssue(issueDetails!!.dbId)

        layoutDownload.visibility = View.GONE
        imgDownload.run {
            visibility = View.VISIBLE
            setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_neoflip_harpers_download
                )
            )
        }
    }

    /**
     * Makes this row the one onEvent updates. It stores the row's views, tags the indicator with
     * the edition id so events can be matched, sets progress to zero and swaps the icon for the
     * progress layout. Any row tracked before stops getting updates.
     */
    private fun setDownloadStatus(
        issue: Issue,
        imgDownload: ImageView,
        layoutDownload: ViewGroup,
        progress: CircularProgressIndicator
    ) {
        progressTemp = progress
        imgTemp = imgDownload
        layoutTemp = layoutDownload

        progress.tag = issue.ed
        progressTemp?.run {
            this.progress = 0
        }
        imgTemp?.run {
            visibility = View.GONE
        }
        layoutTemp?.run {
            visibility = View.VISIBLE
        }
    }

    /**
     * Passes ed and cd to the login screen. FLAG_ACTIVITY_CLEAR_TOP brings an existing login
     * activity in the task forward and closes the activities above it, instead of stacking a new
     * one.
     */
    private fun openLogin(ed: String) {
        val envIntent = Intent(context, NeoFlipLoginActivity::class.java)
        val envBundle = Bundle()
        envBundle.putString("ed", ed)
        envBundle.putString("cd", cd)
        envIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        envIntent.putExtras(envBundle)
        // Through activity?., the call does nothing once the fragment is detached.
        activity?.startActivity(envIntent)
    }

    /**
     * Opens the reader for ed within cd. pageId is added only when given, and no caller in this
     * class passes one.
     */
    private fun openEdition(ed: String, pageId: Int? = null) {
        val it = Intent(requireActivity(), NeoFlipHarpersEditionActivity::class.java)
        val b = Bundle()
        b.putString("ed", ed)
        b.putString("cd", cd)
        pageId?.let { page ->
            b.putInt("pageId", page)
        }
        it.putExtras(b)
        activity?.startActivity(it)
    }

    /**
     * Hides the spinner and applies any pending scroll when the second dashboard load completes:
     * covers make the count 1 and events make it 2, in either order. Further calls push the count
     * past 2 and do nothing.
     */
    private fun checkFinish() {
        loadServiceCount++
        if (loadServiceCount == 2) {
            progress?.let {
                it.visibility = View.GONE
                scrollToPosition()
            }
        }
    }

    /**
     * Scrolls to the section named by typePosition, once. It reads the target's top from
     * getGlobalVisibleRect now, applies the scroll in a posted runnable, then resets typePosition
     * to None, even when the target view was null. With no NestedScrollView, nothing happens and
     * typePosition is kept.
     */
    private fun scrollToPosition() {
        nestedScroll?.let {
            when (typePosition) {
                NeoFlipLibraryTypePointStart.Editions -> {
                    val layoutResult = layoutResults

                    if (layoutResult != null) {
                        val bounds = Rect()
                        layoutResult.getGlobalVisibleRect(bounds)
                        val top = bounds.top

                        // Posting lets the scroll run after the pending layout pass.
                        it.post {
                            it.scrollTo(0, top)
                            Log.d("", "NeoFlipLibraryTypePointStart.Editions")
                        }
                    }
                }

                NeoFlipLibraryTypePointStart.SpecialEditions -> {
                    val layoutResult = txtTitleEvent

                    if (layoutResult != null) {
                        val bounds = Rect()
                        layoutResult.getGlobalVisibleRect(bounds)
                        val top = bounds.top

                        it.post {
                            it.scrollTo(0, top)
                            Log.d("", "NeoFlipLibraryTypePointStart.Editions")
                        }
                    }
                }

                else -> {}
            }

            typePosition = NeoFlipLibraryTypePointStart.None
        }
    }
}
