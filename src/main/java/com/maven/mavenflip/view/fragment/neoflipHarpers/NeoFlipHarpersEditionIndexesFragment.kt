/*
 * Shows the edition's index entries in a vertical list and passes the Int the adapter reports on a
 * tap to fncClick. onCreateView inflates the layout and finds the RecyclerView. onViewCreated then
 * reads the "lstIndex" and "lstPage" lists from the arguments and builds the adapter, so both keys
 * must be in the arguments before the view is created.
 */
package com.maven.mavenflip.view.fragment.neoflipHarpers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersEditionBottomIndexAdapter

class NeoFlipHarpersEditionIndexesFragment : Fragment(){
    private var recycler: RecyclerView? = null
    var fncClick: ((Int) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val lytParent = inflater.inflate(
            R.layout.fragment_neo_flip_harpers_edition_indexes, container, false
        )
        loadObjects(lytParent)

        return lytParent
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        recycler = null
    }

    private fun loadData(){
        val lstIndex = arguments?.getSerializable("lstIndex") as List<Index>
        val lstPages = arguments?.getSerializable("lstPage") as List<Page>
        // fncClick is read only when a tap happens, so it can be set after the adapter exists.
        // Taps are ignored while it is null.
        recycler?.adapter = NeoFlipHarpersEditionBottomIndexAdapter(lstIndex, lstPages){
            fncClick?.invoke(it)
        }
        recycler?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
    }

    private fun loadObjects(lytParent: View){
        recycler = lytParent.findViewById(R.id.recycler)
    }
}
