/*
 * Reuses VideoListFragment's category dropdown, paging and click handling in 360 mode, and
 * supplies its own layout and views.
 */
package com.maven.mavenflip.view.fragment.issueList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.maven.mavenflip.R
import kotlin.jvm.JvmStatic

class VideoList360Fragment : VideoListFragment() {

    /**
     * Set at construction so that the 360 URLs and click path are in place before onViewCreated
     * loads anything.
     */
    init {
        fragmentType = VideoListFragmentType.ByVideo360
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_issue_list_video_360, container, false)
        // These protected fields are the views the base class fills, so both ids must exist in
        // this layout.
        recyclerView = rootView.findViewById(R.id.recycler_issue_list_video_360)
        dropdownCategory = rootView.findViewById(R.id.dropdown_issue_category_list_video_360)
        return rootView
    }

    companion object {
        private const val ARG_SECTION_NUMBER = "section_number"

        @JvmStatic
        fun newInstance(sectionNumber: Int): VideoList360Fragment {
            val fragment = VideoList360Fragment()
            fragment.fragmentType = VideoListFragmentType.ByVideo360
            val args = Bundle()
            args.putInt("section_number", sectionNumber)
            fragment.arguments = args
            return fragment
        }
    }
}
