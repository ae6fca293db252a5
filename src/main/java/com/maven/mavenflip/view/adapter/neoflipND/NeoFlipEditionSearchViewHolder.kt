/*
 * Caches the views of one search result row: cover image, title, description and image caption.
 * Each view is found once in init, so binding code reads these fields instead of searching the
 * view tree again.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R

class NeoFlipEditionSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    //Views
    var imgCover: ImageView
    var txtTitle: TextView
    var txtDescription: TextView
    var txtImageCaption: TextView

    init {
        imgCover = itemView.findViewById(R.id.imgCover)
        txtTitle = itemView.findViewById(R.id.txtTitle)
        txtDescription = itemView.findViewById(R.id.txtDescription)
        txtImageCaption = itemView.findViewById(R.id.txtImageCaption)
    }
}
