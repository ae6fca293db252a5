/*
 * Holds one index row's two text views, found once when the holder is built so an adapter can
 * rebind them without repeated lookups.
 */
package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class NeoFlip2EditionBottomIndexHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var txtIndex: TextView = itemView.findViewById(R.id.txtIndex)
    var txtPage: TextView = itemView.findViewById(R.id.txtPage)

}
