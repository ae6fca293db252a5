/*
 * Caches the cover, title and favourite views of a library result row. The views are looked up
 * once in init and then reused each time the recycled row is bound.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R

class NeoFlipLibraryResultsHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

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
