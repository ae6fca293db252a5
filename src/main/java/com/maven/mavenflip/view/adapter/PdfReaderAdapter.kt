/*
 * Feeds PDF pages to a fragment pager, either one page per screen or, in double-page mode, page
 * pairs shown in PdfViewLandscapeFragment. Each fragment receives its Page objects and the online
 * flag through its arguments bundle.
 */
package com.maven.mavenflip.view.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.view.fragment.PdfViewFragment
import com.maven.mavenflip.view.fragment.PdfViewLandscapeFragment
import java.io.Serializable

class PdfReaderAdapter(fm: FragmentManager, private val isOnline: Boolean, private var pages: List<Page>, private val isDoublePage: Boolean) : FragmentStatePagerAdapter(fm) {

    override fun getCount(): Int {
        return if (isDoublePage)
            // Page 0 stands alone and the rest are paired: 5 pages give 5/2+1 = 3 screens, holding
            // [0], [1,2] and [3,4].
            pages.size / 2 + 1
        else
            pages.size
    }

    override fun getItem(position: Int): Fragment {

        val bundle = Bundle()
        bundle.putBoolean("online", isOnline)

        val fragment: PdfViewFragment = if (isDoublePage) {
            var page2: Page? = null
            val fragment = PdfViewLandscapeFragment()
            val page: Page = if (position > 0) {
                // Screen p shows pages 2p-1 and 2p; with 4 pages, screen 2 gets page 3 alone
                // because the right-hand page would fall past the end.
                val index = position * 2
                val leftPage = pages[index - 1]
                if (index - 1 < pages.size - 1) { // senão for a última página
                    page2 = pages[index]
                }
                leftPage
            }
            else {
                pages[0]
            }

            bundle.putSerializable("page", page as Serializable)
            if (page2 != null) {
                bundle.putSerializable("page2", page2 as Serializable)
            }

            fragment
        } else {
            val fragment = PdfViewFragment()
            val page = pages[position]

            bundle.putSerializable("page", page as Serializable)

            fragment
        }

        fragment.arguments = bundle

        return fragment
    }

}
