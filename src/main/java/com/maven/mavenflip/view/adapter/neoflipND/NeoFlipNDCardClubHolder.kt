/*
 * Holds the image, title and discount views of a card club row. Property initializers assign them
 * when the holder is built, and NeoFlipNDCardClubAdapter fills them on each bind.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R

class NeoFlipNDCardClubHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    //Views
    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var txtDiscount: TextView = itemView.findViewById(R.id.txtDiscount)
}
