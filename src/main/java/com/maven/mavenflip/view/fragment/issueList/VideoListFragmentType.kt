package com.maven.mavenflip.view.fragment.issueList

/** Which library a VideoListFragment lists: the videos, or the 360 panels. */
enum class VideoListFragmentType {
    ByVideo,
    ByVideo360
}
