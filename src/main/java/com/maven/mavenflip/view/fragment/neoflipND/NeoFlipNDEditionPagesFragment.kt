/*
 * Shows the pages of one issue as a vertical list and, when a page is tapped, swaps the activity's
 * container to NeoFlipNDEditionFragment opened at that page. The arguments "ed", "cd" and
 * "isOnline" pick the issue and where the pages come from. Offline, pages are read straight from
 * the app's local datasource; online, they arrive through IssueViewModel.getPages as observed
 * data. Both paths end in completeLoad, which builds the adapter, sets the toolbar date and
 * registers a back handler that returns to the edition view for the same "ed".
 */
package com.maven.mavenflip.view.fragment.neoflipND

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDEditionActivity
import com.maven.mavenflip.view.adapter.neoflipND.NeoFlipNDEditionPagesAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel
import java.util.Date

class NeoFlipNDEditionPagesFragment : Fragment() {

    /**
     * Set only between onCreateView and onDestroy; completeLoad skips the list setup when it is
     * null.
     */
    private var recyclerPages: RecyclerView? = null
    private var callback: OnBackPressedCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root: View = inflater.inflate(R.layout.fragment_neo_flip_nd_edition_pages, container, false)
        // Unspecified orientation hands the choice back to the system, so this list is not held in
        // any orientation the activity had fixed.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        recyclerPages = root.findViewById(R.id.recyclerPages)

        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the view reference and unregisters the back handler stored by the latest
        // completeLoad.
        recyclerPages = null
        callback?.remove()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing loads unless both "ed" and "cd" are present; Bundle.getBoolean returns false for
        // a missing "isOnline", so that case takes the offline path.
        arguments?.getString("ed")?.let { ed ->
            arguments?.getString("cd")?.let { cd ->
                arguments?.getBoolean("isOnline")?.let { isOnline ->

                    val datasourceReadonly = (requireActivity().application as MavenFlipApp).datasourceReadonly
                    val issue = datasourceReadonly.getIssueByEd(ed)

                    if (!isOnline) {
                        val pages = datasourceReadonly.getAllPage(issue.dbId, false)
                        completeLoad(issue, pages, cd, ed, isOnline)
                    } else {
                        val viewModel = ViewModelProvider.AndroidViewModelFactory
                            .getInstance(requireActivity().application)
                            .create(IssueViewModel::class.java)

                        // Bound to viewLifecycleOwner, so emissions stop when the view is
                        // destroyed; every non-null emission calls completeLoad again.
                        viewModel.getPages(cd, ed).observe(viewLifecycleOwner, Observer {
                            if (it != null) {
                                completeLoad(issue!!, it.pages, cd, ed, isOnline)
                            }
                        })
                    }

                }
            }
        }
    }

    private fun completeLoad(issue: Issue, pages: List<Page>, cd: String, ed: String, isOnline: Boolean) {
        val adapter = NeoFlipNDEditionPagesAdapter(cd, isOnline, pages) { p ->
            val bundle = Bundle()
            bundle.putString("ed", ed)
            // p is the page id handed back by the adapter's click callback.
            bundle.putInt("pageId", p)
            val fragment = NeoFlipNDEditionFragment()
            fragment.arguments = bundle
            (requireActivity() as NeoFlipNDEditionActivity).setContainer(fragment)
        }
        recyclerPages?.let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }

        (requireActivity() as NeoFlipNDEditionActivity).setToolbarStyle(false, DateUtil.formatFullDate(Date(issue.data)))

        // Back leaves the pages list for the edition view with only "ed" and no "pageId".
        callback = object: OnBackPressedCallback(true) {

            override fun handleOnBackPressed() {
                (requireActivity() as NeoFlipNDEditionActivity).let { activity ->
                    arguments?.getString("ed")?.let { ed ->
                        val bundle = Bundle()
                        bundle.putString("ed", ed)
                        val fragment = NeoFlipNDEditionFragment()
                        fragment.arguments = bundle
                        activity.setContainer(fragment)
                    }
                }
            }
        }
        // Tied to viewLifecycleOwner so the dispatcher drops it with the view; each online
        // emission adds another callback.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback!!)
    }
}
