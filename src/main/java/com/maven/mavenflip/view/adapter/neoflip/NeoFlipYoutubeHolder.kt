/*
 * Holds the cover image, title, details text and divider of one video row, each found once by id;
 * the divider uses the layoutLine id.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class NeoFlipYoutubeHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var txtDetails: TextView = itemView.findViewById(R.id.txtDetails)
    var viewLine: View = itemView.findViewById(R.id.layoutLine)

}
