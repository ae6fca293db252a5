/*
 * Caches the cover, title, favourite and delete views of a home list row. The lookups run once
 * when the holder is created, and the adapter reuses them on every bind after the row is recycled.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R

class NeoFlipHomeHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    //Views
    var imgCover: ImageView
    var txtTitle: TextView
    var imgFavorite: ImageView
    var imgDelete: ImageView


    init {
        imgCover = itemView.findViewById(R.id.imgCover)
        txtTitle = itemView.findViewById(R.id.txtTitle)
        imgFavorite = itemView.findViewById(R.id.imgFavorite)
        imgDelete = itemView.findViewById(R.id.imgDelete)

    }


}
