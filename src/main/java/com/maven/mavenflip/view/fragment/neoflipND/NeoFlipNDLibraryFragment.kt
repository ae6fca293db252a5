/*
 * Shows a library screen that switches among four views held in typeView: a dashboard, an event's
 * editions, a plain-text search and an advanced search. loadManager is the single entry point for
 * a switch; it resets paging, toggles the dashboard layout and back handling, then calls
 * loadDataDashboard or loadResults. Both paths end in finishResults, which builds the results grid
 * on page 1 and appends on later pages. The recycler's tag marks whether a request is in flight,
 * and the scroll listener reads it before fetching the next page. Issue clicks open the edition
 * when logged in and the login screen otherwise, and favorite icons toggle through checkFavorite.
 */
package com.maven.mavenflip.view.fragment.neoflipND

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.IssueInterface
import com.maven.mavenflip.model.neoflipND.LibraryAdvancedBag
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflipND.LibraryEventItem
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.util.extension.onSubmit
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDEditionActivity
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDLoginCpfActivity
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDMainActivity
import com.maven.mavenflip.view.adapter.neoflipND.NeoFlipNDLibraryHomeAdapter
import com.maven.mavenflip.view.adapter.neoflipND.NeoFlipNDLibraryResultsAdapter
import com.maven.mavenflip.viewmodel.LibraryViewModel

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Fragment hosted by NeoFlipNDMainActivity; several methods cast requireActivity() to that class,
 * so hosting it in another activity throws ClassCastException.
 */
class NeoFlipNDLibraryFragment : Fragment() {

    /**
     * View references, set in onCreateView and cleared in onDestroyView, so every use goes through
     * ?. and is skipped when the view is gone.
     */
    private var imgFavoriteFirstEdition: ImageView? = null
    private var imgFavoriteMoreAccess: ImageView? = null
    private var imgFavoriteOneYearAgo: ImageView? = null
    private var imgFirstEdition: ImageView? = null
    private var imgMoreAccess: ImageView? = null
    private var imgOneYearAgo: ImageView? = null
    private var layoutDashboard: ViewGroup? = null
    private var layoutFirstEdition: ViewGroup? = null
    private var layoutMoreAccess: ViewGroup? = null
    private var layoutOneYearAgo: ViewGroup? = null
    private var layoutResults: ViewGroup? = null
    /**
     * Event chosen from the dashboard list; loadResults reads its id and name only in the Events
     * view.
     */
    private var libraryEvent: LibraryEventItem? = null
    private var nestedScroll: NestedScrollView? = null
    private var recyclerMain: RecyclerView? = null
    private var recyclerResults: RecyclerView? = null
    private var txtAdvancedSearch: TextView? = null
    private var txtFirstEdition: TextView? = null
    private var txtMoreAccess: TextView? = null
    private var txtOneYearAgo: TextView? = null
    private var txtProgressTime1: TextView? = null
    private var txtProgressTime2: TextView? = null
    private var txtProgressTime3: TextView? = null
    private var txtResultTitle: TextView? = null
    private var txtSearch: EditText? = null
    private var txtTitle: TextView? = null
    private var txtTitleEvent: TextView? = null
    private var txtTitleLibraryYear: TextView? = null
    /**
     * Back-press handler created in onViewCreated; null before that, so the ?. calls in
     * loadManager and onStart do nothing until it exists.
     */
    private var callback: OnBackPressedCallback? = null
    /**
     * Counts how many of the two dashboard observers (covers and events) have delivered; the
     * progress bar is hidden when it reaches 2.
     */
    private var loadServiceCount: Int = 0
    /**
     * Total result pages reported by the last search; pagination stops once page reaches it. The
     * dashboard sets it to 1, so its local list never pages.
     */
    private var pageCount: Int = 0
    private var progressBar: ViewGroup? = null
    /**
     * One-based page of the current results. loadManager resets it to 1 so finishResults builds a
     * fresh adapter, and the scroll listener increments it to fetch more.
     */
    private var page: Int = 1
    /**
     * View the back handler returns to; only DashBoard or Events make a back press reload the
     * dashboard.
     */
    private var returnTypeView: NeoFlipLibraryTypeView = NeoFlipLibraryTypeView.DashBoard
    /**
     * View currently shown; it decides which branch loadManager and loadResults take and whether
     * finishResults installs pagination.
     */
    private var typeView: NeoFlipLibraryTypeView = NeoFlipLibraryTypeView.DashBoard
    /**
     * Grid column count: 7 on a tablet in landscape, 5 on a tablet in portrait and 3 on a phone.
     * It sets both the results grid and the dashboard tile widths.
     */
    private val spanCount: Int
        get() {
            if (DeviceUtil.isTablet(requireContext())) {
                val orientation = this.resources.configuration.orientation
                return if (orientation == Configuration.ORIENTATION_LANDSCAPE) 7 else 5
            }
            return 3
        }

    /**
     * Tablets may rotate freely while phones are locked to portrait, so spanCount only varies on
     * tablets. All views are looked up here once and kept in fields for the rest of the fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        requireActivity().requestedOrientation =
                if (DeviceUtil.isTablet(requireContext())) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val inflate =
                inflater.inflate(R.layout.fragment_neo_flip_nd_library, container, false)
        imgOneYearAgo = inflate.findViewById(R.id.imgOneYearAgo)
        imgFavoriteOneYearAgo = inflate.findViewById(R.id.imgFavoriteOneYearAgo)
        txtOneYearAgo = inflate.findViewById(R.id.txtOneYearAgo)
        imgMoreAccess = inflate.findViewById(R.id.imgMoreAccess)
        imgFavoriteMoreAccess = inflate.findViewById(R.id.imgFavoriteMoreAccess)
        txtMoreAccess = inflate.findViewById(R.id.txtMoreAccess)
        imgFirstEdition = inflate.findViewById(R.id.imgFirstEdition)
        imgFavoriteFirstEdition = inflate.findViewById(R.id.imgFavoriteFirstEdition)
        txtFirstEdition = inflate.findViewById(R.id.txtFirstEdition)
        layoutDashboard = inflate.findViewById(R.id.layoutDashboard)
        layoutFirstEdition = inflate.findViewById(R.id.layoutFirstEdition)
        layoutMoreAccess = inflate.findViewById(R.id.layoutMoreAccess)
        layoutOneYearAgo = inflate.findViewById(R.id.layoutOneYearAgo)
        layoutResults = inflate.findViewById(R.id.layoutResults)
        nestedScroll = inflate.findViewById(R.id.nestedScroll)
        recyclerMain = inflate.findViewById(R.id.recyclerMain)
        recyclerResults = inflate.findViewById(R.id.recyclerResults)
        txtAdvancedSearch = inflate.findViewById(R.id.txtAdvancedSearch)
        txtProgressTime1 = inflate.findViewById(R.id.txtProgressTime1)
        txtProgressTime2 = inflate.findViewById(R.id.txtProgressTime2)
        txtProgressTime3 = inflate.findViewById(R.id.txtProgressTime3)
        txtResultTitle = inflate.findViewById(R.id.txtResultTitle)
        txtSearch = inflate.findViewById(R.id.txtSearch)
        txtTitle = inflate.findViewById(R.id.txtTitle)
        txtTitleEvent = inflate.findViewById(R.id.txtTitleEvent)
        txtTitleLibraryYear = inflate.findViewById(R.id.txtTitleLibraryYear)
        progressBar = inflate.findViewById(R.id.progressBar)
        return inflate
    }

    /**
     * View references are cleared when the view is destroyed, so they are not held while the
     * fragment sits on the back stack.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        imgOneYearAgo = null
        imgFavoriteOneYearAgo = null
        txtOneYearAgo = null
        imgMoreAccess = null
        imgFavoriteMoreAccess = null
        txtMoreAccess = null
        imgFirstEdition = null
        imgFavoriteFirstEdition = null
        txtFirstEdition = null
        layoutDashboard = null
        layoutFirstEdition = null
        layoutMoreAccess = null
        layoutOneYearAgo = null
        layoutResults = null
        nestedScroll = null
        recyclerMain = null
        recyclerResults = null
        txtAdvancedSearch = null
        txtProgressTime1 = null
        txtProgressTime2 = null
        txtProgressTime3 = null
        txtResultTitle = null
        txtSearch = null
        txtTitle = null
        txtTitleEvent = null
        txtTitleLibraryYear = null
        progressBar = null
    }

    /**
     * Registers the back callback again with the dispatcher, tied to the view lifecycle, to pair
     * with its removal in onStop.
     */
    override fun onStart() {
        super.onStart()
        callback?.let { requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, it) }
    }

    override fun onStop() {
        super.onStop()
        // Removing the callback on stop means back presses no longer reach this fragment after it
        // stops; it is added again in onStart.
        callback?.remove()
    }

    /**
     * An "advancedBag" argument means the fragment was opened with advanced-search criteria, so
     * the first loadManager call goes straight to SearchAdvanced and skips the dashboard.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = this.arguments
        val advancedSearch = bundle?.getSerializable("advancedBag") as LibraryAdvancedBag?
        if (advancedSearch != null) {
            typeView = NeoFlipLibraryTypeView.SearchAdvanced
        }
        val activity = requireActivity()
        // Hides the toolbar's up arrow; back navigation inside this fragment goes through the
        // callback below.
        with(activity as NeoFlipNDMainActivity) {
            val toolbar = this.supportActionBar
            toolbar?.setDisplayHomeAsUpEnabled(false)
        }

        // Must run before callback is created, so on this first pass the callback?. assignment in
        // loadManager does nothing; the callback's constructor argument supplies the initial
        // enabled state instead.
        loadManager()
        // Submitting the search box always starts a new plain search from page 1, and back returns
        // to the dashboard. The keyboard is hidden and focus moves to the results so the grid is
        // visible.
        txtSearch?.onSubmit {
            typeView = NeoFlipLibraryTypeView.Search
            returnTypeView = NeoFlipLibraryTypeView.DashBoard
            loadManager()
            val inputManager =
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
            recyclerResults?.requestFocus()
        }
        // Swaps the main activity's container to the advanced-search fragment, passing true. That
        // screen's criteria come back through the "advancedBag" argument read above.
        txtAdvancedSearch?.setOnClickListener {
            val activity = requireActivity()
            with(activity as NeoFlipNDMainActivity) {
                this.setContainer(NeoFlipNDLibraryAdvancedSearchFragment(), true)
            }
        }
        // Back is consumed while this callback is enabled, which is only outside the dashboard; it
        // only reloads the dashboard when the return target is DashBoard or Events, otherwise the
        // press is swallowed with no effect.
        callback = object : OnBackPressedCallback(typeView != NeoFlipLibraryTypeView.DashBoard) {
            override fun handleOnBackPressed() {
                when {
                    returnTypeView == NeoFlipLibraryTypeView.DashBoard || returnTypeView == NeoFlipLibraryTypeView.Events -> {
                        typeView = NeoFlipLibraryTypeView.DashBoard
                        loadManager()
                    }
                }
            }
        }
        // callback was assigned just above, so the !! cannot fail here.
        this.requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback!!)
    }

    /**
     * Every view switch goes through here. The results layout is always made visible (the
     * dashboard fills it with the local archive), and the callback is enabled only outside the
     * dashboard, so back on the dashboard falls through to the activity.
     */
    private fun loadManager() {
        layoutResults?.visibility = View.VISIBLE
        page = 1
        callback?.isEnabled = typeView != NeoFlipLibraryTypeView.DashBoard
        layoutDashboard?.visibility =
                if (typeView == NeoFlipLibraryTypeView.DashBoard) View.VISIBLE else View.GONE
        if (typeView == NeoFlipLibraryTypeView.DashBoard) {
            loadDataDashboard()
        } else {
            loadResults()
        }
    }

    /**
     * Toggles the favorite state of edition ed in the read-only datasource, keyed by the cd string
     * resource, and swaps the icon to match the new state. Dashboard tiles pass pageId -1, while
     * the results and event adapters pass the issue's own pageId. Date is the issue date in epoch
     * milliseconds.
     */
    private fun checkFavorite(imgView: ImageView, ed: String, pageId: Int, cover: String, date: Long, title: String) {
        val context = requireActivity().application as MavenFlipApp
        val datasource = context.datasourceReadonly
        val cd = getString(R.string.cd)
        if (datasource.isFavorite(cd, ed)) {
            datasource.deleteFavorite(cd, ed, pageId)
            imgView.setImageDrawable(
                    ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_neoflip_nd_favorite_imagem
                    )
            )
        } else {
            datasource.insertFavorite(cd, ed, pageId, cover, date, title)
            imgView.setImageDrawable(
                    ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_neoflip_nd_favorite_imagem_selected
                    )
            )
        }
    }

    /**
     * Fills the dashboard from three sources: a cover service for up to three featured tiles, an
     * event service for the vertical event list, and the locally stored issues shown as the
     * archive grid. The progress bar stays up until both services have answered.
     */
    private fun loadDataDashboard() {
        // The factory's create builds a new LibraryViewModel on every call rather than reusing one
        // from a ViewModelStore, so each dashboard load starts its own requests.
        val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                .create(LibraryViewModel::class.java)
        // The counter is reset only when the progress bar exists, so the two observers below count
        // from zero for this load.
        progressBar?.let {
            it.visibility = View.VISIBLE
            loadServiceCount = 0
        }

        // Header texts are built from the app name, the starting-year string resource and the
        // current calendar year.
        txtTitle?.text =
                "Encontre edições de ${getString(R.string.app_name)}\n a partir de ${getString(R.string.filtro_ano_inicial)}"
        txtTitleEvent?.text =
                "Confira as edições que cobriram os principais \n eventos de ${Calendar.getInstance().get(
                        Calendar.YEAR
                )}"
        //SERVICE OneYearAgo
        viewModel.getLibraryCover(getString(R.string.cd)).observe(viewLifecycleOwner) { lstIssue ->
            val context = requireActivity().application as MavenFlipApp
            val datasource = context.datasourceReadonly
            val cd = getString(R.string.cd)
            // The first three covers map by position to the one-year-ago, more-access and
            // first-edition tiles; a shorter list leaves the later tiles as they were.
            if (!lstIssue.isNullOrEmpty()) {
                imgOneYearAgo?.let {
                    Glide.with(requireContext()).load(lstIssue[0].thumb)
                            .into(it)
                    // The click goes on the image's parent so the whole tile is tappable, not just
                    // the thumbnail.
                    it.parent.apply {
                        this as ViewGroup
                        setOnClickListener {
                            val context = requireActivity().application as MavenFlipApp
                            if (context.isLogin)
                                openEdition(lstIssue[0].ed, null)
                            else
                                openLogin(lstIssue[0].ed)
                        }
                    }
                }
                txtOneYearAgo?.let {
                    it.text = DateUtil.formatDefault(lstIssue[0].date)
                    it.setTextColor(
                            ContextCompat.getColor(
                                    requireContext(),
                                    R.color.neoFlipNDCorHintCelulaPadrao
                            )
                    )
                }
                // The icon shows the stored favorite state at load time; the listener then toggles
                // it through checkFavorite, which redraws the icon itself.
                val isFavoriteOneYearAgo = datasource.isFavorite(cd, lstIssue[0].ed)
                imgFavoriteOneYearAgo?.let { imgView ->
                    imgView.setImageDrawable(
                            ContextCompat.getDrawable(
                                    requireContext(),
                                    if (isFavoriteOneYearAgo) R.drawable.ic_neoflip_nd_favorite_imagem_selected
                                    else R.drawable.ic_neoflip_nd_favorite_imagem
                            )
                    )
                    imgView.visibility = View.VISIBLE

                    imgView.setOnClickListener {
                        checkFavorite(
                                imgView,
                                lstIssue[0].ed,
                                -1,
                                lstIssue[0].thumb,
                                lstIssue[0].date.time,
                                lstIssue[0].title
                        )
                    }
                }
            }
            // Same wiring as the first tile, using the second cover.
            if (lstIssue.size > 1) {
                imgMoreAccess?.let {
                    Glide.with(requireContext()).load(lstIssue[1].thumb)
                            .into(it)
                    it.parent.apply {
                        this as ViewGroup
                        setOnClickListener {
                            val context = requireActivity().application as MavenFlipApp
                            if (context.isLogin)
                                openEdition(lstIssue[1].ed, null)
                            else
                                openLogin(lstIssue[1].ed)
                        }
                    }
                }

                txtMoreAccess?.let {
                    it.text = DateUtil.formatDefault(lstIssue[1].date)
                    it.setTextColor(
                            ContextCompat.getColor(
                                    requireContext(),
                                    R.color.neoFlipNDCorHintCelulaPadrao
                            )
                    )
                }
                val isFavoriteMoreAccess = datasource.isFavorite(cd, lstIssue[1].ed)
                imgFavoriteMoreAccess?.let { imgView ->
                    imgView.setImageDrawable(
                            ContextCompat.getDrawable(
                                    requireContext(),
                                    if (isFavoriteMoreAccess) R.drawable.ic_neoflip_nd_favorite_imagem_selected
                                    else R.drawable.ic_neoflip_nd_favorite_imagem
                            )
                    )
                    imgView.visibility = View.VISIBLE
                    imgView.setOnClickListener {
                        checkFavorite(
                                imgView,
                                lstIssue[1].ed,
                                -1,
                                lstIssue[1].thumb,
                                lstIssue[1].date.time,
                                lstIssue[1].title
                        )
                    }
                }
            }
            // Same wiring again, using the third cover.
            if (lstIssue.size > 2) {
                imgFirstEdition?.let {
                    Glide.with(requireContext()).load(lstIssue[2].thumb)
                            .into(it)
                    it.parent.apply {
                        this as ViewGroup
                        setOnClickListener {
                            val context = requireActivity().application as MavenFlipApp
                            if (context.isLogin)
                                openEdition(lstIssue[2].ed, null)
                            else
                                openLogin(lstIssue[2].ed)
                        }
                    }
                }
                txtFirstEdition?.let {
                    it.text = DateUtil.formatDefault(lstIssue[2].date)
                    it.setTextColor(
                            ContextCompat.getColor(
                                    requireContext(),
                                    R.color.neoFlipNDCorHintCelulaPadrao
                            )
                    )
                }
                val isFavoriteFirstEdition = datasource.isFavorite(cd, lstIssue[2].ed)
                imgFavoriteFirstEdition?.let { imgView ->
                    imgView.setImageDrawable(
                            ContextCompat.getDrawable(
                                    requireContext(),
                                    if (isFavoriteFirstEdition) R.drawable.ic_neoflip_nd_favorite_imagem_selected
                                    else R.drawable.ic_neoflip_nd_favorite_imagem
                            )
                    )
                    imgView.visibility = View.VISIBLE
                    imgView.setOnClickListener {
                        checkFavorite(
                                imgView,
                                lstIssue[2].ed,
                                -1,
                                lstIssue[2].thumb,
                                lstIssue[2].date.time,
                                lstIssue[2].title
                        )
                    }
                }
            }
            // Whichever of the two observers answers second hides the progress bar; for example,
            // covers arriving first give a count of 1 and events then bring it to 2.
            loadServiceCount++
            if (loadServiceCount == 2) {
                progressBar?.visibility = View.GONE
            }
        }
        //SERVIÇO EVENTOS
        viewModel.getLibraryEvent(getString(R.string.cd))
                .observe(viewLifecycleOwner) { lstEvent ->
                    val context = requireActivity().application as MavenFlipApp
                    // The adapter gets the event list, a snapshot of favorites taken now, and four
                    // lambdas, in order: toggle a favorite, load an event's editions, open an
                    // event's results, and open an issue.
                    val adapter =
                            NeoFlipNDLibraryHomeAdapter(lstEvent,
                                    viewLifecycleOwner,
                                    context.datasourceReadonly.getFavorites(true),
                                    { imgView, issue ->
                                        checkFavorite(
                                                imgView,
                                                issue.ed,
                                                issue.pageId,
                                                issue.thumb,
                                                issue.date.time,
                                                issue.title
                                        )
                                    }, {
                                // Relays the view model's editions for the argument the adapter
                                // passes into a fresh MutableLiveData, which is returned to the
                                // adapter; postValue lets it be delivered on the main thread.
                                val result = MutableLiveData<List<LibraryEventEditionItem>>()
                                viewModel.getLibraryEventEdition(getString(R.string.cd), it)
                                        .observe(viewLifecycleOwner) { event ->
                                            result.postValue(event)
                                        }
                                result
                            }, {
                                // Selecting an event stores it for loadResults and switches to the
                                // Events view, with back returning to the dashboard.
                                this.libraryEvent = it
                                returnTypeView = NeoFlipLibraryTypeView.DashBoard
                                typeView = NeoFlipLibraryTypeView.Events
                                loadManager()
                            }, {
                                // Same login check as the tiles; no page is passed, so the edition
                                // opens without a pageId extra.
                                val context = requireActivity().application as MavenFlipApp
                                if (context.isLogin)
                                    openEdition(it.ed, null)
                                else
                                    openLogin(it.ed)
                            })
                    recyclerMain?.let {
                        val llm = LinearLayoutManager(it.context)
                        llm.orientation = LinearLayoutManager.VERTICAL
                        it.layoutManager = llm
                        it.adapter = adapter
                    }

                    loadServiceCount++
                    if (loadServiceCount == 2) {
                        progressBar?.visibility = View.GONE
                    }
                }

        //LAYOUT ANO
        val activity = requireActivity()
        // Hides the activity's back control for the dashboard; finishResults below sets it again,
        // to false, because typeView is DashBoard.
        with(activity as NeoFlipNDMainActivity) {
            this.setBackVisible(false)
        }

        // Maps every stored issue to a LibraryEventEditionItem, taking the date from the stored
        // millisecond value, so finishResults can show the local archive with the same adapter as
        // search results.
        val context = requireActivity().application as MavenFlipApp
        val list =
                context.datasourceReadonly.getAllIssue().map {
                    val item = LibraryEventEditionItem()
                    item.ed = it.ed
                    item.date = Date(it.data)
                    item.thumb = it.capaedicao
                    item.title = it.titulo
                    return@map item
                }
        // With pageCount 1 and page 1 the archive never paginates. The empty title makes
        // finishResults hide the result title.
        pageCount = 1
        txtTitleLibraryYear?.text = "Acervo ${getString(R.string.app_name)}"
        finishResults(list, "")

        // Tile and label width is the full screen width divided by the column count; for example,
        // 1080 pixels on a phone gives 1080 / 3 = 360 pixels each.
        val width = (Resources.getSystem().displayMetrics.widthPixels / spanCount)
        listOf(
                txtProgressTime1,
                txtProgressTime2,
                txtProgressTime3
        ).forEach {
            it?.let { tv ->
                tv.layoutParams.width = width
            }
        }

        listOf(
                layoutFirstEdition,
                layoutMoreAccess,
                layoutOneYearAgo
        ).forEach {
            it?.let { llh ->
                llh.layoutParams.width = width
            }
        }
    }

    /**
     * Starts the request for the current typeView and page. Its observer hands the list to
     * finishResults, which builds the grid or appends a page depending on page.
     */
    private fun loadResults() {
        val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                .create(LibraryViewModel::class.java)
        progressBar?.visibility = View.VISIBLE

        // Tag 1 marks a request in flight, so the scroll listener will not fetch again until
        // finishResults or an error path sets it back to 0.
        recyclerResults?.tag = 1
        when (typeView) {
            NeoFlipLibraryTypeView.SearchAdvanced -> {
                val bundle = this.arguments
                // Criteria are read again from the arguments on each call, including when the
                // scroll listener asks for later pages.
                val advancedSearch = bundle?.getSerializable("advancedBag") as LibraryAdvancedBag?
                if (advancedSearch != null) {
                    // The not-found text is only a placeholder; a non-empty page 1 replaces it
                    // with the results title in finishResults.
                    txtResultTitle?.text = getString(R.string.neoflip_search_not_found)
                    // The first four terms of the bag fill the four term slots, so terms must hold
                    // at least four entries or the call throws. Order, book and the two dates come
                    // straight from the bag.
                    viewModel.getLibraryFreeSearch(
                            null,
                            getString(R.string.cd),
                            advancedSearch.terms[0],
                            advancedSearch.terms[1],
                            advancedSearch.terms[2],
                            advancedSearch.terms[3],
                            page,
                            advancedSearch.order,
                            advancedSearch.book,
                            advancedSearch.date1,
                            advancedSearch.date2,
                            null
                    ).observe(viewLifecycleOwner) {
                        // A null response is an error and an empty list is "not found". Both show
                        // a toast and hide the progress bar but leave the tag at 1, so no further
                        // page is fetched.
                        if (it != null) {
                            if (it.listIssue.isNullOrEmpty()) {
                                Toast.makeText(
                                        requireContext(),
                                        getString(R.string.neoflip_search_not_found),
                                        Toast.LENGTH_LONG
                                ).show()
                                progressBar?.visibility = View.GONE
                            } else {
                                pageCount = it.totalPages
                                finishResults(
                                        it.listIssue,
                                        getString(R.string.neoflip_search_results)
                                )
                            }
                        } else {
                            Toast.makeText(
                                    requireContext(),
                                    getString(R.string.neoflip_error_default),
                                    Toast.LENGTH_LONG
                            ).show()
                            progressBar?.visibility = View.GONE
                        }
                    }
                }
            }
            NeoFlipLibraryTypeView.Search -> {
                // The box text goes into the first term slot with the other three empty, sorted
                // "desc", and no book or date bounds.
                txtSearch?.let { editText ->
                    viewModel.getLibraryFreeSearch(
                            null,
                            getString(R.string.cd),
                            editText.text.toString(),
                            "",
                            "",
                            "",
                            page,
                            "desc",
                            null,
                            null,
                            null,
                            null
                    ).observe(viewLifecycleOwner) {
                        if (it != null) {
                            pageCount = it.totalPages
                            finishResults(
                                    it.listIssue,
                                    getString(R.string.neoflip_search_results)
                            )
                        } else {
                            // On a null plain-search response the progress bar is hidden and the
                            // in-flight tag is cleared.
                            Toast.makeText(
                                    requireContext(),
                                    getString(R.string.neoflip_error_default),
                                    Toast.LENGTH_LONG
                            ).show()
                            progressBar?.visibility = View.GONE
                            recyclerResults?.tag = 0
                        }
                    }
                }
            }
            NeoFlipLibraryTypeView.Events -> {
                // Fetches the selected event's editions and titles the results with the event's
                // name.
                viewModel.getLibraryEventEdition(
                        getString(R.string.cd),
                        libraryEvent!!.id
                )
                        .observe(viewLifecycleOwner) {
                            finishResults(
                                    it,
                                    libraryEvent!!.name
                            )
                        }
            }
            else -> {
            }
        }
    }

    /**
     * Page 1 replaces the grid with a new adapter, wires pagination for searches, sets the title
     * and the back control; later pages append to the existing adapter. Both paths clear the
     * in-flight tag and hide the progress bar.
     */
    private fun finishResults(
            lstIssue: List<IssueInterface>,
            title: String?
    ) {
        recyclerResults?.let {
            val context = requireActivity().application as MavenFlipApp
            // Favorites are read once here and handed to the adapter, so the grid's initial icons
            // reflect the stored state at this moment.
            val favorites = context.datasourceReadonly.getFavorites(true)
            if (page == 1) {
                val adapter =
                        NeoFlipNDLibraryResultsAdapter(ArrayList(lstIssue), favorites, {
                            val context = requireActivity().application as MavenFlipApp
                            if (context.isLogin)
                                // Result clicks pass the issue's pageId, unlike the dashboard, so
                                // the edition can open at that page.
                                openEdition(it.ed, it.pageId)
                            else
                                openLogin(it.ed)
                        }, { imgView, issue ->
                            checkFavorite(
                                    imgView,
                                    issue.ed,
                                    issue.pageId,
                                    issue.thumb,
                                    issue.date.time,
                                    issue.title
                            )
                        })
                // Each page-1 load sets a new GridLayoutManager, so the column count follows the
                // current device and orientation.
                it.layoutManager = GridLayoutManager(requireContext(), spanCount)
                it.adapter = adapter
                it.tag = 0

                // Only the two search views paginate; the dashboard archive and event results load
                // in one piece.
                if (typeView == NeoFlipLibraryTypeView.Search ||
                        typeView == NeoFlipLibraryTypeView.SearchAdvanced) {
                    // View.setOnScrollChangeListener exists only from API 23, so on older devices
                    // no further pages are loaded.
                    nestedScroll?.let { scroll ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Load the next page once the scroll reaches the bottom
                            scroll.setOnScrollChangeListener(View.OnScrollChangeListener { v, _, scrollY, _, _ ->
                                val view = v as ViewGroup
                                // The bottom offset is the content's height minus the viewport's;
                                // for example, 3000 px of content in a 1000 px view is at the
                                // bottom when scrollY is 2000.
                                val diff = view.getChildAt(0).measuredHeight - view.measuredHeight
                                // Pagination fires only when the scroll sits exactly at the bottom
                                // (child height minus viewport height), no request is in flight
                                // (tag 0) and page is still below pageCount. Because the check is
                                // page < pageCount, with 3 total pages, page goes 1→2→3, so no
                                // request beyond the last page is issued.
                                if (scrollY == diff && it.tag == 0 && page < pageCount) {
                                    page++
                                    loadResults()
                                }
                            })
                        }
                    }
                }

                txtResultTitle?.let { textView ->
                    if (title.isNullOrEmpty()) textView.visibility = View.GONE
                    else {
                        textView.visibility = View.VISIBLE
                        textView.text = title
                    }
                }
                // The activity's back control is shown only for event results; both search views
                // hide it.
                with(requireActivity() as NeoFlipNDMainActivity) {
                    setBackVisible(typeView == NeoFlipLibraryTypeView.Events)
                }
            } else {
                (it.adapter as NeoFlipNDLibraryResultsAdapter).apply {
                    this.lstIssue.addAll(lstIssue)
                    notifyDataSetChanged()
                }
            }
            it.tag = 0
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * Opens the login screen with the chosen edition in "ed". FLAG_ACTIVITY_CLEAR_TOP makes an
     * existing login activity in the task come to the top, with any activities above it cleared.
     */
    private fun openLogin(ed: String) {
        val intent = Intent(context, NeoFlipNDLoginCpfActivity::class.java)
        val bundle = Bundle()
        bundle.putString("ed", ed)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtras(bundle)
        activity?.startActivity(intent)
    }

    /**
     * The "pageId" extra is added only when a page is given, so dashboard and event clicks open
     * the edition without one.
     */
    private fun openEdition(ed: String, pageId: Int?) {
        val intent = Intent(requireActivity(), NeoFlipNDEditionActivity::class.java)
        val bundle = Bundle()
        bundle.putString("ed", ed)
        if (pageId != null) bundle.putInt("pageId", pageId)
        intent.putExtras(bundle)
        activity?.startActivity(intent)
    }

    /**
     * The four screens the fragment switches between; typeView holds the current one and
     * returnTypeView the one back returns to.
     */
    enum class NeoFlipLibraryTypeView {
        DashBoard, Events, Search, SearchAdvanced;
    }
}
