/*
 * Holds the cover image, title, details and description texts, divider and three image buttons of
 * one inflated Spotify row. Each view is looked up by id only once, when the holder is created, so
 * binding code can reuse the references without searching the layout again.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class NeoFlipSpotifyHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var txtDetails: TextView = itemView.findViewById(R.id.txtDetails)
    /**
     * The divider is looked up under the layoutLine id, so the item layout must contain a view
     * with that id.
     */
    var viewLine: View = itemView.findViewById(R.id.layoutLine)
    var txtSpotify: TextView = itemView.findViewById(R.id.txtListenSpotify)
    var txtDescription: TextView = itemView.findViewById(R.id.txtDescription)
    var imgSpotifyExtern: ImageButton = itemView.findViewById(R.id.imgSpotifyExtern)
    var imgSpotifyShare: ImageButton = itemView.findViewById(R.id.imgSpotifyShare)
    var imgSpotifyPlay: ImageButton = itemView.findViewById(R.id.imgSpotifyPlay)

}
