/*
 * Backs a three-tab pager of edition lists (all, favourites, downloaded), with tab titles taken
 * from string resources.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.maven.mavenflip.R
import com.maven.mavenflip.view.fragment.neoflipND.NeoFlipNDListEditionAllFragment
import com.maven.mavenflip.view.fragment.neoflipND.NeoFlipNDListEditionDownloadFragment
import com.maven.mavenflip.view.fragment.neoflipND.NeoFlipNDListEditionFavoriteFragment

class NeoFlipNDEditionPager(val ctx: Context, fm: FragmentManager): FragmentPagerAdapter(fm) {

    /**
     * The three fragments are built once, together with the adapter, and every getItem call
     * returns these same instances.
     */
    private val listAllFragment = NeoFlipNDListEditionAllFragment()
    private val listFavoriteFragment = NeoFlipNDListEditionFavoriteFragment()
    private val listDownloadFragment = NeoFlipNDListEditionDownloadFragment()

    override fun getItem(position: Int): Fragment {
        when(position){
            0 -> return listAllFragment
            1 -> return listFavoriteFragment
        }

        // Any position other than 0 or 1, including out-of-range ones, falls through to the
        // download list.
        return listDownloadFragment
    }

    override fun getCount(): Int {
        return 3
    }

    override fun getPageTitle(position: Int): CharSequence? {
        when(position){
            0 -> return ctx.getString(R.string.neoflip_all)
            1 -> return ctx.getString(R.string.neoflip_favorite)
            2 -> return ctx.getString(R.string.neoflip_downloaded)
        }

        //Not used

        return null
    }
}
