/*
 * Caches the cover image, label and favorite icon of one edition card, found once at creation so
 * each bind can reuse them.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R

class NeoFlipNDLibraryHomeHorizontalHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var imgCover: ImageView = itemView.findViewById(R.id.imgCover) as ImageView
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle) as TextView
    var imgFavorite: ImageView = itemView.findViewById(R.id.imgFavorite) as ImageView
}
