/*
 * Shows the edition's pages as a two-column grid and passes the Int the adapter reports on a tap
 * to fncClick. onCreateView inflates the layout and finds the RecyclerView. onViewCreated then
 * builds the adapter from the "lstPage" argument, which requireArguments makes mandatory.
 */
package com.maven.mavenflip.view.fragment.neoflipHarpers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersEditionBottomPageAdapter

class NeoFlipHarpersEditionPagesFragment : Fragment(){
    private var recyclerPages: RecyclerView? = null
    var fncClick: ((Int) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val lytParent = inflater.inflate(
            R.layout.fragment_neo_flip_harpers_edition_pages, container, false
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
        recyclerPages = null
    }

    private fun loadData(){
        // Setup is skipped if no view with id recyclerPages was found, because the field then
        // stays null.
        recyclerPages?.let { recycler ->
            val lstPages = requireArguments().getSerializable("lstPage") as List<Page>
            recycler.adapter = NeoFlipHarpersEditionBottomPageAdapter(lstPages){
                fncClick?.invoke(it)
            }
            // Span count 2 fills rows in pairs, so items 0 and 1 share the first row.
            recycler.layoutManager = GridLayoutManager(requireContext(), 2)
        }
    }

    private fun loadObjects(lytParent: View){
        recyclerPages = lytParent.findViewById(R.id.recyclerPages)
    }
}
