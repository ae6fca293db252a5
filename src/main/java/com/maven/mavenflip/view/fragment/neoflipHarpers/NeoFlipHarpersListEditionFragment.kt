/*
 * Shows a paged grid of issues for one publication, or for all publications when the "cd" argument
 * is empty, and adds issues eight at a time as the scroll view reaches its bottom. setup builds
 * the adapter with callbacks for opening, favoriting, downloading and cancelling, and each
 * callback reads and writes through the app's datasource and downloader controller. Download
 * progress arrives as sticky EventBus events only between onResume and onPause. onEvent updates
 * the indicator, icon and layout last passed to setDownloadStatus, and only when the indicator's
 * tag matches the event's edition. index counts how many issues from issuesFull are in the grid,
 * so setDarkMode can rebuild the grid at the same length.
 */
package com.maven.mavenflip.view.fragment.neoflipHarpers

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersMainActivity
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListEditionAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class NeoFlipHarpersListEditionFragment : Fragment() {

    /**
     * issuesFull holds every issue for the selected publication, and issuesGrid holds the prefix
     * of it handed to the adapter.
     */
    private var issuesFull: List<Issue> = listOf()
    private var issuesGrid: ArrayList<Issue> = arrayListOf()
    /**
     * Number of leading issues from issuesFull already shown. setup sets it from the first page,
     * loadMore advances it by up to 8, and setup(reopen = true) restores that many.
     */
    private var index = 0
    /**
     * Only the most recently started download row is tracked here, so onEvent no longer updates
     * rows from earlier downloads.
     */
    private var progressTemp: CircularProgressIndicator? = null
    private var imgTemp: ImageView? = null
    private var layoutTemp: ViewGroup? = null
    private var recycler: RecyclerView? = null
    private var txtTitle: TextView? = null
    private var scrollMain: NestedScrollView? = null

    override fun onDestroy() {
        super.onDestroy()
        recycler = null
        txtTitle = null
        scrollMain = null
    }

    /**
     * Because the subscription is sticky, the latest download event is delivered as soon as
     * onResume registers, even if it was posted while the fragment was paused.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(event: EventDownloadUpdated?) {
        event?.let {
            when (event.percent) {
                100 -> {
                    progressTemp?.run {
                        // A finished download swaps the row's icon to the remove drawable, but
                        // only when the tracked indicator belongs to the finished edition.
                        if (tag as String == event.ed) {
                            imgTemp?.visibility = View.VISIBLE
                            imgTemp?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_remove_edition))
                            layoutTemp?.visibility = View.GONE
                            recycler?.run {
                                (adapter as NeoFlipHarpersListEditionAdapter).lstDownload = (requireActivity().application as MavenFlipApp).datasourceReadonly.allIssueDownloads
                            }
                        }
                    }
                }
                else -> {
                    progressTemp?.run {
                        // For partial progress the tag is null-checked before comparing, so an
                        // untagged indicator is skipped.
                        if (tag != null && tag as String == event.ed) {
                            progressTemp?.progress = event.percent
                        }
                    }
                }
            }
        }
    }

    fun setDarkMode() {
        // Rebuilds the adapter with the first index issues, so pages already loaded stay visible
        // after the theme change.
        setup(true)
    }

    override fun onResume() {
        super.onResume()
        // Registration is paired with unregister in onPause, so events reach the fragment only
        // while it is resumed.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_neo_flip_harpers_list_edition, container, false)
        // The views must be looked up here because setup, called from onViewCreated, reads
        // recycler, txtTitle and scrollMain.
        setObjects(view)
        return view
    }

    private fun setObjects(view: View) {
        recycler = view.findViewById(R.id.recyclerEditions)
        txtTitle = view.findViewById(R.id.txtTitle)
        scrollMain = view.findViewById(R.id.scrollMain)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    private fun setup(reopen: Boolean = false) {
        // With no "cd" argument the whole setup is skipped. An empty code loads every issue, and
        // any other code loads that publication's issues.
        arguments?.getString("cd")?.run {
            val app = requireActivity().applicationContext as MavenFlipApp
            issuesFull = if (this.isEmpty()) {
                app.datasourceReadonly.allIssue
            } else {
                app.datasourceReadonly.getAllIssue(this)
            }
            // First load takes at most 8 issues: with 20 issues it takes 0..8 and sets index to 8,
            // and with 5 issues it takes all 5 and sets index to 5.
            issuesGrid = if (reopen) {
                arrayListOf<Issue>().apply {
                    addAll(issuesFull.subList(0, index))
                }
            } else {
                if (issuesFull.size > 7) {
                    issuesFull.subList(0, 8).asSequence().toCollection(ArrayList())
                } else {
                    issuesFull.asSequence().toCollection(ArrayList())
                }
            }
            // An empty list leaves index unchanged.
            if (issuesGrid.size > 0) index = issuesGrid.size
            val lstDownload = app.datasourceReadonly.allIssueDownloads
            val lstFavorites = app.datasourceReadonly.getFavorites(true)
            recycler?.run {
                adapter = NeoFlipHarpersListEditionAdapter(
                    issuesGrid,
                    lstFavorites,
                    lstDownload,
                    { issue ->
                        app.datasourceReadonly.let {
                            // The publication code for the edition screen comes from the issue's
                            // idPublish. Logged-out users are sent to login for non-free issues,
                            // and every other case opens the edition.
                            val idPublish = it.getIssueByEd(issue.ed).idPublish
                            val cd = it.getPublish(idPublish).cd
                            if (!app.isLogin) {
                                if (!issue.isFree()) {
                                    openLogin()
                                } else {
                                    NeoFlipHarpersEditionActivity.openEdition(
                                        requireContext(),
                                        cd,
                                        issue.ed,
                                        null
                                    )
                                }
                            } else {
                                NeoFlipHarpersEditionActivity.openEdition(
                                    requireContext(),
                                    cd,
                                    issue.ed,
                                    null
                                )
                            }
                        }
                    },
                    { issue, isFavorite ->
                        val idPublish = app.datasourceReadonly.getIssueByEd(issue.ed).idPublish
                        val cd = app.datasourceReadonly.getPublish(idPublish).cd
                        val adapter = adapter as NeoFlipHarpersListEditionAdapter
                        if (!isFavorite) {
                            app.datasourceReadonly.insertFavorite(
                                cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo
                            )
                        } else {
                            app.datasourceReadonly.deleteFavorite(cd, issue.ed, -1)
                        }
                        adapter.lstFavorite = app.datasourceReadonly.getFavorites(true)
                        true
                    },
                    { issue, imgDownload, layoutDownload ->
                        val issueDownload = app.datasourceReadonly.getIssueByEd(issue.ed)
                        val controller = app.downloaderController as PdfController
                        // A finished download offers deletion; otherwise only one download runs at a time
                        if (issueDownload.downloadStatus == 100) {
                            // Deleting needs confirmation. On confirm the issue is removed, the
                            // download icon is restored and the adapter's download list is
                            // reloaded.
                            val alert = AlertDialog.Builder(requireContext())
                            alert.setMessage(getString(R.string.neoflip_wish_delete)).setPositiveButton(
                                getString(R.string.neoflip_delete)
                            ) { _, _ ->
                                app.deleteIssue(issue.dbId)
                                imgDownload.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        requireContext(), R.drawable.ic_neoflip_harpers_download
                                    )
                                )
                                val adapter = adapter as NeoFlipHarpersListEditionAdapter
                                adapter.lstDownload = (requireActivity().application as MavenFlipApp).datasourceReadonly.allIssueDownloads
                            }.setNegativeButton(R.string.cancel) { _, _ -> }
                            alert.create()
                            alert.show()
                        } else {
                            // While another download is running, a toast is shown and this row's
                            // progress layout is hidden instead of queueing.
                            if (controller.hasDownload()) {
                                Toast.makeText(
                                    requireContext(), "Aguarde o download em andamento", Toast.LENGTH_LONG
                                ).show()
                                layoutDownload.visibility = View.GONE
                            } else {
                                // Queued downloads report progress through EventDownloadUpdated,
                                // which onEvent handles.
                                app.downloaderController.addIssueForDownload(issue.dbId)
                            }
                        }
                        true

                    },
                    { issue, imgDownload, layoutDownload, progress ->
                        setDownloadStatus(issue, imgDownload, layoutDownload, progress)
                    },
                    { issue, imgDownload, layoutDownload ->
                        cancelDownload(issue, imgDownload, layoutDownload)
                    },
                    { }
                )
                // Four columns on tablets and two otherwise.
                layoutManager = GridLayoutManager(
                    requireContext(), if (DeviceUtil.isTablet(context)) 4 else 2
                )
                // View.setOnScrollChangeListener needs API 23, so on older devices only the first
                // page is loaded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Load the next page once the scroll reaches the bottom
                    scrollMain?.setOnScrollChangeListener { v, _, scrollY, _, _ ->
                        v.tag = 0
                        with(v as ViewGroup) {
                            // The bottom is reached when scrollY equals the content height minus
                            // the viewport height. For example, with 3000 px of content in a 1200
                            // px viewport, the bottom is at scrollY 1800.
                            if (scrollY == getChildAt(0).measuredHeight - measuredHeight && tag == 0) {
                                tag = 1
                                loadMore()
                                tag = 0
                            }
                        }
                    }
                }
            }
            txtTitle?.let { title ->
                if (isEmpty()) {
                    title.text = "Todas as Edições"
                } else {
                    title.text = app.datasourceReadonly.getPublishByCd(this).titulo
                }
            }
            (requireActivity() as NeoFlipHarpersMainActivity).setDarkMode()
        }
    }

    /**
     * Appends the next slice of up to 8 issues. With 20 issues and index 8, it adds 8..16, then
     * 16..20, and after that nothing.
     */
    private fun loadMore() {
        if (index < issuesFull.size) {
            val start = index
            index += 8
            // Clamping keeps subList within bounds on the last, shorter page.
            if (index >= issuesFull.size) index = issuesFull.size
            val list = issuesFull.subList(start, index)
            recycler?.run {
                (adapter as NeoFlipHarpersListEditionAdapter).let {
                    it.lstIssue.addAll(list)
                    // notifyDataSetChanged rebinds every row, not just the appended ones.
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Cancels the edition's download in PdfController and returns the row to its download icon
     * with the progress layout hidden.
     */
    private fun cancelDownload(
        issue: Issue,
        imgDownload: ImageView,
        layoutDownload: ViewGroup
    ) {
        (requireActivity().application as MavenFlipApp).downloaderController.run {
            (this as PdfController).cancelDownloadIssue(issue.dbId)
            layoutDownload.visibility = View.GONE
            imgDownload.visibility = View.VISIBLE
            imgDownload.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(), R.drawable.ic_neoflip_harpers_download
                )
            )
        }
    }

    /**
     * Remembers this row's views for onEvent and tags the indicator with the edition, so events
     * for other editions are ignored. Starting a new row replaces the previous one.
     */
    private fun setDownloadStatus(
        issue: Issue,
        imgDownload: ImageView,
        layoutDownload: ViewGroup,
        progress: CircularProgressIndicator?
    ) {
        progressTemp = progress
        imgTemp = imgDownload
        layoutTemp = layoutDownload
        progress?.run {
            tag = issue.ed
        }
        // Progress starts at 0, and the icon is hidden while the progress layout is shown.
        progressTemp?.progress = 0
        imgTemp?.visibility = View.GONE
        layoutTemp?.visibility = View.VISIBLE
    }

    private fun openLogin() {
        val intent = Intent(context, NeoFlipLoginActivity::class.java)
        // CLEAR_TOP removes any activities above an existing login activity in the task instead of
        // stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    private fun Issue.isFree(): Boolean {
        // The lowercased access value is compared with the resource text as it is, so a match
        // needs that resource to be lowercase.
        return acesso.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)
    }

}
