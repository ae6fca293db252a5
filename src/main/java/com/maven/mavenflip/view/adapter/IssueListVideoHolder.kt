/*
 * Holds the views of one video row, so a RecyclerView adapter can bind the title, category and
 * preview without looking them up again.
 */
package com.maven.mavenflip.view.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R

/** One video of the video library: its preview, title and category. */
class IssueListVideoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * These are nullable because findViewById gives null when the layout lacks the id.
     */
    var imageView: ImageView? = itemView.findViewById(R.id.img_issue_list_video)
    var txtText: TextView? = itemView.findViewById(R.id.txt_issue_list_video)
    var txtTextCategory: TextView? = itemView.findViewById(R.id.txt_issue_list_video_category)

}
