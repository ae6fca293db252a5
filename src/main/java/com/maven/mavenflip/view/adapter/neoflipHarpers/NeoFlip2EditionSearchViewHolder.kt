/*
 * Holds one search result row: a cover, a title, a number, a text, and two containers for the left
 * and right sides of the row.
 */
package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class NeoFlip2EditionSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Each lookup runs once, when the holder is created. The properties are non-null, so a layout
     * missing any of these ids makes creation fail.
     */
    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var txtNumber: TextView = itemView.findViewById(R.id.txtNumber)
    var txtText: TextView = itemView.findViewById(R.id.txtText)
    var layoutLeft: ViewGroup = itemView.findViewById(R.id.layoutLeft)
    var layoutRight: ViewGroup = itemView.findViewById(R.id.layoutRight)

}
