/*
 * Holds a row that shows two pages side by side, each with its own cover image and title. All four
 * views are looked up once, when the holder is created.
 */
package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class NeoFlip2EditionBottomPageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var imgCover1: ImageView = itemView.findViewById(R.id.imgCover1)
    var txtTitle1: TextView = itemView.findViewById(R.id.txtTitle1)
    var imgCover2: ImageView = itemView.findViewById(R.id.imgCover2)
    var txtTitle2: TextView = itemView.findViewById(R.id.txtTitle2)

}
