/*
 * Runs one search over magazine editions and news, showing editions in a paged horizontal list and
 * news in a vertical list. A query comes from the text field or from speech recognition, and
 * either way searchEditions starts both searches. Their observers fill the lists, and each one
 * raises a shared completion counter that hides the progress view after two results. The All,
 * Editions and News buttons only change which result section shows and how the buttons are
 * painted. Edition rows can open, favorite, download or delete an edition, and download progress
 * comes from sticky EventBus events matched against the one row last handed in by the adapter.
 */
package com.maven.mavenflip.view.activity.neoflipHarpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersHorizontalAdapter
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListNewsAdapter
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersNewsDetailFragment
import com.maven.mavenflip.viewmodel.LibraryViewModel
import com.maven.mavenflip.viewmodel.NewsViewModel

import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Started through openSearch. The header layout becomes the action bar's custom view, and all view
 * fields are looked up once in loadObjects.
 */
class NeoFlipHarpersGlobalSearchActivity : AppCompatActivity() {

    /**
     * Which result sections are visible. The value is kept in flag and read by statusButtons to
     * paint the three filter buttons.
     */
    private enum class GlobalSearchTypeFlag {
        Editions,
        News,
        All
    }

    /**
     * Null means no editions page has been shown for the current query, so the next result builds
     * a new adapter instead of being appended to this one.
     */
    private var adapterEditions: NeoFlipHarpersHorizontalAdapter? = null
    /**
     * Speech-recognition launcher. It is registered in setup, which runs inside onCreate, as
     * registerForActivityResult must be called before the activity is started.
     */
    private var startForResult: ActivityResultLauncher<Intent>? = null
    private var txtTitle1: TextView? = null
    private var txtTitle2: TextView? = null
    private var recyclerEditions: RecyclerView? = null
    private var recyclerNews: RecyclerView? = null
    private var txtSearch: EditText? = null
    private var imgBack: ImageView? = null
    private var btnAll: Button? = null
    private var btnEditions: Button? = null
    private var btnNews: Button? = null
    private var txtStatusEditions: TextView? = null
    private var txtStatusNews: TextView? = null
    private var layoutEditions: ViewGroup? = null
    private var layoutNews: ViewGroup? = null
    /**
     * Editions page to request next. It is set to 1 for each new query, raised by the scroll
     * listener, and stays 0 until the first search.
     */
    private var pageEditions: Int = 0
    /**
     * Total editions pages, taken from a query's first page. While it is 0, the scroll listener
     * never loads more.
     */
    private var pageCountEditions: Int = 0
    private var viewSeparator: View? = null
    private var imgSearch: ImageView? = null
    private var imgVoice: ImageView? = null
    private var layoutSearch: ViewGroup? = null
    private var fragmentContent: ViewGroup? = null
    /**
     * Current filter. It starts at All, so both sections show.
     */
    private var flag = GlobalSearchTypeFlag.All
    /**
     * Its tag also serves as a count of finished searches, reset to 0 by searchEditions.
     */
    private var progressBar: ViewGroup? = null
    private var viewMain: ViewGroup? = null
    /**
     * Filter-button colors. setDarkMode overwrites these defaults before statusButtons first uses
     * them.
     */
    private var colorBackSelected: Int = Color.WHITE
    private var colorTextSelected: Int = Color.BLACK
    private var colorBack: Int = Color.WHITE
    private var colorText: Int = Color.BLACK
    private var colorStroke: Int = Color.BLACK

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_neo_flip_harpers_global_search)
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(R.layout.view_neoflip_harpers_global_search_header)

        // loadObjects must run first, because setup and the color steps work through the view
        // fields. Every use goes through a safe call, so a view that is not found is skipped.
        loadObjects()
        setup()
        // setDarkMode fills the color fields, so it has to come before statusButtons paints the
        // buttons with them.
        setDarkMode()
        statusButtons()
    }

    private fun loadObjects() {
        recyclerEditions = findViewById(R.id.recyclerEditions)
        recyclerNews = findViewById(R.id.recyclerNews)
        txtSearch = findViewById(R.id.txtSearch)
        imgBack = findViewById(R.id.imgBack)
        btnAll = findViewById(R.id.btnAll)
        btnEditions = findViewById(R.id.btnEditions)
        btnNews = findViewById(R.id.btnNews)
        txtStatusEditions = findViewById(R.id.txtStatusEditions)
        txtStatusNews = findViewById(R.id.txtStatusNews)
        layoutEditions = findViewById(R.id.layoutEditions)
        layoutNews = findViewById(R.id.layoutNews)
        viewSeparator = findViewById(R.id.viewSeparator)
        imgSearch = findViewById(R.id.imgSearch)
        imgVoice = findViewById(R.id.imgVoice)
        layoutSearch = findViewById(R.id.layoutSearch)
        fragmentContent = findViewById(R.id.fragmentContent)
        progressBar = findViewById(R.id.progressBar)
        txtTitle1 = findViewById(R.id.txtTitle1)
        txtTitle2 = findViewById(R.id.txtTitle2)
        viewMain = findViewById(R.id.viewMain)
    }

    override fun onPause() {
        super.onPause()

        // Paired with the register call in onResume, so download events reach this screen only
        // while it is in the foreground.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()

        // The subscriber is sticky, so registering delivers the latest posted EventDownloadUpdated
        // at once. This can bring a tracked progress indicator up to date after the screen
        // returns.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The launcher is unregistered and the view fields are cleared. Code that reads them
        // afterwards goes through safe calls and skips its work.
        startForResult?.unregister()

        startForResult = null

        txtTitle1 = null
        txtTitle2 = null

        recyclerEditions = null
        recyclerNews = null
        txtSearch = null
        btnAll = null
        btnEditions = null
        btnNews = null
        txtStatusEditions = null
        txtStatusNews = null
        layoutEditions = null
        layoutNews = null
        viewSeparator = null
        imgSearch = null
        imgVoice = null
        layoutSearch = null
        fragmentContent = null
        progressBar = null

        viewMain = null
    }

    private fun setDarkMode() {
        val con = this

        // region [:: [set dark mode] ::]
        if (DarkModeUtil.isDarkMode(con)) {
            // Dark theme: the selected button is light with dark text, and the others are dark
            // with light text. The stroke takes the unselected fill, so unselected buttons show no
            // separate border.
            colorBackSelected = ContextCompat.getColor(con, android.R.color.white)
            colorTextSelected = Color.parseColor("#303030")

            colorBack = Color.parseColor("#323232")
            colorText = ContextCompat.getColor(con, android.R.color.white)
            colorStroke = colorBack
        } else {
            // Light theme inverts this: a dark selected button, white unselected ones, and a
            // border in the dark text color.
            colorBackSelected = Color.parseColor("#303030")
            colorTextSelected = ContextCompat.getColor(con, android.R.color.white)

            colorBack = ContextCompat.getColor(con, android.R.color.white)
            colorText = Color.parseColor("#303030")
            colorStroke = colorText
        }

        // Back, search and voice icons from the custom bar are handed to DarkModeUtil with the
        // toolbar and the window's root view. layoutSearch is passed by id in its own list.
        val lColorBar = listOf(imgBack, imgSearch, imgVoice)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        DarkModeUtil.setDarkMode(
            con,
            lColorBar,
            null,
            null,
            toolbar,
            window.decorView as ViewGroup,
            null,
            null,
            listOf(R.id.layoutSearch)
        )

        DarkModeUtil.setDarkMode(
            con,
            listOf(txtStatusEditions, txtStatusNews, txtTitle1, txtTitle2),
            null
        )

        DarkModeUtil.setDarkModeEditText(
            con,
            listOf(txtSearch)
        )
        // endregion
    }

    private fun statusButtons() {
        // Paints the selected filter with the selected colors and the other two with the plain
        // ones. The separator between the sections shows only under All, where both sections are
        // visible.
        when (flag) {
            GlobalSearchTypeFlag.All -> {
                btnEditions?.let { setButton(it, colorBack, colorText) }
                btnNews?.let { setButton(it, colorBack, colorText) }
                btnAll?.let { setButton(it, colorBackSelected, colorTextSelected) }
                viewSeparator?.visibility = View.VISIBLE
            }
            GlobalSearchTypeFlag.Editions -> {
                btnEditions?.let { setButton(it, colorBackSelected, colorTextSelected) }
                btnNews?.let { setButton(it, colorBack, colorText) }
                btnAll?.let { setButton(it, colorBack, colorText) }
                viewSeparator?.visibility = View.GONE
            }
            GlobalSearchTypeFlag.News -> {
                btnEditions?.let { setButton(it, colorBack, colorText) }
                btnNews?.let { setButton(it, colorBackSelected, colorTextSelected) }
                btnAll?.let { setButton(it, colorBack, colorText) }
                viewSeparator?.visibility = View.GONE
            }
        }
    }

    /**
     * Builds a new drawable on each call, so buttons never share a background. The corner radius
     * of 16 and stroke width of 1 are in pixels. The stroke always uses the colorStroke field;
     * only fill and text color come from the parameters, which shadow the fields of the same name.
     */
    private fun setButton(btn: Button, colorBack: Int, colorText: Int) {
        val redMenuGradientButton = GradientDrawable()
        redMenuGradientButton.setColor(colorBack)
        redMenuGradientButton.cornerRadius = 16F
        redMenuGradientButton.setStroke(1, colorStroke)
        btn.background = redMenuGradientButton
        btn.setTextColor(colorText)
    }

    private fun closeKeyboard() {
        // Hides the soft keyboard for the whole window through the decor view's token, whichever
        // view has focus.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    private fun setup() {
        recyclerEditions?.tag = 0
        recyclerEditions?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                // load the next page once the end of the horizontal list is reached
                if (recyclerView.canScrollHorizontally(+1).not()) {
                    // Example: with pageCountEditions 3 after page 1, reaching the end loads page
                    // 2, then page 3. At 3 the check fails, so scrolling to the end loads nothing
                    // more.
                    if (pageEditions < pageCountEditions) {
                        pageEditions++
                        searchEditions()
                    }
                }
            }
        })

        imgBack?.setOnClickListener {
            // While the search area shows, the back icon leaves the screen. While a news detail
            // covers it, the icon returns to the search instead.
            layoutSearch?.let {
                if (it.visibility == View.VISIBLE) {
                    onBackPressedDispatcher.onBackPressed()
                } else {
                    backSearch()
                }
            }
        }

        startForResult = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // Only a successful recognition is used; a canceled prompt changes nothing.
            if (it.resultCode == Activity.RESULT_OK) {
                val result = it.data?.let { data ->
                    data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) as ArrayList<String>
                }

                // The recognizer returns a list of alternatives, and only the first becomes the
                // query.
                if (result?.isNotEmpty() == true) {
                    txtSearch?.let { txt ->
                        txt.setText(result[0])
                        // A new search restarts at page 1 with an empty editions list, so its
                        // results replace the last search's.
                        pageEditions = 1
                        adapterEditions = null
                        searchEditions()
                    }
                }
            }
        }

        imgVoice?.setOnClickListener {
            // Asks the system speech recognizer for free-form input in the pt-BR locale, with a
            // prompt shown to the user. The reply arrives in the startForResult callback above.
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)

            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Por favor, fale o que deseja buscar")

            startForResult?.launch(intent)
        }

        imgSearch?.setOnClickListener {
            // A typed search also closes the keyboard. Otherwise it does the same reset as the
            // voice path.
            closeKeyboard()

            pageEditions = 1
            adapterEditions = null
            searchEditions()
        }

        // Filter buttons only toggle section visibility and restyle the buttons. They never rerun
        // a search, so switching filters keeps the current results.
        btnAll?.setOnClickListener {
            flag = GlobalSearchTypeFlag.All
            statusButtons()

            layoutEditions?.visibility = View.VISIBLE
            layoutNews?.visibility = View.VISIBLE
        }

        btnEditions?.setOnClickListener {
            flag = GlobalSearchTypeFlag.Editions
            statusButtons()

            layoutEditions?.visibility = View.VISIBLE
            layoutNews?.visibility = View.GONE
        }

        btnNews?.setOnClickListener {
            flag = GlobalSearchTypeFlag.News
            statusButtons()

            layoutEditions?.visibility = View.GONE
            layoutNews?.visibility = View.VISIBLE
        }
    }

    /**
     * Runs both searches for the current text. It is called for a new query and for each further
     * editions page, so every call also reruns the news search and resets the completion counter.
     */
    private fun searchEditions() {
        val con = this

        // Creates a new view model on each call through the application factory, rather than one
        // kept by the activity. Each call adds its own observers.
        var modelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        val viewModel = modelFactory.create(LibraryViewModel::class.java)
        // An empty resource value is passed as null.
        val cdP = getString(R.string.ep).ifEmpty { null }
        val cdS = getString(R.string.cd).ifEmpty { null }
        // The query text is trimmed, and a missing field gives an empty query.
        val txtSearch = txtSearch?.text?.toString()?.trim()?:""

        // the tag counts finished loads; the progress hides once both searches are done
        progressBar?.let {
            it.visibility = View.VISIBLE
            it.tag = 0
        }

        // Only the third and seventh arguments vary between calls: the query and the page. The
        // others are fixed.
        viewModel.getLibraryFreeSearch(
            cdP,
            cdS,
            txtSearch,
            null,
            null,
            null,
            pageEditions,
            null,
            null,
            null,
            null,
            null,
            "S",
        )
            .observe(this) {
                viewMain?.visibility = View.VISIBLE

                // An empty or null result shows the no-results text only when no list exists yet.
                // An empty later page leaves the editions already loaded on screen.
                if (it == null || it.listIssue.isEmpty()) {
                    if (adapterEditions == null) {
                        txtStatusEditions?.visibility = View.VISIBLE
                        recyclerEditions?.visibility = View.GONE
                    }
                } else {
                    // Converts each hit into the Issue type the adapter takes, copying thumb,
                    // title, date time, edition code and page id.
                    val lIssue: List<Issue> = it.listIssue.map {
                        val issue = Issue()
                        issue.capaedicao = it.thumb
                        issue.titulo = it.title
                        issue.data = it.date.time
                        issue.ed = it.ed
                        issue.auto = it.pageId
                        issue
                    }

                    // On a query's first page, builds the adapter with the current favorites and
                    // downloads, and wires up the callbacks below.
                    if (adapterEditions == null) {
                        adapterEditions =
                            NeoFlipHarpersHorizontalAdapter(
                                ArrayList(lIssue),
                                (con.applicationContext as MavenFlipApp).datasourceReadonly.getFavorites(true),
                                (con.applicationContext as MavenFlipApp).datasourceReadonly.allIssueDownloads,
                                {
                                    // Opening an edition reads it back from the local database by
                                    // edition code to get its publication and access type. A
                                    // non-free edition needs a logged-in user; otherwise the login
                                    // screen opens.
                                    val app = con.applicationContext as MavenFlipApp

                                    val dbIssue = app.datasourceReadonly.getIssueByEd(it.ed)

                                    val publish = app.datasourceReadonly.getPublish(dbIssue.idPublish)

                                    if (!app.isLogin() && !isFree(dbIssue)) {
                                        openLogin()
                                    } else {
                                        NeoFlipHarpersEditionActivity.openEdition(
                                            con,
                                            publish.cd,
                                            it.ed,
                                            null,
                                        )
                                    }
                                },
                                { issue, status ->
                                    val app = con.applicationContext as MavenFlipApp

                                    val dbIssue = app.datasourceReadonly.getIssueByEd(issue.ed)

                                    val publish = app.datasourceReadonly.getPublish(dbIssue.idPublish)

                                    // status is the current favorite state: false adds the
                                    // favorite and true removes it. The adapter's favorite list is
                                    // then reloaded, so its icons match the database.
                                    if (!status) {
                                        app.datasourceWrite.insertFavorite(
                                            publish.cd,
                                            issue.ed,
                                            -1,
                                            issue.capaedicao,
                                            issue.data,
                                            issue.titulo
                                        )
                                    } else {
                                        app.datasourceReadonly.deleteFavorite(publish.cd, issue.ed)
                                    }

                                    recyclerEditions?.let {
                                        (it.adapter as NeoFlipHarpersHorizontalAdapter).apply {
                                            lstFavorite = app.datasourceReadonly.getFavorites(true)
                                        }
                                    }

                                    true
                                },
                                { issue, img, layout ->
                                    val app = con.applicationContext as MavenFlipApp
                                    // Below 100 the edition is not fully downloaded. A download is
                                    // queued only when the controller has none running; otherwise
                                    // a toast asks the user to wait and the progress area is
                                    // hidden. At 100 or more the button offers deletion instead.
                                    val ctrl = app.downloaderController as PdfController

                                    val dbIssue = app.datasourceReadonly.getIssueByEd(issue.ed)

                                    if (dbIssue.downloadStatus < 100) {
                                        if (ctrl.hasDownload()) {
                                            Toast.makeText(con, "Aguarde o download em andamento", Toast.LENGTH_LONG).show()

                                            layout.visibility = View.GONE
                                        } else {
                                            ctrl.addIssueForDownload(dbIssue.dbId)
                                        }
                                    } else {
                                        deleteEdition(issue, img)
                                    }

                                    true
                                },
                                { issue, img, layout, progress ->
                                    setDownloadStatus(issue, img, layout, progress)
                                },
                                { issue, img, layout ->
                                    cancelDownload(issue, img, layout)
                                },
                                {
                                    // When the adapter hands back the indicator currently tracked,
                                    // the three tracked views are dropped, so later events no
                                    // longer touch that row.
                                    if (it == progressTemp) {
                                        progressTemp = null
                                        imgTemp = null
                                        layoutTemp = null
                                    }
                                }
                            )

                        // Adapter and horizontal layout manager are set once per query, and
                        // appended pages reuse both.
                        recyclerEditions?.let {
                            it.visibility = View.VISIBLE
                            it.adapter = adapterEditions
                            it.layoutManager = LinearLayoutManager(con, LinearLayoutManager.HORIZONTAL, false)
                        }

                        // Total pages is read only from a query's first page.
                        pageCountEditions = it.totalPages
                    } else {
                        // Later pages are appended to the existing list, and the whole list is
                        // redrawn.
                        adapterEditions?.lstIssue?.addAll(lIssue)
                        adapterEditions?.notifyDataSetChanged()
                    }

                    txtStatusEditions?.visibility = View.GONE
                }

                // The editions search counts as one of the two loads, whether or not editions were
                // found.
                checkStatusLoading()
            }

        modelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        val modelNews = modelFactory.create(NewsViewModel::class.java)
        // The news search takes no page, so each call returns one list that replaces the previous
        // adapter.
        val dataNews = modelNews.search(txtSearch)
        dataNews.observe(this) {
            val lstNews = it ?: emptyList()

            if (lstNews.isNotEmpty()) {
                // Tapping a news item opens a detail fragment, which receives the item under the
                // key news.
                val adapterNews = NeoFlipHarpersListNewsAdapter(ArrayList(lstNews), {
                    val f = NeoFlipHarpersNewsDetailFragment()

                    val args = Bundle()
                    args.putSerializable("news", it)
                    f.arguments = args

                    showFragment(f)
                })

                recyclerNews?.let {
                    it.visibility = View.VISIBLE
                    it.adapter = adapterNews
                    it.layoutManager = LinearLayoutManager(this)
                }

                txtStatusNews?.visibility = View.GONE
            } else {
                txtStatusNews?.visibility = View.VISIBLE
                recyclerNews?.visibility = View.GONE
            }

            // Second completion; together with the editions one, this hides the progress view.
            checkStatusLoading()
        }
    }

    private fun openLogin() {
        // With CLEAR_TOP, if the login activity is already in the task, the activities above it
        // are finished and it is brought back instead of stacking a new one.
        val it = Intent(this, NeoFlipLoginActivity::class.java)
        it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(it)
    }

    private fun isFree(issue: Issue): Boolean {
        // Compares the edition's access type, lowercased in the device locale, with the free type
        // from resources. Any other value means the edition needs login.
        return issue.acesso.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)
    }

    private fun checkStatusLoading() {
        progressBar?.let {
            // Example: searchEditions sets the tag to 0, the editions result makes it 1, the news
            // result makes it 2, and the view hides. The tag must already hold an Int, as set by
            // searchEditions.
            it.tag = (it.tag as Int) + 1

            if (it.tag == 2) {
                it.visibility = View.GONE
            }
        }
    }

    // region [:: [DOWNLOAD ::]
    private var progressTemp: CircularProgressIndicator? = null
    /**
     * progressTemp, imgTemp and layoutTemp describe one edition row at a time: the last one passed
     * to setDownloadStatus. Only that row receives progress events, and starting another download
     * display replaces it.
     */
    private var imgTemp: ImageView? = null
    private var layoutTemp: ViewGroup? = null

    private fun cancelDownload(
        issue: Issue,
        imgDownload: ImageView,
        layoutDownload: ViewGroup,
    ) {
        // Looks up the database id from the edition code and cancels that download. It then
        // restores the row by hiding the progress area and showing the download icon again.
        val app = application as MavenFlipApp
        val dbIssue = app.datasourceReadonly.getIssueByEd(issue.ed)

        val ctrl = app.downloaderController as PdfController
        ctrl.cancelDownloadIssue(dbIssue.dbId)

        layoutDownload.visibility = View.GONE

        imgDownload.visibility = View.VISIBLE
        imgDownload.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_neoflip_harpers_download))
    }

    private fun setDownloadStatus(
        issue: Issue,
        imgDownload: ImageView,
        layoutDownload: ViewGroup,
        progress: CircularProgressIndicator?,
    ) {
        // Remembers this row as the tracked one. The indicator's tag holds the edition code that
        // onEvent matches against event.ed.
        progressTemp = progress
        imgTemp = imgDownload
        layoutTemp = layoutDownload

        progressTemp?.tag = issue.ed
        // The indicator stays at 0 until the first event for this edition arrives.
        progressTemp?.progress = 0

        imgTemp?.visibility = View.GONE

        layoutTemp?.visibility = View.VISIBLE
    }

    /**
     * Runs on the main thread because it changes views, and ignores events for other editions. At
     * 100 percent the matching row switches to the remove icon, and the adapter gets the fresh
     * download list. Below 100 only the indicator's value moves.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventDownloadUpdated?) {
        event?.let { e ->
            if (e.percent == 100) {
                progressTemp?.let {
                    if (it.tag as String == e.ed) {
                        imgTemp?.visibility = View.VISIBLE
                        imgTemp?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_neoflip_harpers_remove_edition))

                        layoutTemp?.visibility = View.GONE

                        val con = this

                        val app = con.application as MavenFlipApp

                        (adapterEditions)?.let {
                            it.lstDownload = app.datasourceReadonly.allIssueDownloads
                        }
                    }
                }
            } else {
                progressTemp?.let {
                    if ((it.tag != null) && (it.tag as String == e.ed)) {
                        progressTemp?.progress = e.percent
                    }
                }
            }
        }
    }

    private fun deleteEdition(
        issue: Issue,
        img: ImageView,
    ) {
        // Deletion is confirmed first. The dialog cannot be dismissed with back or an outside tap,
        // and the negative button only closes it.
        AlertDialog.Builder(this).apply {
            setTitle("Edição")
            setMessage("Deseja remover a edição?")
            setPositiveButton("Sim") { dialog, which ->
                val app = application as MavenFlipApp
                val dbIssue = app.datasourceReadonly.getIssueByEd(issue.ed)
                // Deletes by database id. The row then shows the download icon again, and the
                // adapter's download list is refreshed.
                app.deleteIssue(dbIssue.dbId)
                img.setImageDrawable(ContextCompat.getDrawable(this@NeoFlipHarpersGlobalSearchActivity, R.drawable.ic_neoflip_harpers_download))

                adapterEditions?.lstDownload = app.datasourceReadonly.allIssueDownloads
            }
            setNegativeButton("Não, vou manter") { dialog, which ->

            }
            setCancelable(false)
        }.show()
    }
    // endregion

    // region [:: [navigation-fragments] ::]
    private fun showFragment(fragment: Fragment) {
        // The detail fragment takes over the screen: the search area hides, and its inputs stay
        // disabled until backSearch.
        layoutSearch?.visibility = View.GONE
        fragmentContent?.visibility = View.VISIBLE
        txtSearch?.isEnabled = false
        imgSearch?.isEnabled = false
        imgVoice?.isEnabled = false

        // replace leaves only this fragment in the container, and the transaction is not put on
        // the back stack.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContent, fragment)
            .commit()
    }

    private fun backSearch() {
        // Only visibility and input state change here. The fragment stays in the hidden container
        // until the next showFragment replaces it.
        fragmentContent?.visibility = View.GONE
        layoutSearch?.visibility = View.VISIBLE
        txtSearch?.isEnabled = true
        imgSearch?.isEnabled = true
        imgVoice?.isEnabled = true
    }
    // endregion

    companion object {
        /**
         * Entry point for other screens; it needs no extras.
         */
        fun openSearch(context: Context) {
            context.startActivity(Intent(context, NeoFlipHarpersGlobalSearchActivity::class.java))
        }
    }
}
