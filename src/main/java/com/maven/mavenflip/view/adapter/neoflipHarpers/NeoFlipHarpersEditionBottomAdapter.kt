/*
 * Supplies the two fragments of a ViewPager2 bottom panel. Position 0 builds the indexes fragment,
 * and any other position builds the pages fragment. Both get the shared page list through
 * Serializable bundle arguments, and the indexes fragment also gets the index list. Each
 * fragment's click callback forwards its Int straight to the one given to the constructor, so the
 * host handles a selection the same way from either tab.
 */
package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersEditionIndexesFragment
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersEditionPagesFragment

class NeoFlipHarpersEditionBottomAdapter : FragmentStateAdapter {

    private val lstPage: ArrayList<Page>
    private val lstIndex: ArrayList<Index>
    /**
     * This receives the Int reported by either fragment. The label Page is only a parameter name.
     */
    private val fncClick: (Page: Int) -> Unit

    constructor(
        fragmentManager: FragmentManager,
        lifecycle: Lifecycle,
        lstPage: ArrayList<Page>,
        lstIndex: ArrayList<Index>,
        fncClick: (Page: Int) -> Unit
    ) : super(fragmentManager, lifecycle) {
        this.lstPage = lstPage
        this.lstIndex = lstIndex
        this.fncClick = fncClick
    }

    override fun getItemCount(): Int {
        // The count is fixed at two regardless of list sizes, so createFragment is only asked for
        // positions 0 and 1.
        return 2
    }

    override fun createFragment(position: Int): Fragment {
        if (position == 0) {
            val f : NeoFlipHarpersEditionIndexesFragment = NeoFlipHarpersEditionIndexesFragment()
            var bundle: Bundle = Bundle()
            // The lists are stored by key, so these keys must match what each fragment reads from
            // its arguments.
            bundle.putSerializable("lstIndex", lstIndex)
            bundle.putSerializable("lstPage", lstPage)
            f.setArguments(bundle)
            // A lambda cannot be put into the bundle, so the callback is assigned on the instance
            // after the arguments are set.
            f.fncClick = { position ->
                fncClick(position)
            }
            return f
        } else {
            val f: NeoFlipHarpersEditionPagesFragment = NeoFlipHarpersEditionPagesFragment()
            var bundle: Bundle = Bundle()
            bundle.putSerializable("lstPage", lstPage)
            f.setArguments(bundle)
            f.fncClick = { position ->
                fncClick(position)
            }
            return f
        }

    }

}
