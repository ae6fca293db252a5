/*
 * Shows the issues from IssueViewModel in a two-column grid, and a tap opens IssueDetailActivity
 * with that issue's dbId under "id_issue". Scroll direction goes to the hosting IssueListActivity.
 * It is throttled by a listener that detaches itself on each event and is reattached 250 ms later
 * from a Timer. Between onViewCreated and onDestroyView the fragment is registered on the default
 * EventBus, and each sticky EventUpdatedCompleted rebuilds the grid from the view model.
 */
package com.maven.mavenflip.view.fragment.issueList

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.view.activity.IssueDetailActivity
import com.maven.mavenflip.view.activity.issueList.IssueListActivity
import com.maven.mavenflip.view.adapter.IssueListHomeAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel
import java.util.Timer
import kotlin.concurrent.timerTask
import kotlin.jvm.JvmStatic
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeListFragment : Fragment() {

    private var recyclerView: RecyclerView? = null
    private var adapter: IssueListHomeAdapter? = null
    /**
     * Kept in a field so the timer callback reattaches this same listener instance through
     * fragment.listener.
     */
    var listener: RecyclerView.OnScrollListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_issue_list_home, container, false)
        recyclerView = rootView.findViewById(R.id.recycler_issue_list)

        listener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Detaching first limits reports to at most one per 250 ms window, and scroll
                // events in between are not seen at all.
                recyclerView.removeOnScrollListener(this)

                // A positive dy means scrolling toward the end of the list: dy = 12 gives true,
                // while dy = -5 or dy = 0 gives false.
                val inverse = dy > 0

                // The cast throws if the fragment is hosted by any activity other than
                // IssueListActivity.
                val activity = requireActivity() as IssueListActivity
                activity.onScroll(inverse)

                // Re-attach the scroll listener after a short delay
                val timer = Timer()
                val fragment = this@HomeListFragment
                // The Timer task runs off the main thread, so the reattach is posted to the
                // RecyclerView's thread, and cancel then ends this one-shot Timer; each scroll
                // report creates a new Timer.
                timer.schedule(timerTask {
                    recyclerView.post {
                        fragment.listener?.let { recyclerView.addOnScrollListener(it) }
                    }
                    timer.cancel()
                }, 250)
            }
        }

        recyclerView?.addOnScrollListener(listener!!)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registering only after the view exists means a sticky event replayed at registration
        // finds recyclerView already set when createRecycler runs.
        EventBus.getDefault().register(this)

        createRecycler()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // From here on, the null-checked calls on recyclerView in createRecycler do nothing.
        recyclerView = null

        EventBus.getDefault().unregister(this)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventUpdatedCompleted) {
        createRecycler()
    }

    private fun createRecycler() {
        // The factory's create builds a new view model on every call rather than taking one kept
        // in a ViewModelStore.
        val issueViewModel = ViewModelProvider.AndroidViewModelFactory
            .getInstance(requireActivity().application)
            .create(IssueViewModel::class.java)

        val adapter = IssueListHomeAdapter(issueViewModel.getIssues()) { it ->
            val intent = Intent(activity, IssueDetailActivity::class.java)
            val bundle = Bundle()
            bundle.putInt("id_issue", it.dbId)
            intent.putExtras(bundle)
            activity?.startActivity(intent)
        }

        // Each call builds a new adapter from getIssues() and replaces the previous one along with
        // the layout manager.
        this.adapter = adapter

        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = GridLayoutManager(requireContext(), 2)
    }

    companion object {
        private const val ARG_SECTION_NUMBER = "section_number"

        @JvmStatic
        fun newInstance(sectionNumber: Int): HomeListFragment {
            val fragment = HomeListFragment()
            val args = Bundle()
            args.putInt("section_number", sectionNumber)
            fragment.arguments = args
            return fragment
        }
    }
}
