/*
 * Caches the cover, title and favourite views of a horizontal list item. They are found once in
 * init, so each later bind only sets content on these fields.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R

class NeoFlipHorizontalHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    //Views
    var imgCover: ImageView
    var txtTitle: TextView
    var imgFavorite: ImageView

    init {

        imgCover = itemView.findViewById(R.id.imgCover)
        txtTitle = itemView.findViewById(R.id.txtTitle)
        imgFavorite = itemView.findViewById(R.id.imgFavorite)
    }
}
