/*
 * Shows a screen of edition cards split into a downloaded section and a favorited section, with
 * three toggle buttons that show one section or both. onCreateView binds the views, and
 * onViewCreated subscribes to download-progress events, wires the buttons, builds both grids from
 * the app's datasource, picks the colors and paints the buttons. Each grid gets its own
 * NeoFlipHarpersListEditionAdapter, fed with lambdas for row, star, cloud, progress and cancel
 * clicks. The progressTemp, imgTemp and layoutTemp fields track the one card that shows download
 * progress: setDownloadStatus fills them, onEvent updates them, and the cancel callback clears
 * them. Any favorite or delete action rebuilds both grids so they stay consistent.
 */
package com.maven.mavenflip.view.fragment.neoflipHarpers

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListEditionAdapter
import java.io.File
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NeoFlipHarpersListFavoriteDownloadFragment : Fragment() {
    private var btnAll: Button? = null
    private var btnDownloads: Button? = null
    private var btnFavorites: Button? = null
    /**
     * Button colors stay 0 (fully transparent) until setDarkMode runs, and setButton and
     * statusButtons read them, so setDarkMode must run before the first statusButtons call.
     */
    private var colorBack: Int = 0
    private var colorBackSelected: Int = 0
    /**
     * Stroke color shared by every button drawn in setButton; setDarkMode sets it to the
     * unselected background in dark mode and to the text color in light mode.
     */
    private var colorStroke = 0
    private var colorText: Int = 0
    private var colorTextSelected: Int = 0
    /**
     * The three *Temp fields belong to a single card at a time: the one whose download progress is
     * being shown. They are set together in setDownloadStatus and cleared together by the
     * cancel-temp callback.
     */
    private var imgTemp: ImageView? = null
    private var layoutDownload: ViewGroup? = null
    private var layoutFavorite: ViewGroup? = null
    private var layoutTemp: ViewGroup? = null
    /**
     * Its tag holds the edition id (ed) of the tracked card, which onEvent compares against each
     * event's ed.
     */
    private var progressTemp: CircularProgressIndicator? = null
    private var recyclerDownload: RecyclerView? = null
    private var recyclerFavorite: RecyclerView? = null
    private var txtDownloadNotFound: TextView? = null
    private var txtFavoriteNotFound: TextView? = null
    private var txtTotalMB: TextView? = null
    /**
     * Starts at All, so the first statusButtons call highlights btnAll; the section layouts change
     * visibility only when a button is clicked.
     */
    private var flag = FavoriteDownloadSearchFlag.All

    private enum class FavoriteDownloadSearchFlag {
        Download,
        Favorite,
        All
    }

    /**
     * Adjusts the toolbar only when hosted by NeoFlipMainActivity; with any other host this does
     * nothing beyond the super call.
     */
    override fun onResume() {
        super.onResume()
        if (requireActivity() is NeoFlipMainActivity) {
            val activity = requireActivity() as NeoFlipMainActivity
            activity.hideShowRightButtons(showSearch = true)
            activity.setBottomLineToolbar(isVisible = true)
        }
    }

    override
    fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View =
            inflater.inflate(R.layout.fragment_neo_flip_harpers_list_favorite_download, container, false)
        // Binds the view fields before the view is returned, so that onViewCreated and everything
        // it calls find them set.
        this.loadObjects(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration happens once per view creation, but unregistering happens in onDestroy.
        // Recreating the view while the fragment is on the back stack finds it still registered,
        // so registration is skipped in that case.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        // Order matters here: listeners first, then both grids, then colors, and statusButtons
        // last because it paints with the colors setDarkMode has just computed.
        setup()
        loadDownloads()
        loadFavorites()
        setDarkMode()
        statusButtons()
    }

    /**
     * Drops the event subscription and the bound views; the *Temp fields are cleared elsewhere, by
     * the cancel-temp callback.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this);
        btnAll = null;
        btnFavorites = null;
        btnDownloads = null;
        recyclerFavorite = null;
        recyclerDownload = null;
        txtFavoriteNotFound = null;
        txtDownloadNotFound = null;
        layoutFavorite = null;
        layoutDownload = null;
        txtTotalMB = null;
    }

    /**
     * Being sticky, the last EventDownloadUpdated posted before registration is delivered right
     * after register(); MAIN mode runs this on the UI thread, so views can be touched directly.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventDownloadUpdated?) {
        if (event != null) {
            // A percent of 100 marks a finished download, but it is acted on only when the tracked
            // indicator's tag equals event.ed; events for other editions are ignored.
            if (event.percent == 100) {
                if (progressTemp != null && progressTemp?.tag as String == event.ed) {
                    // The cloud icon comes back as the remove icon and the progress layout is
                    // hidden, then the downloads grid is rebuilt to include the new edition.
                    imgTemp?.visibility = View.VISIBLE
                    imgTemp?.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_neoflip_harpers_remove_edition
                        )
                    )
                    layoutTemp?.visibility = View.GONE
                    loadDownloads()

                    // The favorites grid is not rebuilt; only its adapter's download list is
                    // replaced, so its cards can reflect the newly downloaded edition.
                    val adapter: NeoFlipHarpersListEditionAdapter? =
                        recyclerFavorite?.adapter as NeoFlipHarpersListEditionAdapter?
                    adapter?.lstDownload =
                        ((requireActivity().application) as MavenFlipApp).datasourceReadonly.allIssueDownloads
                }
            } else if (progressTemp?.tag != null && (progressTemp?.tag as String) == event.ed) {
                progressTemp?.setProgress(event.percent);
            }
        }
    }

    /**
     * Selected and unselected colors are swapped between the two modes: in dark mode a selected
     * button is white with dark text, in light mode it is dark with white text.
     */
    fun setDarkMode() {
        if (DarkModeUtil.isDarkMode(requireContext())) {
            colorBackSelected = ContextCompat.getColor(requireContext(), android.R.color.white);
            colorTextSelected = Color.parseColor("#303030");
            colorBack = Color.parseColor("#323232");
            colorText = ContextCompat.getColor(requireContext(), android.R.color.white);
            colorStroke = colorBack;
        } else {
            colorBackSelected = Color.parseColor("#303030");
            colorTextSelected = ContextCompat.getColor(requireContext(), android.R.color.white);
            colorBack = ContextCompat.getColor(requireContext(), android.R.color.white);
            colorText = Color.parseColor("#303030");
            colorStroke = colorText;
        }

        // getView() is null before onCreateView returns, so the call is skipped then; the cast
        // assumes the inflated root is a ViewGroup, and the frameText and frameImage ids are
        // passed along to DarkModeUtil.
        view?.let {
            DarkModeUtil.setDarkMode(
                requireContext(),
                it as ViewGroup,
                listOf(R.id.frameText, R.id.frameImage)
            );
        }
    }

    /**
     * Formats the total size of the app's external Downloads directory. The prefix index is the
     * position of the highest set bit divided by 10. Example: 1536 bytes has its highest bit at
     * 10, giving index 1, and 1536 / 1024 yields "1.5 KB". For 5,000,000 bytes the bit is 22,
     * giving index 2, and 5000000 / 1048576 yields "4.8 MB". A missing directory yields "0 B".
     */
    private fun calculateTotalMB(): String {
        val size = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let {
            dirSize(
                it
            )
        } ?: 0L
        if (size < 1024L) return "$size B";
        // Binary prefix index: 1 = K, 2 = M, 3 = G, ...
        val digitGroups = (63 - java.lang.Long.numberOfLeadingZeros(size)) / 10
        // String.format uses the default locale here, so the decimal separator may print as a
        // comma.
        return String.format(
            "%.1f %sB",
            size.toDouble() / (1L shl digitGroups * 10),
            " KMGTPE"[digitGroups]
        )
    }

    /**
     * Recursively sums the byte lengths of every file below dir; a directory that does not exist
     * adds 0.
     */
    private fun dirSize(dir: File): Long {
        Log.d("Debug", "Dir->" + dir.absolutePath)
        var result: Long = 0;

        if (dir.exists()) {
            val fileList: Array<File> = dir.listFiles();
            for (file in fileList) {
                // Recursive call if it's a directory
                if (file.isDirectory) {
                    result += dirSize(file);
                } else {
                    // Sum the file size in bytes
                    result += file.length();
                }
            }
        }
        return result; // return the directory size
    }

    /**
     * Each button sets the flag, repaints all three buttons and toggles sections: Downloads shows
     * only the download layout, Favorites only the favorite layout, All shows both.
     */
    private fun setup() {
        btnDownloads?.setOnClickListener { view ->
            flag = FavoriteDownloadSearchFlag.Download
            statusButtons()
            layoutFavorite?.visibility = View.GONE
            layoutDownload?.visibility = View.VISIBLE
        }

        btnFavorites?.setOnClickListener { view ->
            flag = FavoriteDownloadSearchFlag.Favorite
            statusButtons()
            layoutFavorite?.visibility = View.VISIBLE
            layoutDownload?.visibility = View.GONE
        }

        btnAll?.setOnClickListener { view ->
            flag = FavoriteDownloadSearchFlag.All;
            statusButtons();
            layoutFavorite?.visibility = View.VISIBLE;
            layoutDownload?.visibility = View.VISIBLE;
        }
    }

    /**
     * Exactly one button, the one matching flag, gets the selected colors and the other two get
     * the normal ones; the null checks skip buttons that are not bound.
     */
    fun statusButtons() {
        when (flag) {
            FavoriteDownloadSearchFlag.Download -> {
                if (btnDownloads != null) {
                    setButton(btnDownloads!!, colorBackSelected, colorTextSelected);
                }

                if (btnFavorites != null) {
                    setButton(btnFavorites!!, colorBack, colorText);
                }

                if (btnAll != null) {
                    setButton(btnAll!!, colorBack, colorText)
                }
            }

            FavoriteDownloadSearchFlag.Favorite -> {
                if (btnDownloads != null) {
                    setButton(btnDownloads!!, colorBack, colorText);
                }

                if (btnFavorites != null) {
                    setButton(btnFavorites!!, colorBackSelected, colorTextSelected);
                }

                if (btnAll != null) {
                    setButton(btnAll!!, colorBack, colorText);
                }
            }

            FavoriteDownloadSearchFlag.All -> {
                if (btnDownloads != null) {
                    setButton(btnDownloads!!, colorBack, colorText);
                }

                if (btnFavorites != null) {
                    setButton(btnFavorites!!, colorBack, colorText);
                }

                if (btnAll != null) {
                    setButton(btnAll!!, colorBackSelected, colorTextSelected);
                }
            }
        }
    }

    /**
     * A new GradientDrawable is made per call, so no two buttons share a background; the 8 radius
     * and 1 stroke width are in pixels.
     */
    private fun setButton(btn: Button, colorBack: Int, colorText: Int) {
        val shape = GradientDrawable()
        shape.setColor(colorBack)
        shape.cornerRadius = 8F
        shape.setStroke(1, colorStroke)
        btn.setBackground(shape)
        btn.setTextColor(colorText)
    }

    /**
     * Rebuilds the downloads grid with a new adapter on every call. Favorites from both
     * getFavorites(true) and getFavorites(false) are merged so the adapter can mark starred cards,
     * and the download list is passed both as the items and as the download-state list. The total
     * size is refreshed even when the list is empty.
     */
    private fun loadDownloads() {
        val app = ((requireActivity().application) as MavenFlipApp)
        val datasource = app.datasourceReadonly
        val fav = datasource.getFavorites(true)
        fav.addAll(datasource.getFavorites(false))
        val allIssueDownloads = datasource.allIssueDownloads;
        if (allIssueDownloads!!.isNotEmpty()) {
            //set click on row
            val onItemClickDownload: (issue: Issue) -> Unit =
                { issue ->
                    if (!app.isLogin() && !isFree(issue)) {
                        openLogin()
                    } else {
                        gotoEdition(
                            issue.cd,
                            issue.ed,
                            null
                        )
                    }
                };

            //set click on star
            val onClickSetFavorite: (issue: Issue, showAlert: Boolean) -> Boolean =
                { issue, showAlert ->
                    if (!app.datasourceReadonly.isFavorite(
                            issue.cd, issue.ed
                        )
                    ) {
                        app.datasourceReadonly.insertFavorite(
                            issue.cd,
                            issue.ed,
                            -1,
                            issue.capaedicao,
                            issue.data,
                            issue.titulo
                        )
                    } else {
                        app.datasourceReadonly.deleteFavorite(issue.cd, issue.ed, -1)
                    }
                    loadFavorites()
                    loadDownloads()
                    true
                }

            //click on cloud
            val onClickDownload: (issue: Issue, imgDownload: ImageView, layoutDownload: ViewGroup) -> Boolean =
                { issue, imgDownload, layoutDownload ->

                    if (app.datasourceReadonly.getIssueByEd(issue.ed).downloadStatus == 100) {
                        val builder = AlertDialog.Builder(requireContext())
                        builder.setMessage(getString(R.string.neoflip_wish_delete))
                            .setPositiveButton(getString(R.string.neoflip_delete),
                                DialogInterface.OnClickListener { dialog, id ->
                                    app.deleteIssue(issue.dbId)
                                    recyclerDownload?.let {
                                        (it.adapter as NeoFlipHarpersListEditionAdapter).lstDownload =
                                            (requireActivity().application as MavenFlipApp).datasourceReadonly.allIssueDownloads
                                        imgDownload.setImageDrawable(
                                            ContextCompat.getDrawable(
                                                requireContext(),
                                                R.drawable.ic_neoflip_harpers_download
                                            )
                                        )
                                    }
                                    loadDownloads()
                                    loadFavorites()
                                })
                            .setNegativeButton(R.string.cancel,
                                DialogInterface.OnClickListener { dialog, id ->
                                    recyclerDownload?.let {
                                        // Cancelling deletes nothing and makes the adapter rebind
                                        // its rows from unchanged data.
                                        it.adapter?.notifyDataSetChanged()
                                    }
                                })
                        // Create the AlertDialog object and show it
                        builder.create()
                        builder.show();
                    }
                    true
                }

            // Makes the clicked card the single tracked progress card, replacing any earlier one.
            val onClickSetProgress: (issue: Issue, imgDownload: ImageView, layoutDownload: ViewGroup, progress: CircularProgressIndicator) -> Unit =
                { issue, imgDownload, layoutDownload, progress ->
                    setDownloadStatus(issue, imgDownload, layoutDownload, progress)
                }

            val onClickCancelDownload: (issue: Issue, imgDownload: ImageView, layoutDownload: ViewGroup) -> Unit =
                { issue, imgDownload, layoutDownload ->
                    cancelDownload(issue, imgDownload, layoutDownload)
                }

            // Clears the tracked card only when the indicator passed in is the tracked one, so
            // cancelling some other card does not stop progress updates for the active download.
            val onClickCancelDownloadTemp: (progress: CircularProgressIndicator) -> Unit =
                { progress ->
                    if (progress == progressTemp) {
                        this.progressTemp = null;
                        this.layoutTemp = null;
                        this.imgTemp = null;
                    }
                }

            // Two-column grid; the adapter holds the lambdas above, so every click comes back into
            // this fragment.
            val adapter = NeoFlipHarpersListEditionAdapter(
                allIssueDownloads,
                fav,
                allIssueDownloads,
                onItemClickDownload,
                onClickSetFavorite,
                onClickDownload,
                onClickSetProgress,
                onClickCancelDownload,
                onClickCancelDownloadTemp
            )
            txtDownloadNotFound?.visibility = View.GONE;
            recyclerDownload?.visibility = View.VISIBLE;
            recyclerDownload?.adapter = adapter;
            recyclerDownload?.layoutManager = GridLayoutManager(
                requireContext(),
                2
            )
        } else {
            recyclerDownload?.visibility = View.GONE;
            txtDownloadNotFound?.visibility = View.VISIBLE;
        }
        txtTotalMB?.text = calculateTotalMB();
    }

    /**
     * Rebuilds the favorites grid. Favorite records from both getFavorites flags are merged and
     * each one becomes a new Issue: its dbId is looked up by ed, and the favorite's page is
     * carried in the auto field.
     */
    private fun loadFavorites() {
        val app = ((requireActivity().application) as MavenFlipApp)
        val datasource = app.datasourceReadonly
        val myFavorites = datasource.getFavorites(true)

        myFavorites.addAll(datasource.getFavorites(false))
        if (!myFavorites.isNullOrEmpty()) {
            val allIssueDownloads = datasource.allIssueDownloads;
            var listIssue = ArrayList<Issue>(myFavorites.size)
            myFavorites.forEach {
                var favoriteIssue = Issue()
                // The dbId found here is what the download and delete paths later use to identify
                // the edition.
                val dbId: Int = datasource.getIssueByEd(it.ed).dbId
                favoriteIssue.cd = it.cd;
                favoriteIssue.dbId = dbId;
                favoriteIssue.capaedicao = it.imageUrl;
                favoriteIssue.titulo = it.title;
                favoriteIssue.data = it.date;
                favoriteIssue.ed = it.ed;
                // Example: a favorite saved at page 12 gives auto = 12, and a row click then opens
                // the edition at page 12.
                favoriteIssue.auto = it.page;
                listIssue.add(favoriteIssue);
            }

            val myIssues = ArrayList(listIssue)

            //set click on row
            val onItemClickFavorite: (issue: Issue) -> Unit =
                { issue ->
                    if (!app.isLogin() && !isFree(issue)) {
                        openLogin()
                    } else {
                        gotoEdition(
                            issue.cd,
                            issue.ed,
                            if (issue.auto == 1 || issue.auto == -1) null else issue.auto
                        )
                    }
                };

            //set click on star
            val onClickSetFavorite: (issue: Issue, showAlert: Boolean) -> Boolean =
                { issue, showAlert ->

                    if (app.datasourceReadonly.isFavorite(
                            issue.cd, issue.ed, issue.auto
                        )
                    ) {
                        val dialog = android.app.AlertDialog.Builder(context).create()
                        dialog.setTitle("Desmarcar Favorito")
                        dialog.setMessage("Deseja realmente desmarcar este favorito?")
                        dialog.setButton(
                            android.app.AlertDialog.BUTTON_NEGATIVE,
                            "Não"
                        ) { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                        }
                        dialog.setButton(
                            android.app.AlertDialog.BUTTON_POSITIVE,
                            "Sim"
                        ) { dialog: DialogInterface, _: Int ->
                            app.datasourceReadonly.deleteFavorite(issue.cd, issue.ed, issue.auto)
                            // Both grids are rebuilt after removal so the downloads grid's stars
                            // match.
                            loadFavorites()
                            loadDownloads()
                            dialog.dismiss()
                        }
                        dialog.show()
                    }
                    true
                }

            //click on cloud
            val onClickDownload: (issue: Issue, imgDownload: ImageView, layoutDownload: ViewGroup) -> Boolean =
                { issue, imgDownload, layoutDownload ->

                    if (app.datasourceReadonly.getIssueByEd(issue.ed).downloadStatus == 100) {
                        val builder = AlertDialog.Builder(requireContext())
                        builder.setMessage(getString(R.string.neoflip_wish_delete))
                            .setPositiveButton(getString(R.string.neoflip_delete),
                                DialogInterface.OnClickListener { dialog, id ->
                                    app.deleteIssue(issue.dbId)
                                    recyclerFavorite?.let {
                                        (it.adapter as NeoFlipHarpersListEditionAdapter).lstDownload =
                                            (requireActivity().application as MavenFlipApp).datasourceReadonly.allIssueDownloads
                                        imgDownload.setImageDrawable(
                                            ContextCompat.getDrawable(
                                                requireContext(),
                                                R.drawable.ic_neoflip_harpers_download
                                            )
                                        )
                                        // After deletion only the downloads grid is rebuilt here,
                                        // and only when the favorites grid is still bound.
                                        loadDownloads()
                                    }
                                })
                            .setNegativeButton(R.string.cancel,
                                DialogInterface.OnClickListener { dialog, id ->
                                    recyclerFavorite?.let {
                                        it.adapter?.notifyDataSetChanged()
                                    }
                                })
                        // Create the AlertDialog object and show it
                        builder.create()
                        builder.show();
                    } else {
                        var pdfcontroller: PdfController =
                            (app.downloaderController as PdfController)
                        // Only one download runs at a time: while PdfController reports one in
                        // progress, the user is told to wait and this card's progress layout is
                        // hidden instead of queueing another.
                        if (pdfcontroller.hasDownload()) {
                            Toast.makeText(
                                requireContext(),
                                "Aguarde download em andamento",
                                Toast.LENGTH_LONG
                            )
                                .show();
                            layoutDownload.visibility = View.GONE
                        } else {
                            pdfcontroller.addIssueForDownload(issue.dbId);
                        }
                    }
                    true
                }

            val onClickSetProgress: (issue: Issue, imgDownload: ImageView, layoutDownload: ViewGroup, progress: CircularProgressIndicator) -> Unit =
                { issue, imgDownload, layoutDownload, progress ->
                    setDownloadStatus(issue, imgDownload, layoutDownload, progress)
                }

            val onClickCancelDownload: (issue: Issue, imgDownload: ImageView, layoutDownload: ViewGroup) -> Unit =
                { issue, imgDownload, layoutDownload ->
                    cancelDownload(issue, imgDownload, layoutDownload)
                }

            val onClickCancelDownloadTemp: (progress: CircularProgressIndicator) -> Unit =
                { progress ->
                    if (progress == progressTemp) {
                        this.progressTemp = null;
                        this.layoutTemp = null;
                        this.imgTemp = null;
                    }
                }
            // Items are the Issues built above, with the raw favorite records and the current
            // downloads for marking each card's state.
            val adapter = NeoFlipHarpersListEditionAdapter(
                myIssues,
                myFavorites,
                allIssueDownloads!!,
                onItemClickFavorite,
                onClickSetFavorite,
                onClickDownload,
                onClickSetProgress,
                onClickCancelDownload,
                onClickCancelDownloadTemp
            )

            txtFavoriteNotFound?.visibility = View.GONE;
            recyclerFavorite?.visibility = View.VISIBLE;
            recyclerFavorite?.adapter = adapter;
            recyclerFavorite?.layoutManager = GridLayoutManager(
                requireContext(),
                2
            )
        } else {
            recyclerFavorite?.visibility = View.GONE;
            txtFavoriteNotFound?.visibility = View.VISIBLE;
        }
    }

    /**
     * Asks the download controller to cancel by dbId and puts the card back to its download icon;
     * clearing the tracked *Temp fields is left to the cancel-temp callback.
     */
    private fun cancelDownload(
        issue: Issue,
        imgDownload: ImageView,
        layoutDownload: ViewGroup
    ) {
        var pc: PdfController =
            (requireActivity().application as MavenFlipApp).downloaderController as PdfController;
        pc.cancelDownloadIssue(issue.dbId);
        layoutDownload.visibility = View.GONE
        imgDownload.visibility = View.VISIBLE
        imgDownload.setImageDrawable(
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.ic_neoflip_harpers_download
            )
        )
    }


    /**
     * Overwrites the tracked trio, so only the most recently started card receives updates in
     * onEvent. Tagging the indicator with issue.ed is what lets onEvent match events to it, and
     * progress restarts at 0 with the cloud icon hidden.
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
        progressTemp?.tag = issue.ed
        progressTemp?.progress = 0
        imgTemp?.visibility = View.GONE
        layoutTemp?.visibility = View.VISIBLE
    }

    /**
     * A null pageId leaves the choice of start page to NeoFlipHarpersEditionActivity.openEdition.
     */
    private fun gotoEdition(cd: String, ed: String, pageId: Int?) {
        NeoFlipHarpersEditionActivity.openEdition(requireContext(), cd, ed, pageId)
    }

    private fun openLogin() {
        val it: Intent = Intent(
            context,
            NeoFlipLoginActivity::class.java
        )
        // With CLEAR_TOP, if a login activity is already in the task, the activities above it are
        // finished and it is brought to the front instead of a new one stacking up.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(it)
    }

    private fun isFree(issue: Issue): Boolean {
        // Only the access value is lowercased, with the default locale; the resource string is
        // compared exactly as it is stored.
        return issue.acesso.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)
    }

    /**
     * The target types come from the field declarations; the *Temp fields are not bound here,
     * because they point at views inside adapter cards.
     */
    private fun loadObjects(view: View) {
        btnAll = view.findViewById(R.id.btnAll)
        btnFavorites = view.findViewById(R.id.btnFavorites)
        btnDownloads = view.findViewById(R.id.btnDownloads)
        recyclerFavorite = view.findViewById(R.id.recyclerFavorite)
        recyclerDownload = view.findViewById(R.id.recyclerDownload)
        txtFavoriteNotFound = view.findViewById(R.id.txtFavoriteNotFound)
        txtDownloadNotFound = view.findViewById(R.id.txtDownloadNotFound)
        layoutFavorite = view.findViewById(R.id.layoutFavorite)
        layoutDownload = view.findViewById(R.id.layoutDownload)
        txtTotalMB = view.findViewById(R.id.txtTotalMB)
    }
}
