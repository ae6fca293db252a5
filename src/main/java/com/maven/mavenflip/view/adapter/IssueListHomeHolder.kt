package com.maven.mavenflip.view.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R

/** One issue of the issue list's home tab: its cover and title. */
class IssueListHomeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var imageView: ImageView? = itemView.findViewById(R.id.img_issue_list_home)
    var txtText: TextView? = itemView.findViewById(R.id.txt_issue_list_home)

}
