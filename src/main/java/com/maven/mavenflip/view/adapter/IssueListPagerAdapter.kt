/*
 * Supplies a pager with a fixed set of three tabbed fragment pages and their titles: the home
 * issue list, a video list and a 360 video list.
 */
package com.maven.mavenflip.view.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.maven.mavenflip.R
import com.maven.mavenflip.view.fragment.issueList.HomeListFragment
import com.maven.mavenflip.view.fragment.issueList.VideoList360Fragment
import com.maven.mavenflip.view.fragment.issueList.VideoListFragment

class IssueListPagerAdapter(private val context: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm) {

    /**
     * Indexed by page position, so its order must match the cases in getItem and its size the
     * value returned by getCount.
     */
    private val tabTitles = arrayOf(
        R.string.new_layout_isse_tab_text_1,
        R.string.new_layout_isse_tab_text_2,
        R.string.new_layout_isse_tab_text_3    
    )

    override fun getItem(position: Int): Fragment {
        return when (position) {
            // Each fragment gets a one-based number, so position 0 passes 1.
            0 -> HomeListFragment.newInstance(position + 1)
            1 -> VideoListFragment.newInstance(position + 1)
            else -> VideoList360Fragment.newInstance(position + 1)
        }        
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return context.resources.getString(tabTitles[position])
    }

    override fun getCount(): Int {
        return 3
    }
}
