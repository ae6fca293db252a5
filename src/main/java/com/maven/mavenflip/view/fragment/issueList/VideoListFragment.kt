/*
 * Lists videos from IssueViewModel in a vertical list, with a category spinner and paging in
 * chunks of 15. fragmentType picks which string-resource URLs are used for categories and videos,
 * and which activity a tap opens. onViewCreated resets paging and loads page 1. The first result
 * builds the adapter and later pages are appended to it, while the adapter's second callback asks
 * for the next page. Picking a category restarts paging, and a response for a category that is no
 * longer selected is dropped. Subclasses bind recyclerView and dropdownCategory in onCreateView
 * and set fragmentType before onViewCreated.
 */
package com.maven.mavenflip.view.fragment.issueList

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Videoteca
import com.maven.mavenflip.model.VideotecaCategory
import com.maven.mavenflip.view.activity.VideoActivity
import com.maven.mavenflip.view.activity.issueList.Panel360WebViewActivity
import com.maven.mavenflip.view.adapter.IssueListVideoAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel
import kotlin.jvm.JvmStatic

open class VideoListFragment : Fragment() {
    protected var recyclerView: RecyclerView? = null
    protected var adapter: IssueListVideoAdapter? = null
    protected var dropdownCategory: Spinner? = null
    private var spinnerAdapter: ArrayAdapter<String>? = null
    /**
     * Holds the categories in the order received; spinner position p > 0 maps to listCategory[p -
     * 1], because position 0 is the added "all" entry.
     */
    var listCategory: List<VideotecaCategory>? = null
    /**
     * Null means all categories and is sent as a null id to getVideoteca.
     */
    var categorySelect: VideotecaCategory? = null
    protected var fragmentType: VideoListFragmentType = VideoListFragmentType.ByVideo

    /**
     * A page shorter than this marks the end of paging.
     */
    private val paginationSize = 15
    var paginationEnd = false
    var page = 1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_issue_list_video, container, false)
        recyclerView = rootView.findViewById(R.id.recycler_issue_list_video)
        dropdownCategory = rootView.findViewById(R.id.dropdown_issue_category_list_video)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.new_layout_issue_back_color))

        createDropdownCategory()

        // onViewCreated runs again whenever the view is recreated while fields survive, so
        // clearing the adapter makes the next result build a fresh one instead of appending.
        adapter = null
        page = 1
        paginationEnd = false
        loadData()
    }

    private fun createDropdownCategory() {
        val issueViewModel = ViewModelProvider.AndroidViewModelFactory
            .getInstance(requireActivity().application)
            .create(IssueViewModel::class.java)

        // Any type other than ByVideo uses the 360 category URL.
        val url = if (fragmentType == VideoListFragmentType.ByVideo) {
            requireActivity().resources.getString(R.string.newLayoutIssueVideotecaCategoryUrl)
        } else {
            requireActivity().resources.getString(R.string.newLayoutIssueVideoteca360CategoryUrl)
        }

        issueViewModel.getVideotecaCategory(url).observe(this, Observer<List<VideotecaCategory>?> {
            if (it != null) {
                // Names are copied into a mutable list so the "all" label can take index 0; for
                // categories [A, B] the texts are ["Todas as categorias", A, B], and position 2
                // selects listCategory[1], which is B.
                val texts = ArrayList(it.map { category -> category.name })

                texts.add(0, "Todas as categorias")

                listCategory = it

                spinnerAdapter = ArrayAdapter(requireContext(), R.layout.it_issue_list_category, texts).apply {
                    setDropDownViewResource(R.layout.it_issue_list_category_dropdown)
                }

                dropdownCategory?.adapter = spinnerAdapter

                dropdownCategory?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                        val category = if (position == 0) {
                            null
                        } else {
                            listCategory?.get(position - 1)
                        }

                        // The spinner fires for its initial selection too: "all" is the list
                        // onViewCreated already loads.
                        if (category == categorySelect) return

                        // A category change restarts paging from page 1 and reopens it, and its
                        // results replace the items shown.
                        page = 1
                        paginationEnd = false
                        categorySelect = category
                        // The adapter is still null if page 1 has not arrived yet, and then the
                        // load below builds it.
                        adapter?.listVideo?.clear()
                        adapter?.notifyDataSetChanged()
                        loadData()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {
                    }
                }
            } else {
                // On a null result the spinner keeps no adapter, so only "all" is ever queried.
                Toast.makeText(requireContext(), "Erro ao carregar as categorias", Toast.LENGTH_LONG)
                    .show()
            }
        })
    }

    private fun createRecycler(listVideo: List<Videoteca>) {
        // The list is copied into an ArrayList so that later pages can be appended through
        // listVideo.
        adapter = IssueListVideoAdapter(
            ArrayList(listVideo),
            fragmentType,
            {
                if (fragmentType == VideoListFragmentType.ByVideo) {
                    // For example, "...watch?v=abc" splits into ["...watch?", "abc"], giving
                    // video_id "abc"; a uri without "v=" yields one part and the tap does nothing.
                    val linkSplit = it.uri.split("v=")

                    if (linkSplit.size > 1) {
                        val intent = Intent(context, VideoActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("href", it.uri)
                        bundle.putInt("online", 1)
                        bundle.putString("video_id", linkSplit[1])
                        intent.putExtras(bundle)

                        context?.startActivity(intent)
                    }
                } else {
                    val intent = Intent(context, Panel360WebViewActivity::class.java)
                    intent.putExtra("url", it.uri)
                    context?.startActivity(intent)
                }
            },
            {
                // The adapter decides when to call this; once paginationEnd is set, no further
                // pages are requested.
                if (!paginationEnd) {
                    // The page is advanced before the request, so after page 1 the next call asks
                    // for page 2.
                    page++

                    loadData()
                }
            }
        )

        recyclerView?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.new_layout_issue_back_color))

        recyclerView?.adapter = adapter
        // The layout manager is set again each time a new adapter is built.
        recyclerView?.layoutManager = LinearLayoutManager(requireContext())
    }

    fun loadData() {
        val url = if (fragmentType == VideoListFragmentType.ByVideo) {
            requireActivity().resources.getString(R.string.newLayoutIssueVideotecaUrl)
        } else {
            requireActivity().resources.getString(R.string.newLayoutIssueVideoteca360Url)
        }

        val issueViewModel = ViewModelProvider.AndroidViewModelFactory
            .getInstance(requireActivity().application)
            .create(IssueViewModel::class.java)

        // Captured at request time: if the user picks A and then B before A's response arrives,
        // that response finds categorySelect is B and is discarded.
        val requestCategory = categorySelect
        issueViewModel.getVideoteca(page, categorySelect?.id, url).observe(this, Observer {
            if (requestCategory != categorySelect) return@Observer
            if (it != null) {
                // The first response after a reset builds the adapter, and every later response is
                // appended to it.
                if (adapter == null) {
                    createRecycler(it)
                } else {
                    adapter?.listVideo?.addAll(it)
                    adapter?.notifyDataSetChanged()
                }

                // For example, 15 items leave paging open and 9 items close it; a last page of
                // exactly 15 causes one more request, which closes paging when it returns fewer
                // items.
                if (it.size < paginationSize) {
                    paginationEnd = true
                }
            } else {
                // A null result also stops paging, so a failed load is not retried through the
                // scroll callback.
                paginationEnd = true
            }
        })
    }

    companion object {
        private const val ARG_SECTION_NUMBER = "section_number"

        @JvmStatic
        fun newInstance(sectionNumber: Int): VideoListFragment {
            val fragment = VideoListFragment()
            val args = Bundle()
            args.putInt("section_number", sectionNumber)
            fragment.arguments = args
            return fragment
        }
    }
}
