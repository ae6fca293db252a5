/*
 * Searches the text of one issue, chosen by the "ed" argument, and lists the matches; tapping a
 * match swaps the activity's container to NeoFlipNDEditionFragment at that page. search reads the
 * typed term, queries the app's local datasource for the issue's matching text items, pages and
 * index, and rebuilds the adapter on each call. openEdition sends the term and the tapped index
 * along as "keyword" and "indexSearch", the same keys onViewCreated reads to refill the box, rerun
 * the search and scroll back. setFavorite and openShare are public and act on the same issue.
 */
package com.maven.mavenflip.view.fragment.neoflipND

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.extension.onSubmit
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDEditionActivity
import com.maven.mavenflip.view.adapter.neoflipND.NeoFlipNDEditionSearchAdapter
import java.util.Date

class NeoFlipNDEditionSearchFragment : Fragment() {

    private var callback: OnBackPressedCallback? = null
    private var txtSearch: EditText? = null
    private var recyclerSearch: RecyclerView? = null
    private var txtNotFound: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root: View = inflater.inflate(R.layout.fragment_neo_flip_nd_edition_search, container, false)
        txtSearch = root.findViewById(R.id.txtSearch)
        recyclerSearch = root.findViewById(R.id.recyclerSearch)
        txtNotFound = root.findViewById(R.id.txtNotFound)
        return root
    }

    /**
     * Clears the three view references and unregisters the back handler set in setListener.
     */
    override fun onDestroy() {
        super.onDestroy()
        txtSearch = null
        recyclerSearch = null
        txtNotFound = null
        callback?.remove()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListener()

        val datasourceReadonly = (requireActivity().application as MavenFlipApp).datasourceReadonly
        val issue = datasourceReadonly.getIssueByEd(arguments?.getString("ed"))
        // Only when the issue is found does the toolbar get the issue date and the favorite state
        // for its publish cd and ed pair.
        issue?.let {
            val idPublish = it.idPublish
            val publish = datasourceReadonly.getPublish(idPublish)
            val isFavorite: Boolean = datasourceReadonly.isFavorite(publish.cd, it.ed)
            (requireActivity() as NeoFlipNDEditionActivity).setToolbarStyle(false, DateUtil.formatFullDate(Date(it.data)))
            (requireActivity() as NeoFlipNDEditionActivity).setFavorite(isFavorite)
        }
        // A "keyword" argument, as openEdition writes it, refills the box and reruns the search
        // before scrolling.
        arguments?.getString("keyword")?.let {
            txtSearch?.let { editText ->
                editText.setText(it)
                search()
                // getInt is never null, so this always scrolls; a missing "indexSearch" gives 0,
                // the top of the list.
                arguments?.getInt("indexSearch")?.let { index ->
                    recyclerSearch?.scrollToPosition(index)
                }
            }
        }
    }

    /**
     * isFavorite names the current state and the call sets the opposite: true sets favority to 0
     * and deletes the favorite row, false sets favority to 1 and inserts a row with capaedicao,
     * data and titulo.
     */
    fun setFavorite(isFavorite: Boolean) {
        val datasourceReadonly = (requireActivity().application as MavenFlipApp).datasourceReadonly
        val issue = datasourceReadonly.getIssueByEd(arguments?.getString("ed"))
        val idPublish = issue.idPublish
        val publish = datasourceReadonly.getPublish(idPublish)
        issue.favority = if (isFavorite) {
            0
        } else {
            1
        }
        // Update database
        if (isFavorite) {
            datasourceReadonly.deleteFavorite(publish.cd, issue.ed, -1)
        } else {
            datasourceReadonly.insertFavorite(publish.cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo)
        }
    }

    /**
     * Sends otherMsg followed by the issue's linkshare as plain text through the system share
     * chooser.
     */
    fun openShare() {
        val ed = arguments?.getString("ed")
        val datasourceReadonly = (requireActivity().application as MavenFlipApp).datasourceReadonly
        val issue = datasourceReadonly.getIssueByEd(ed)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, "${resources.getString(R.string.otherMsg)} ${issue.linkshare}")
        startActivity(Intent.createChooser(intent, "Share using generico"))
    }

    private fun setListener() {
        // On submit the search runs, the soft keyboard is hidden using the root view's window
        // token, and focus moves to the results list.
        txtSearch?.onSubmit {
            search()
            view?.let {
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(it.windowToken, 0)
            }
            recyclerSearch?.requestFocus()
        }
        // Back returns to the edition view for the same "ed" without page or search arguments.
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
        // Tied to viewLifecycleOwner so the dispatcher drops it with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback!!)
    }

    /**
     * Builds a fresh adapter from local data on every call; the typed text serves both as the
     * query and as an adapter argument.
     */
    private fun search() {
        txtSearch?.let {
            val datasourceReadonly = (requireActivity().application as MavenFlipApp).datasourceReadonly
            val issue = datasourceReadonly.getIssueByEd(arguments?.getString("ed"))
            val textItems = datasourceReadonly.searchWordInTextContent(it.text.toString(), issue.dbId)
            val pages = datasourceReadonly.getAllPage(issue.dbId, false)
            val index = datasourceReadonly.getAllIndex(issue.dbId)

            val adapter = NeoFlipNDEditionSearchAdapter(issue, textItems, pages, index, it.text.toString()) { p, i ->
                openEdition(p, i)
            }
            recyclerSearch?.let { recycler ->
                recycler.adapter = adapter
                recycler.layoutManager = LinearLayoutManager(requireContext())
                // Exactly one of the two views shows: zero matches give txtNotFound VISIBLE and
                // the list GONE, any match the reverse.
                txtNotFound?.visibility = if (textItems.size > 0) View.GONE else View.VISIBLE
                recycler.visibility = if (textItems.size == 0) View.GONE else View.VISIBLE
            }
        }
    }

    private fun openEdition(page: Page, indexClick: Int) {
        arguments?.getString("ed")?.let { ed ->
            val datasourceReadonly = (requireActivity().application as MavenFlipApp).datasourceReadonly
            val issue = datasourceReadonly.getIssueByEd(ed)
            val pages = datasourceReadonly.getAllPage(issue.dbId, false)
            // Linear scan for the clicked page's index in the issue's page list by pageId, staying
            // -1 when absent; pages with ids 5, 7, 9 and a click on 7 give position 1.
            var position = -1
            for ((i, p) in pages.withIndex()) {
                if (p.pageId == page.pageId) {
                    position = i
                    break
                }
            }
            val bundle = Bundle()
            bundle.putString("ed", ed)
            bundle.putInt("position", position)
            bundle.putInt("pageId", page.pageId)
            // The current text and the clicked index travel with the edition fragment so that
            // onViewCreated can restore the search.
            txtSearch?.let {
                bundle.putString("keyword", it.text.toString())
            }
            bundle.putInt("indexSearch", indexClick)
            val fragment = NeoFlipNDEditionFragment()
            fragment.arguments = bundle
            (requireActivity() as NeoFlipNDEditionActivity).setContainer(fragment)
        }
    }
}
