/*
 * Builds a home screen that features the newest issue of the first publication as a large cover,
 * adds a horizontal row of that publication's next issues, the three latest news items, and one
 * inflated section per further publication. setup fills all of this from the app's read-only
 * datasource and wires each click to open, favorite, share, download or delete an issue. setup
 * runs once the view is created and again on every EventUpdatedCompleted event. Download progress
 * events update either the cover's indicator or the single list row last recorded by
 * setDownloadStatus. View references are looked up in onCreateView. EventBus registration follows
 * onResume and onPause.
 */
package com.maven.mavenflip.view.fragment.neoflipHarpers

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.facebook.FacebookSdk
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersMainActivity
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersHorizontalAdapter
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListNewsAdapter
import com.maven.mavenflip.viewmodel.NewsViewModel

import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Views are looked up once in onCreateView through setObjects; every later use goes through a
 * null-safe call, so handlers that fire after onDestroyView do nothing to the UI.
 */
class NeoFlipHarpersHomeFragment : Fragment() {

    private var recyclerLastEditions: RecyclerView? = null
    private var recyclerNews: RecyclerView? = null
    private var txtHomeLastEdition: TextView? = null
    private var txtHomeLastEditionTitleMagazine: TextView? = null
    private var txtHomeLastEditionTitleEdition: TextView? = null
    private var txtHomeLastEditionTitleEditionNumber: TextView? = null
    private var txtLastEditionMagazineDescription: TextView? = null
    private var btnOpen: Button? = null
    private var layoutMain: ViewGroup? = null
    private var imgCover: ImageView? = null
    private var imgCoverOptions: ImageButton? = null
    private var layoutOptions: ViewGroup? = null
    private var frameText: ViewGroup? = null
    private var frameImage: ViewGroup? = null
    private var txtSeeMore: TextView? = null
    private var txtSeeMoreNews: TextView? = null
    private var progressBar: ViewGroup? = null
    /**
     * The featured issue, which is the first issue of the first publication. Cover clicks,
     * options, favorite, share and download handlers all read it, and the download event handler
     * compares against its ed.
     */
    private var modelCover: Issue? = null
    private var imgFavorite: ImageView? = null
    private var imgShare: ImageView? = null
    private var imgDownload: ImageView? = null
    private var layoutDownload: ViewGroup? = null
    private var progressDownload: CircularProgressIndicator? = null
    /**
     * Separator lines taken from each dynamically inflated publication section, kept so
     * setDarkMode can restyle them.
     */
    private var listLine: ArrayList<View>? = null

    /**
     * These four fields track one list row whose download was last started, as recorded by
     * setDownloadStatus. Only one row is tracked at a time; starting another download overwrites
     * them, and events for the earlier row then no longer reach its views.
     */
    private var progressTemp: CircularProgressIndicator? = null
    private var imgTemp: ImageView? = null
    private var layoutTemp: ViewGroup? = null
    private var adapterTemp: NeoFlipHarpersHorizontalAdapter? = null

    /**
     * Must run before setup, because setup and setDarkMode read these fields and skip any that are
     * still null.
     */
    private fun setObjects(view: View) {
        txtHomeLastEdition = view.findViewById(R.id.txtLastEdition)
        txtHomeLastEditionTitleMagazine = view.findViewById(R.id.txtLastEditionTitleMagazine)
        txtHomeLastEditionTitleEdition = view.findViewById(R.id.txtLastEditionTitleEdition)
        txtHomeLastEditionTitleEditionNumber = view.findViewById(R.id.txtLastEditionTitleEditionNumber)
        txtLastEditionMagazineDescription = view.findViewById(R.id.txtLastEditionMagazineDescription)
        btnOpen = view.findViewById(R.id.btnOpen)
        recyclerLastEditions = view.findViewById(R.id.recyclerLastEditions)
        recyclerNews = view.findViewById(R.id.recyclerNews)
        layoutMain = view.findViewById(R.id.layoutMain)
        imgCoverOptions = view.findViewById(R.id.imgOptions)
        layoutOptions = view.findViewById(R.id.layoutOptions)
        txtSeeMore = view.findViewById(R.id.txtSeeMore)
        imgCover = view.findViewById(R.id.imgCover)
        txtSeeMoreNews = view.findViewById(R.id.txtSeeMoreNews)
        progressBar = view.findViewById(R.id.progressBar)
        imgFavorite = view.findViewById(R.id.imgFavorite)
        imgShare = view.findViewById(R.id.imgShare)
        imgDownload = view.findViewById(R.id.imgDownload)
        layoutDownload = view.findViewById(R.id.layoutDownload)
        progressDownload = view.findViewById(R.id.progress)
        frameText = view.findViewById(R.id.frameText)
        frameImage = view.findViewById(R.id.frameImage)
    }

    /**
     * The view references are dropped in onDestroyView, so they do not outlive the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        progressTemp = null
        imgTemp = null
        layoutTemp = null
        adapterTemp = null
        listLine = null
        frameImage = null
        txtSeeMore = null
        layoutOptions = null
        imgCoverOptions = null
        layoutMain = null
        recyclerLastEditions = null
        recyclerNews = null
        txtHomeLastEdition = null
        txtHomeLastEditionTitleMagazine = null
        txtHomeLastEditionTitleEdition = null
        txtHomeLastEditionTitleEditionNumber = null
        txtLastEditionMagazineDescription = null
        btnOpen = null
        imgCover = null
        txtSeeMoreNews = null
        progressBar = null
        imgFavorite = null
        imgShare = null
        imgDownload = null
        layoutDownload = null
        progressDownload = null
        frameText = null
    }

    /**
     * The layout is inflated without attaching it to the container, which is the usual Fragment
     * contract; the fragment manager adds it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_neo_flip_harpers_home, container, false)
        setObjects(view)
        return view
    }

    /**
     * setup fills the views before setDarkMode runs, because setDarkMode needs modelCover and the
     * inflated separator lines that setup creates.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
        setDarkMode()
    }

    /**
     * Unregistering in onPause pairs with registering in onResume, so no events arrive while the
     * fragment is off screen.
     */
    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        // Both handlers are sticky subscribers, so registering here immediately delivers the last
        // posted event of each type. This makes setup run again on every resume after an update
        // has completed.
        EventBus.getDefault().register(this)
        super.onResume()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventUpdatedCompleted?) {
        // The guard skips a rebuild when the fragment currently has no view, since setup touches
        // views and viewLifecycleOwner.
        if (view != null) {
            setup()
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventDownloadUpdated?) {
        // A 100 percent event finishes a download. The cover is matched first by ed, then the
        // tracked row by the ed stored in its progress indicator's tag. Lower percentages only
        // move the matching progress indicator.
        event ?: return
        if (event.percent == 100) {
            if (modelCover != null && event.ed == modelCover!!.ed) {
                // setDownload reloads the issue from the datasource and switches the cover icon to
                // the remove icon once its stored status is 100.
                setDownload(event.ed)
            } else if (progressTemp != null && progressTemp!!.tag as String == event.ed) {
                // The tracked row shows the remove icon in place of its spinner. Its adapter then
                // gets a fresh list of downloaded issues, so rebinding keeps the finished state.
                imgTemp?.visibility = View.VISIBLE
                imgTemp?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_remove_edition))
                layoutTemp?.visibility = View.GONE

                val app = requireActivity().applicationContext as MavenFlipApp
                adapterTemp?.let {
                    adapterTemp!!.lstDownload = app.datasourceReadonly.allIssueDownloads
                }
            }
        } else {
            if (modelCover != null && event.ed == modelCover!!.ed) {
                progressDownload?.let {
                    progressDownload!!.progress = event.percent
                }
            } else if (progressTemp != null) {
                // The tag is checked for null here because setDownloadStatus is the only place
                // that sets it.
                if (progressTemp!!.tag != null && progressTemp!!.tag as String == event.ed) {
                    progressTemp!!.progress = event.percent
                }
            }
        }
    }

    /**
     * setup assumes at least one publication exists; index 0 is the featured publication and an
     * empty list throws at the next line. A spinner overlay is shown first and hidden once the
     * news LiveData emits.
     */
    private fun setup() {
        val app = requireActivity().applicationContext as MavenFlipApp
        val lstPublish = app.datasourceReadonly.allPublish
        val publish = lstPublish[0]
        progressBar?.let {
            progressBar!!.visibility = View.VISIBLE
            progressBar!!.bringToFront()
        }
        val lstIssue = app.datasourceReadonly.getAllIssue(publish.cd)
        // With no issues for the first publication, the featured cover, its options and the first
        // horizontal row stay unbound. The news list and the other publication sections are still
        // built.
        if (lstIssue.size > 0) {
            modelCover = lstIssue[0]
            imgCover?.let {
                imgCover!!.setOnClickListener { v ->
                    if (app.isLogin || isFree(modelCover!!)) {
                        NeoFlipHarpersEditionActivity.openEdition(requireContext(), publish.cd, modelCover!!.ed, null)
                    } else {
                        openLogin()
                    }
                }

                // Glide decodes the cover image as a bitmap into the cover view; the cover URL
                // comes from the issue's capaedicao field.
                Glide
                    .with(requireContext())
                    .asBitmap()
                    .load(modelCover!!.capaedicao)
                    .into(imgCover!!)
            }
            txtHomeLastEdition?.let {
                txtHomeLastEdition!!.text = modelCover!!.titulo
            }
            txtHomeLastEditionTitleMagazine?.let {
                txtHomeLastEditionTitleMagazine!!.text = publish.titulo ?: ""
            }
            txtHomeLastEditionTitleEdition?.let {
                // The issue's data field is treated as epoch milliseconds and formatted as month
                // and year by DateUtil.
                txtHomeLastEditionTitleEdition!!.text = DateUtil.formatMonthExtendedYear(Date(modelCover!!.data))
            }
            txtHomeLastEditionTitleEditionNumber?.let {
                txtHomeLastEditionTitleEditionNumber!!.text = "N°: " + modelCover!!.numero
            }
            txtLastEditionMagazineDescription?.let {
                txtLastEditionMagazineDescription!!.text = publish.sobre
            }
            // Tapping the options icon toggles the options panel. If the controller reports that
            // the featured issue is already downloading, the progress layout is shown in place of
            // the download icon, so a download started earlier is visible when the panel opens.
            imgCoverOptions?.let {
                imgCoverOptions!!.setOnClickListener { v ->
                    layoutOptions?.let {
                        layoutOptions!!.visibility = if (layoutOptions!!.visibility == View.GONE) {
                            View.VISIBLE
                        } else View.GONE
                    }
                    if (
                        (requireContext().applicationContext as MavenFlipApp)
                            .downloaderController
                            .let {
                                it as PdfController
                            }
                            .isDownloading(modelCover!!.ed)) {
                        layoutDownload?.let {
                            layoutDownload!!.visibility = View.VISIBLE
                        }
                        imgDownload?.let {
                            imgDownload!!.visibility = View.GONE
                        }
                    }
                }
            }
            imgFavorite?.let {
                imgFavorite!!.setOnClickListener { v ->
                    val issue = app.datasourceReadonly.getIssueByEd(modelCover!!.ed)
                    val pub = app.datasourceReadonly.getPublish(issue.idPublish.toInt())
                    val isFavorite = app.datasourceReadonly.isFavorite(pub.cd, issue.ed)
                    if (isFavorite) {
                        app.datasourceReadonly.deleteFavorite(pub.cd, issue.ed, -1)
                    } else {
                        app.datasourceReadonly.insertFavorite(
                            pub.cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo)
                    }
                    // The icon shows the state after the toggle. A favorite that was just removed
                    // gets the star, while a new favorite gets the selected icon tinted with the
                    // fixed colour.
                    val icon = ContextCompat.getDrawable(
                        requireContext(),
                        if (isFavorite) R.drawable.ic_neoflip_nd_star else R.drawable.ic_neoflip_nd_favorite_selected)
                    if (!isFavorite) {
                        icon?.let {
                            DrawableCompat.setTint(icon, Color.parseColor("#c1c334"))
                        }
                    }
                    imgFavorite!!.setImageDrawable(icon)
                }
                // The initial icon uses the opposite mapping of the click handler because it shows
                // the current state. Favorites get the tinted selected icon and others get the
                // star.
                val issue = app.datasourceReadonly.getIssueByEd(modelCover!!.ed)
                val pub = app.datasourceReadonly.getPublish(issue.idPublish.toInt())
                val isFavorite = app.datasourceReadonly.isFavorite(pub.cd, issue.ed)
                val icon = ContextCompat.getDrawable(
                    requireContext(),
                    if (!isFavorite) R.drawable.ic_neoflip_nd_star else R.drawable.ic_neoflip_nd_favorite_selected
                )
                if (isFavorite) {
                    icon?.let {
                        DrawableCompat.setTint(icon, Color.parseColor("#c1c334"))
                    }
                }
                imgFavorite!!.setImageDrawable(icon)
            }
            // Tapping the open panel itself closes it, since a visible panel is hidden and a
            // hidden one cannot be tapped.
            layoutOptions?.let {
                layoutOptions!!.setOnClickListener {
                    if (layoutOptions!!.visibility == View.VISIBLE) {
                        layoutOptions!!.visibility = View.GONE
                    }
                }
            }
            // Cancelling hands the featured issue's database id to the PdfController, hides the
            // progress layout and brings back the icon. setDownload then picks the icon from the
            // issue's stored status.
            layoutDownload?.let { ld ->
                ld.setOnClickListener {
                    app
                        .downloaderController
                        .let {
                            it as PdfController
                            it.cancelDownloadIssue(modelCover!!.dbId)
                        }
                    ld.visibility = View.GONE
                    imgDownload?.let {
                        imgDownload!!.visibility = View.VISIBLE
                    }
                    setDownload(modelCover!!.ed)
                }
            }
            imgDownload?.let { img ->
                setDownload(modelCover!!.ed)
                img.setOnClickListener { v ->
                    val issue = app.datasourceReadonly.getIssueByEd(modelCover!!.ed)
                    // A stored status of exactly 100 means the issue is fully downloaded, so a tap
                    // offers deletion. Any lower value starts a download, resets the indicator to
                    // 0, queues the issue by database id and hides the icon while progress shows.
                    if (issue.downloadStatus == 100) { //deleta
                        deleteEdition(issue, img, null)
                    } else {
                        layoutDownload?.let { ld ->
                            ld.visibility = View.VISIBLE
                        }
                        progressDownload?.let { pg ->
                            progressDownload!!.progress = 0
                        }
                        app
                            .downloaderController
                            .let {
                                it as PdfController
                                it.addIssueForDownload(modelCover!!.dbId)
                            }
                        img.visibility = View.GONE
                    }
                    // This runs right after the branch above. After queueing, the status is still
                    // below 100, so the icon only changes its drawable while it stays hidden.
                    setDownload(modelCover!!.ed)
                }
            }
            imgShare?.let {
                imgShare!!.setOnClickListener { v ->
                    val shareUrl = modelCover!!.linkshare

                    // A plain-text ACTION_SEND intent carries the string resource message followed
                    // by the issue's share link. The chooser lets the user pick the target app,
                    // and the options panel is closed afterwards.
                    val sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        resources.getString(R.string.otherMsg) + " " + shareUrl
                    )
                    startActivity(Intent.createChooser(sendIntent, "Share using generico"))
                    layoutOptions?.let {
                        layoutOptions!!.visibility = View.GONE
                    }
                }
            }
            txtSeeMore?.let {
                txtSeeMore!!.setOnClickListener { v ->
                    showSeeMore("")
                }
            }
            txtSeeMoreNews?.let {
                txtSeeMoreNews!!.setOnClickListener { v ->
                    showSeeMoreNews()
                }
            }
            btnOpen?.let {
                btnOpen!!.setOnClickListener { v ->
                    val publish = lstPublish[0]
                    if (app.isLogin || isFree(modelCover!!)) {
                        NeoFlipHarpersEditionActivity.openEdition(requireContext(), publish.cd, modelCover!!.ed, null)
                    } else {
                        openLogin()
                    }
                }
            }
            // Removing the featured issue makes the horizontal row start at the second issue. For
            // example, 10 issues leave 9, of which the row shows the first 6.
            lstIssue.removeAt(0)

            // Takes at most six items. A list of 4 yields all 4 and a list of 9 yields 6.
            val sublist = lstIssue.subList(0, if (lstIssue.size > 6) 6 else lstIssue.size)
            val listFav = app.datasourceReadonly.getFavorites(true)
            val listDownload = app.datasourceReadonly.allIssueDownloads
            // The count here is taken after the featured issue was removed. The link stays visible
            // only with 7 or more remaining issues, which means 8 or more in total.
            if (lstIssue.size < 7) {
                txtSeeMore?.let {
                    txtSeeMore!!.visibility = View.GONE
                }
            }
            recyclerLastEditions?.let {
                // The adapter gets copies of the first six issues plus snapshots of favorites and
                // downloads. The callbacks that follow handle opening, favorite toggling, starting
                // or deleting a download, recording a row's progress views, and cancelling.
                recyclerLastEditions!!.adapter = NeoFlipHarpersHorizontalAdapter(
                    ArrayList(sublist), listFav, listDownload,
                    { issue ->
                        val idPublish = app.datasourceReadonly.getIssueByEd(issue.ed).idPublish
                        val publish = app.datasourceReadonly.getPublish(idPublish.toInt())
                        if (app.isLogin || isFree(issue)) {
                            goToEdition(publish.cd, issue.ed)
                        } else {
                            openLogin()
                        }
                    },
                    { issue, isFavorite ->
                        val issueRead = app.datasourceReadonly.getIssueByEd(issue.ed)
                        val idPublish = issueRead.idPublish
                        val publish = app.datasourceReadonly.getPublish(idPublish.toInt())
                        if (isFavorite) {
                            app.datasourceReadonly.deleteFavorite(publish.cd, issue.ed)
                        } else {
                            app.datasourceWrite.insertFavorite(publish.cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo)
                        }
                        recyclerLastEditions?.let {

                            (recyclerLastEditions!!.adapter as NeoFlipHarpersHorizontalAdapter)
                                .lstFavorite = app.datasourceReadonly.getFavorites(true)
                        }
                        true
                    },
                    { issue, imgDownload, layoutDownload ->
                        val issueRead = app.datasourceReadonly.getIssueByEd(issue.ed)
                        val downloaderController = app.downloaderController as PdfController
                        // A status below 100 means the issue is not downloaded. While the
                        // controller already has a download running, the user is told to wait and
                        // the adapter is refreshed, which undoes the row's optimistic progress
                        // display. Otherwise the issue is queued. A finished issue opens the
                        // delete confirmation.
                        if (issueRead.downloadStatus < 100) {
                            if (downloaderController.hasDownload()) {
                                Toast.makeText(requireContext(), "Aguarde o download em andamento", Toast.LENGTH_LONG).show()
                                recyclerLastEditions?.adapter?.notifyDataSetChanged()
                            } else {
                                downloaderController.addIssueForDownload(issue.dbId)
                            }
                        } else {
                            recyclerLastEditions?.adapter?.let {
                                deleteEdition(issue, imgDownload, (recyclerLastEditions!!.adapter as NeoFlipHarpersHorizontalAdapter))
                            }
                        }
                        true
                    },
                    { issue, imgDownload, layoutDownload, percentDownload ->
                        recyclerLastEditions?.adapter?.let {
                            setDownloadStatus(issue, imgDownload, layoutDownload, percentDownload,
                                recyclerLastEditions!!.adapter as NeoFlipHarpersHorizontalAdapter)
                        }
                    },
                    { issue, imgDownload, layoutDownload ->
                        cancelDownload(issue, imgDownload, layoutDownload)
                    }, { }
                )
            }
            recyclerLastEditions?.let {
                // Both the featured row and each dynamic section scroll horizontally without
                // reversed layout.
                recyclerLastEditions!!.layoutManager = LinearLayoutManager(
                    requireContext(),
                    RecyclerView.HORIZONTAL,
                    false
                )
            }
        }
        // The factory's create call builds a fresh NewsViewModel on every setup instead of one
        // retained for the fragment, so each rebuild requests the news again.
        val newsViewModel = ViewModelProvider
            .AndroidViewModelFactory.getInstance(requireActivity().application)
            .create(NewsViewModel::class.java)
        // Observing with viewLifecycleOwner ends delivery when the view is destroyed. The spinner
        // is hidden on every emission, including a null one.
        newsViewModel.getListNews(1).observe(viewLifecycleOwner) { itNews ->

            itNews?.let {
                // At most three news items are shown. Lists of 3 or more give 3, and lists of 0 to
                // 2 give all of them.
                val list = itNews.subList(0, if (itNews.size > 2) 3 else itNews.size)
                recyclerNews?.let {
                    // Tapping a news item opens the detail fragment with the item and a returnHome
                    // flag, through the host activity, which must be a NeoFlipHarpersMainActivity.
                    recyclerNews!!.adapter = NeoFlipHarpersListNewsAdapter(ArrayList(list)) { news ->
                        val activity = requireActivity() as NeoFlipHarpersMainActivity

                        val fragment = NeoFlipHarpersNewsDetailFragment()
                        val bundle = Bundle()
                        bundle.putSerializable("news", news)
                        bundle.putBoolean("returnHome", true)
                        fragment.arguments = bundle

                        activity.showFragment(fragment)
                        activity.setNavigationBack()
                    }
                    recyclerNews!!.layoutManager = LinearLayoutManager(requireContext())
                }
            }

            progressBar?.let {
                progressBar!!.visibility = View.GONE
            }
        }

        val listFav = app.datasourceReadonly.getFavorites(true)
        val listDownload = app.datasourceReadonly.allIssueDownloads
        // The inflater comes from the application context supplied by FacebookSdk, and sections
        // are inflated without a parent, so the root layout parameters of the section layout are
        // not applied.
        val inflater = FacebookSdk.getApplicationContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Sections from an earlier setup are removed first; without this each
        // EventUpdatedCompleted rebuild would append duplicate sections.
        removeDynamicViews()
        listLine = ArrayList<View>()
        // Index 0 is skipped because the first publication is already shown as the featured cover
        // and row.
        for (i in 1 until lstPublish.size) {
            val view = inflater.inflate(R.layout.view_neoflip_harpers_home_editions, null)

            val txtTitle = view.findViewById<TextView>(R.id.txtTitleLastedEditions)
            val recycler = view.findViewById<RecyclerView>(R.id.recyclerLastEditions)
            val txtSeeMore = view.findViewById<TextView>(R.id.txtSeeMore)
            val line = view.findViewById<View>(R.id.viewLine)
            val pub = lstPublish[i]
            val list = app.datasourceReadonly.getAllIssue(pub.cd)

            listLine!!.add(line)

            txtTitle.text = pub.titulo
            txtSeeMore.tag = pub.cd
            // The publication code is kept in the link's tag and read back in the click handler to
            // open that publication's full list.
            txtSeeMore.setOnClickListener { v -> showSeeMore(v.tag as String) }
            // Unlike the featured row, no issue is removed here. The link hides with fewer than 7
            // issues, so 6 issues show all six with no link, while 7 show six plus the link.
            if (list.size < 7) {
                txtSeeMore?.let {
                    txtSeeMore.visibility = View.GONE
                }
            }
            // The condition differs from the featured row but the result is the same cap: 5 issues
            // give 5, 6 give 6, and 20 give 6.
            val sublist = list.subList(0, if (list.size > 5) 6 else list.size)
            recycler.adapter = NeoFlipHarpersHorizontalAdapter(ArrayList(sublist), listFav, listDownload,
                { issue ->
                    if (app.isLogin || isFree(issue)) {
                        goToEdition(pub.cd, issue.ed)
                    } else {
                        openLogin()
                    }
                },
                { issue, isFavorite ->
                    if (isFavorite) {
                        app.datasourceReadonly.deleteFavorite(pub.cd, issue.ed)
                    } else {
                        app.datasourceWrite.insertFavorite(pub.cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo)
                    }
                    (recycler.adapter as NeoFlipHarpersHorizontalAdapter)
                        .lstFavorite = app.datasourceReadonly.getFavorites(true)
                    true
                },
                { issue, imgDownload, layoutDownload ->
                    val issueRead = app.datasourceReadonly.getIssueByEd(issue.ed)
                    val downloaderController = app.downloaderController as PdfController
                    if (issueRead.downloadStatus < 100) {
                        if (downloaderController.hasDownload()) {
                            Toast.makeText(requireContext(), "Aguarde o download em andamento", Toast.LENGTH_LONG).show()
                            recycler?.adapter?.notifyDataSetChanged()
                        } else {
                            downloaderController.addIssueForDownload(issue.dbId)
                        }
                    } else {
                        deleteEdition(issue, imgDownload, (recycler.adapter as NeoFlipHarpersHorizontalAdapter))
                    }
                    true
                },
                { issue, imgDownload, layoutDownload, percentDownload ->
                    setDownloadStatus(issue, imgDownload, layoutDownload, percentDownload, (recycler.adapter as NeoFlipHarpersHorizontalAdapter))
                },
                { issue, imgDownload, layoutDownload ->
                    cancelDownload(issue, imgDownload, layoutDownload)
                }, { }
            )
            recycler.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            // Tag marks the view as dynamic so removeDynamicViews can drop it on the next setup
            view.tag = 1
            // Each section is appended to the end of the main layout, after the static content, in
            // publication order.
            layoutMain?.let {
                layoutMain!!.addView(view)
            }
        }
        (requireActivity() as NeoFlipHarpersMainActivity).setDarkMode()
    }

    /**
     * Also callable from outside the fragment. Each separator line is restyled, the featured text
     * frame is coloured, and the cover image frame gets an outline. The text frame is styled only
     * when a featured issue exists.
     */
    fun setDarkMode() {
        listLine?.let {
            for (v in listLine!!) {
                DarkModeUtil.setDarkModeLine(requireContext(), v)
            }
        }
        frameText?.takeIf { modelCover != null }?.let {
            val appReadOnly = (requireActivity().application as MavenFlipApp).datasourceReadonly
            val publish = appReadOnly.getPublish(modelCover!!.idPublish.toInt())
            // A publication with its own issue background uses its colour strings. Without that
            // flag, the frame gets the shared dark-mode styling and a transparent background.
            if (publish.isBackgroundIssue) {
                if (publish.backgroundIssueColor != null && publish.backgroundIssueColor!!.isNotEmpty()) {
                    try {
                        // Color.parseColor throws on a malformed or null string. The catch logs it
                        // and leaves any styling already applied, so one bad colour can leave the
                        // frame half styled.
                        val color = Color.parseColor(publish.backgroundIssueColor)
                        val fontColor = Color.parseColor(publish.backgroundIssueFontColor)

                        frameText!!.background = ColorDrawable(color)

                        txtHomeLastEdition?.let {
                            txtHomeLastEdition!!.setTextColor(fontColor)
                            val params =
                                txtHomeLastEdition!!.layoutParams as ViewGroup.MarginLayoutParams
                            // The margins are set directly in pixels, not converted from dp, so
                            // their visual size varies with screen density.
                            params.leftMargin = 12
                            params.rightMargin = 5
                        }
                        imgCoverOptions?.let {
                            // mutate gives the options icon its own drawable state, so the tint
                            // does not spread to other views sharing the same drawable.
                            DrawableCompat.setTint(imgCoverOptions!!.drawable.mutate(), fontColor)
                        }
                    } catch (ex: Exception) {
                        Log.e("Harpers", "COLORS ISSUE COM PROBLEMAS")
                    }
                }
            } else {
                DarkModeUtil.setDarkMode(requireContext(), frameText!!, listOf())
                DarkModeUtil.setDarkMode(requireContext(), listOf(imgCoverOptions))
                frameText!!.background = ColorDrawable(ContextCompat.getColor(requireContext(), android.R.color.transparent))
            }
        }
        frameImage?.let {
            // The outline colour follows the current dark-mode setting. The GradientDrawable has a
            // 1-pixel stroke and 6-pixel corner radius and replaces any earlier frame background.
            val themeColor = if (DarkModeUtil.isDarkMode(requireContext())) "#4E4E4E" else "#B6B6B6"
            val backgroundColor = Color.parseColor(themeColor)
            val drawable = GradientDrawable()
            drawable.cornerRadius = 6F
            drawable.setStroke(1, backgroundColor)
            frameImage!!.background = drawable
        }
    }

    /**
     * The download is cancelled by the issue's database id, then the row's progress layout is
     * hidden and the plain download icon comes back. Tracked row fields are left as they are.
     */
    private fun cancelDownload(model: Issue, imgDownload: ImageView, layoutDownload: ViewGroup) {
        (requireActivity().application as MavenFlipApp).downloaderController
            .let {
                it as PdfController
                it.cancelDownloadIssue(model.dbId)
            }
        layoutDownload.visibility = View.GONE
        imgDownload.visibility = View.VISIBLE
        imgDownload.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_download))
    }

    /**
     * Records one row's views so onEvent can update it. The progress indicator is tagged with the
     * issue's ed, which onEvent compares against each event's ed, and the row moves to its
     * zero-progress state right away.
     */
    private fun setDownloadStatus(
        issue: Issue, imgDownload: ImageView, layoutDownload: ViewGroup,
        percentDownload: CircularProgressIndicator, adapter: NeoFlipHarpersHorizontalAdapter
    ) {
        progressTemp = percentDownload
        percentDownload.tag = issue.ed
        progressTemp?.progress = 0
        imgTemp = imgDownload
        imgTemp?.visibility = View.GONE
        layoutTemp = layoutDownload
        layoutTemp?.visibility = View.VISIBLE
        adapterTemp = adapter
    }

    /**
     * Only children tagged with the Integer 1 are removed, which are the sections setup inflated.
     * The loop runs from the last child down, so removing a view does not shift the indices still
     * to visit.
     */
    private fun removeDynamicViews() {
        layoutMain?.let {
            for (i in layoutMain!!.childCount downTo 1) {
                val v = layoutMain!!.getChildAt(i - 1)
                if (v.tag == 1) {
                    layoutMain!!.removeViewAt(i - 1)
                }
            }
        }
    }

    /**
     * The confirmation dialog cannot be dismissed by tapping outside or back; only the two buttons
     * close it. On confirmation the app deletes the issue by database id and the cover icon is
     * refreshed. The row icon is reset and, when an adapter is given, its download list is
     * reloaded.
     */
    private fun deleteEdition(issue: Issue, img: ImageView, adapter: NeoFlipHarpersHorizontalAdapter?) {
        AlertDialog.Builder(requireContext())
            .setTitle("Edição")
            .setMessage("Deseja remover a edição?")
            .setPositiveButton("Sim") { dialog, which ->
                (requireActivity().application as MavenFlipApp).deleteIssue(issue.dbId)
                // Calling setDownload here keeps the featured cover in sync when the deleted issue
                // is also the featured one.
                setDownload(issue.ed)
                img.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_download))
                adapter?.let {
                    adapter.lstDownload = (requireActivity().application as MavenFlipApp).datasourceReadonly.allIssueDownloads
                }
            }
            .setNegativeButton("Não, vou manter") { dialog, which ->
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Sets the cover icon only. The cover icon's null check controls the whole method, so it does
     * nothing after the view is gone or when setup left the icon unbound.
     */
    private fun setDownload(ed: String) {
        imgDownload?.let {
            val issueRead = (requireActivity().applicationContext as MavenFlipApp)
                .datasourceReadonly.getIssueByEd(ed)

            if (issueRead != null) {
                // Only a stored status of exactly 100 counts as downloaded. Any other status swaps
                // in the download icon but leaves the icon's visibility as it was.
                if (issueRead.downloadStatus == 100) {
                    imgDownload!!.visibility = View.VISIBLE
                    imgDownload!!.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_remove_edition))
                    layoutDownload?.let {
                        layoutDownload!!.visibility = View.GONE
                    }
                } else {
                    imgDownload!!.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_download))
                }
            }
        }
    }

    /**
     * The cd is passed as a Serializable String under the key cd; an empty value is used for the
     * featured publication.
     */
    private fun showSeeMore(cd: String) {
        val activity = requireActivity() as NeoFlipHarpersMainActivity

        val fragment = NeoFlipHarpersListEditionFragment()
        val bundle = Bundle()
        bundle.putSerializable("cd", cd)
        fragment.arguments = bundle

        activity.showFragment(fragment)
        activity.setNavigationBack()
    }

    /**
     * The clear flag is set to true whenever the full news list is opened from home.
     */
    private fun showSeeMoreNews() {
        val activity = requireActivity() as NeoFlipHarpersMainActivity

        val fragment = NeoFlipHarpersListNewsFragment()
        val bundle = Bundle()
        bundle.putBoolean("clear", true)
        fragment.arguments = bundle

        activity.showFragment(fragment)
        activity.setNavigationBack()
    }

    private fun goToEdition(cd: String, ed: String) {
        NeoFlipHarpersEditionActivity.openEdition(requireContext(), cd, ed, null)
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses a login activity already in the task and finishes the
     * activities above it.
     */
    private fun openLogin() {
        val intent = Intent(context, NeoFlipLoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * The issue's access value is lowercased with the default locale, while the string resource is
     * compared unchanged, so the match depends on that resource being written in lower case.
     */
    private fun isFree(issue: Issue): Boolean {
        return issue.acesso.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)
    }
}
