/*
 * Shows a list of Subject items in a RecyclerView, filled either from the SubjectViewModel cache
 * when the "fromDetail" argument is true or by observing getArticles for the "date" and
 * "idEdition" arguments. completeLoad builds the adapter. Tapping a row opens
 * NeoFlipNDSubjectFragment in the host activity and stores the row index, which a later load with
 * "fromDetail" uses to scroll back. The fragment needs arguments and a NeoFlipNDSubjectActivity
 * host, or requireArguments and the casts throw.
 */
package com.maven.mavenflip.view.fragment.neoflipND

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.Subject
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDSubjectActivity
import com.maven.mavenflip.view.adapter.neoflipND.NeoFlipNDSubjectAdapter
import com.maven.mavenflip.viewmodel.SubjectViewModel
import java.util.Date

class NeoFlipNDSubjectListFragment : Fragment() {
    private var btnGoFlipMode: Button? = null
    private var layoutNoResults: ViewGroup? = null
    private var recyclerSubject: RecyclerView? = null
    private var progressBar: ViewGroup? = null
    private var adapter: NeoFlipNDSubjectAdapter? = null
    /**
     * Page number to scroll to, where -1 means none; completeLoad reads the "jumpTo" argument only
     * while this is still -1, so a value set from outside first is kept.
     */
    var jumpTo: Int = -1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.fragment_neo_flip_nd_subject_list, container, false)

        btnGoFlipMode = view.findViewById(R.id.btnGoFlipMode)
        layoutNoResults = view.findViewById(R.id.layoutNoResults)
        recyclerSubject = view.findViewById(R.id.recyclerSubject)
        progressBar = view.findViewById(R.id.progressBar)

        return view
    }

    /**
     * After the view references are cleared, the safe calls elsewhere turn into no-ops instead of
     * touching old views.
     */
    override fun onDestroy() {
        super.onDestroy()

        btnGoFlipMode = null
        layoutNoResults = null
        recyclerSubject = null
        progressBar = null
    }

    override fun onPause() {
        super.onPause()

        // Empties the rows on pause; onResume calls loadData, which builds a new adapter.
        adapter?.let {
            it.lstSubject = mutableListOf()
            it.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the list is fetched again or reread from the cache each time
        // the fragment comes back.
        loadData()

        Log.d("Debug", "On Resume")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressBar?.let { it.visibility = View.VISIBLE }

        btnGoFlipMode?.setOnClickListener {
            val activity = requireActivity() as NeoFlipNDSubjectActivity
            activity.goEdition()
        }
    }

    fun loadData() {
        val date = Date(requireArguments().getLong("date"))
        val idEdition = requireArguments().getString("idEdition", "")

        // The factory's create builds a new SubjectViewModel on each call rather than returning a
        // stored one.
        val viewmodel =
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                .create(SubjectViewModel::class.java)

        var fromDetail = requireArguments().getBoolean("fromDetail");

        // Hidden before loading; completeLoad shows it again when the list is null or empty.
        layoutNoResults?.let { it.visibility = View.GONE }

        // Returning from a detail screen reuses the cached list and the row index saved by the
        // click handler in completeLoad.
        if (fromDetail) {
            completeLoad(viewmodel.getCache())

            val positionCache = viewmodel.getPositionCache()
            recyclerSubject?.scrollToPosition(positionCache)
        } else {
            val listMutableData = viewmodel.getArticles(date, idEdition)

            // A null result is not cached but still goes to completeLoad, which then shows the
            // no-results layout.
            listMutableData.observe(viewLifecycleOwner) { listData ->
                if (listData != null) {
                    viewmodel.setCache(listData)
                }

                completeLoad(listData)
            }
        }
    }

    /**
     * Finds the first subject whose page equals jumpTo; for example, jumpTo 5 with pages 3, 4, 5
     * gives index 2, which is moved to the top with offset 0. If nothing matches, no-results is
     * shown, and nothing happens while there is no adapter.
     */
    fun scrollToPosition() {
        progressBar?.let { it.visibility = View.VISIBLE }

        adapter?.let {
            var posData = -1
            for ((index, data) in it.lstSubject.withIndex()) {
                if (data.page.toInt() == jumpTo) {
                    posData = index
                    break
                }
            }

            if (posData > -1) {
                // completeLoad sets a LinearLayoutManager before it calls this method.
                val myLayoutManager = recyclerSubject?.layoutManager as LinearLayoutManager
                myLayoutManager.scrollToPositionWithOffset(posData, 0)
            } else {
                layoutNoResults?.let { it.visibility = View.VISIBLE }
            }
        }

        progressBar?.let { it.visibility = View.GONE }
    }

    /**
     * Rebinds every row so the adapter's size offset applies to all of them.
     */
    fun changeSize(plus: Int) {
        adapter?.sizePlus = plus
        adapter?.notifyDataSetChanged()
    }

    private fun completeLoad(listSubject: MutableList<Subject>?) {
        if (listSubject != null && !listSubject.isEmpty()) {
            recyclerSubject?.let { recyclerSubject ->
                val activity = requireActivity() as NeoFlipNDSubjectActivity

                if (this.jumpTo == -1) {
                    this.jumpTo = requireArguments().getInt("jumpTo", -1)
                }

                // The lambda receives the index of the tapped row into listSubject.
                adapter = NeoFlipNDSubjectAdapter(listSubject, activity.getSizePlus()) {
                    val selectedFragment = NeoFlipNDSubjectFragment()
                    val selectedSubject = listSubject[it]

                    val bundle = Bundle()
                    bundle.putParcelable("model", selectedSubject)
                    bundle.putInt("sizePlus", activity.getSizePlus())
                    selectedFragment.setArguments(bundle)

                    activity.setContainer(selectedFragment)

                    val viewmodel =
                        ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                            .create(SubjectViewModel::class.java)
                    viewmodel.setPositionCache(it)
                }
                recyclerSubject.layoutManager = LinearLayoutManager(requireContext())
                recyclerSubject.adapter = adapter

                // Scrolling runs after the adapter is attached, so scrollToPosition searches the
                // new list.
                if (this.jumpTo > -1) {
                    scrollToPosition()
                }
            }
        } else {
            layoutNoResults?.let { it.visibility = View.VISIBLE }
        }

        progressBar?.let { it.visibility = View.GONE }
    }
}
