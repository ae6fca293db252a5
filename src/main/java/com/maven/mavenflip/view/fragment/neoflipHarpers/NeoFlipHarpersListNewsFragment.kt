/*
 * Shows a paged list of news items in a RecyclerView inside a NestedScrollView, loading more items
 * when the user scrolls to the bottom. onViewCreated sets up the scroll listener, the title and
 * dark mode, then calls loadData, which either restores a cached list from NewsViewModel or
 * requests one page from it. Results go to setData, which creates the adapter for the first batch
 * and appends later batches to it. The scroll view's tag works as a loading flag shared by the
 * listener and setData, and page counts the pages already requested.
 */
package com.maven.mavenflip.view.fragment.neoflipHarpers

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersMainActivity
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListNewsAdapter
import com.maven.mavenflip.viewmodel.NewsViewModel
import com.maven.noticias.model.News

class NeoFlipHarpersListNewsFragment : Fragment() {

    private var recyclerNews: RecyclerView? = null
    private var nestedScroll: NestedScrollView? = null
    private var adapter: NeoFlipHarpersListNewsAdapter? = null
    /**
     * One-based page number sent to NewsViewModel; the scroll listener increments it and
     * onDestroyView sets it back to 1.
     */
    private var page = 1
    private var progressBar: ViewGroup? = null
    private var txtTitle: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_neo_flip_harpers_list_news, container, false)
        recyclerNews = view.findViewById(R.id.recyclerNews)
        nestedScroll = view.findViewById(R.id.nestedScroll)
        progressBar = view.findViewById(R.id.progressBar)
        txtTitle = view.findViewById(R.id.txtTitle)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        recyclerNews = null
        nestedScroll = null
        adapter = null
        progressBar = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With the adapter cleared, the first setData after the view is recreated builds a new
        // adapter instead of appending to one bound to the destroyed RecyclerView.
        adapter = null
        page = 1
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Infinite scroll
        if (nestedScroll != null) {
            // The listener is only registered on API 23 and above, so on older devices only the
            // first page is loaded.
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                nestedScroll!!.setOnScrollChangeListener { v, _, scrollY, _, _ ->
                    // At the bottom and not already loading: mark the tag with 1 and load the next page

                    val viewGroup = v as ViewGroup

                    // The bottom is reached when the scroll offset equals the content height minus
                    // the viewport height, e.g. content 3000 px in a 1000 px view fires at scrollY
                    // 2000; tag 0 means no load is in progress.
                    if (scrollY == (viewGroup.getChildAt(0).measuredHeight - viewGroup.measuredHeight) && viewGroup.tag == 0) {

                        // Tag 1 keeps further scroll events at the bottom from starting more loads
                        // until setData sets it back to 0.
                        viewGroup.tag = 1
                        page++
                        loadData()
                        Log.d("", "LOADED $page")
                    }

                }
            }
        }

        arguments?.getString("menuName", null)?.let { menuName ->
            txtTitle?.let {
                it.text = menuName
            }
        }

        setDarkMode()
        loadData()
    }

    fun setDarkMode() {
        view?.let { v ->
            DarkModeUtil.setDarkMode(requireContext(), v as ViewGroup, listOf())
        }
    }

    /**
     * AndroidViewModelFactory.create builds a new NewsViewModel instance on each call instead of
     * returning one kept in a ViewModelStore.
     */
    private fun loadData() {

        // Obtener instancia del ViewModel
        val viewModel: NewsViewModel = ViewModelProvider.AndroidViewModelFactory
            .getInstance(requireActivity().application)
            .create(NewsViewModel::class.java)

        progressBar?.let { it.visibility = View.VISIBLE }

        // Load cached news if available



        if (page == 1 && (arguments == null || (arguments != null && !requireArguments().getBoolean("clear", false)))) {
            // On the first page, unless the "clear" argument is true, the cached list is shown
            // instead of fetching; every later page goes to the else branch.
            setData(viewModel.getCache())
        } else {
            // Because all pages after the first reach this branch, each of them also clears the
            // cache.
            viewModel.clearCache()
            // A missing menuId reads as -1, which selects the overload of getListNews that takes
            // only the page.
            val menuId = requireArguments().getInt("menuId", -1)
            if (menuId == -1) {
                viewModel
                    .getListNews(page)
                    .observe(viewLifecycleOwner) { listNews -> setData(listNews) }
            } else {
                viewModel
                    .getListNews(menuId, page)
                    .observe(viewLifecycleOwner) { listNews -> setData(listNews) }
            }
        }

    }

    private fun setData(listNews: List<News>?) {

        // A null list skips the adapter work, but the code below still clears the loading flag and
        // hides the progress bar.
        listNews?.let { listNews ->
            if (adapter == null) {
                // Inicializar ViewModel
                val viewModel: NewsViewModel = ViewModelProvider.AndroidViewModelFactory
                    .getInstance(requireActivity().application)
                    .create(NewsViewModel::class.java)

                // Crear adapter
                adapter = NeoFlipHarpersListNewsAdapter(ArrayList(listNews), fncClick = {

                    // Save cache news
                    adapter?.listNews?.let { viewModel.setCache(it) }

                    // Save scroll position
                    nestedScroll?.let { viewModel.setListTop(it.scrollY) }

                    // Navigation: the article opens in the host showing this list, whichever it is
                    val detail = NeoFlipHarpersNewsDetailFragment().apply {
                        // Envio de parametros a al fragmento con news
                        arguments = Bundle().apply {
                            // it is the value passed to fncClick, because apply binds this rather
                            // than it.
                            putSerializable("news", it)
                        }
                    }
                    when (val host = requireActivity()) {
                        is NeoFlipMainActivity -> host.showFragment(detail, false)
                        is NeoFlipHarpersMainActivity -> host.showFragment(detail)
                    }
                })

                recyclerNews?.let {
                    it.adapter = adapter
                    it.layoutManager = LinearLayoutManager(requireContext())
                    nestedScroll?.let { scrollView ->
                        if (viewModel.getListTop() > 0) {
                            // Posting the scroll delays it until after the new list has been laid
                            // out, since scrollY cannot exceed the measured content height; a
                            // saved position of 0 is not restored.
                            scrollView.post {
                                scrollView.scrollY = viewModel.getListTop()
                            }
                        }
                    }
                }
            } else {
                // Later pages are appended to the adapter's existing list, and
                // notifyDataSetChanged rebinds every row.
                adapter?.listNews?.addAll(listNews)
                adapter?.notifyDataSetChanged()
            }

        }
        nestedScroll?.let { it.tag = 0 } // Limpia el tag de scroll y permite volver a subscribir el scroll
        progressBar?.let {
            it.visibility = View.GONE // Desactiva la barra de carga
        }
    }

}
