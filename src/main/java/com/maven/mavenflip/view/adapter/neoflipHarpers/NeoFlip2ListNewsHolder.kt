/*
 * Holds one news list row: a cover image, a title, a description, and a separator view, all looked
 * up once when the holder is built.
 */
package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class NeoFlip2ListNewsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var txtDescription: TextView = itemView.findViewById(R.id.txtDescription)
    /**
     * This is typed as a plain View, so only generic view operations such as visibility apply
     * without a cast.
     */
    var layoutLine: View = itemView.findViewById(R.id.layoutLine)

}
