/*
 * Holds the views of a row that shows two pages side by side, each with a cover image and a title,
 * looked up once from img1/txt1 and img2/txt2 when the holder is built.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R

class NeoFLipEditionPageListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var imgCover1: ImageView
    var txtTitle1: TextView
    var imgCover2: ImageView
    var txtTitle2: TextView

    init {
        imgCover1 = itemView.findViewById(R.id.img1)
        txtTitle1 = itemView.findViewById(R.id.txt1)
        imgCover2 = itemView.findViewById(R.id.img2)
        txtTitle2 = itemView.findViewById(R.id.txt2)
    }
}
