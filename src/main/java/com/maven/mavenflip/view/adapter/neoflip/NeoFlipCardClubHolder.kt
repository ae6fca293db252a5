/*
 * Holds the four views of a card club row, looked up once by id when the holder is created, so
 * that each bind in NeoFlipCardClubAdapter reuses them.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class NeoFlipCardClubHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var txtDiscount: TextView = itemView.findViewById(R.id.txtDiscount)
    var viewDivider: View = itemView.findViewById(R.id.viewDivider)
}
