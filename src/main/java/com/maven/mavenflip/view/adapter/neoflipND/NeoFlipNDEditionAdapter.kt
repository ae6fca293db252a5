/*
 * Supplies one PdfViewFragment per pager position, showing either single pages or two-page spreads
 * depending on isDoublePage. Each fragment gets its page or pages and the online flag in its
 * arguments bundle, and passes only taps on to fncTap. getCount and getItem must use the same
 * index mapping. Because the values are copied into the bundle, changing isDoublePage or isOnline
 * affects only fragments created after the change.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.fragment.PdfViewFragment
import com.maven.mavenflip.view.fragment.PdfViewLandscapeFragment

import java.io.Serializable

class NeoFlipNDEditionAdapter(fm: FragmentManager, private val pages: List<Page>, var isDoublePage: Boolean, private val isDarkMode: Boolean, var isOnline: Boolean, private val fncTap: () -> Unit) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){

    override fun getItem(i: Int): Fragment {

        val bundle = Bundle()

        // In double-page mode, position 0 keeps this first page on its own, with no page2.
        var page = pages[0]
        var page2 : Page? = null
        val fragment : PdfViewFragment

        if (isDoublePage) {
            fragment = PdfViewLandscapeFragment()
            fragment.arguments = Bundle().apply {
                putBoolean("online",   isOnline)
            }

            fragment.setProperties(object : PdfViewFragment.OnPdfReaderListener{
                override fun onTap() {
                    fncTap()
                }

                override fun navigate(position: Int) {
                }

                override fun onLongTap() {
                }

            }, isDarkMode)

            // Position i > 0 shows pages 2i-1 and 2i. With 10 pages, position 5 gets pages[9]
            // alone, because 9 is not below 9.
            if (i > 0) {
                page = pages[i * 2 - 1]
                if (i * 2 - 1 < pages.size - 1) {
                    page2 = pages[i * 2]
                }
            }

        } else {
            fragment = PdfViewFragment()

            fragment.setProperties(object : PdfViewFragment.OnPdfReaderListener{
                override fun onTap() {
                    fncTap()
                }

                override fun navigate(position: Int) {
                }

                override fun onLongTap() {
                }

            }, isDarkMode)

            page = pages[i]
        }

        bundle.putBoolean ("online",  isOnline)
        bundle.putSerializable("page", page as Serializable)

        if (page2 != null) {
            bundle.putSerializable("page2", page2 as Serializable)
        }

        fragment.arguments = bundle
        return fragment
    }

    override fun getCount(): Int {
        // In double-page mode the count is one cover plus half of the remaining pages, minus two
        // pages when the second-to-last image ends in .zip. For example, 10 pages give 10/2+1 = 6.
        // Because it reads pages[size-2], at least two pages are needed.
        return if (isDoublePage) ((pages.size - (if (pages[pages.size - 2].image.endsWith(".zip")) 2 else 0)) / 2) + 1
        else pages.size
    }
}
