/*
 * Holds the views of one edition entry in a list layout. It has the same set and ids as the
 * horizontal card holder: cover, title, options panel with favorite, share and download icons,
 * download progress and container, and the text and image frames.
 */
package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.R

class NeoFlip2ListEditionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Each id is resolved once, when the holder is created. A layout that lacks any of them throws
     * there, because no property here accepts null.
     */
    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var imgOptions: ImageView = itemView.findViewById(R.id.imgOptions)
    var layoutOptions: ViewGroup = itemView.findViewById(R.id.layoutOptions)
    var imgFavorite: ImageView = itemView.findViewById(R.id.imgFavorite)
    var imgShare: ImageView = itemView.findViewById(R.id.imgShare)
    var imgDownload: ImageView = itemView.findViewById(R.id.imgDownload)
    var progress: CircularProgressIndicator = itemView.findViewById(R.id.progress)
    var layoutDownload: ViewGroup = itemView.findViewById(R.id.layoutDownload)

    var viewFrameText: ViewGroup = itemView.findViewById(R.id.frameText)
    var viewFrameImage: ViewGroup = itemView.findViewById(R.id.frameImage)

}
