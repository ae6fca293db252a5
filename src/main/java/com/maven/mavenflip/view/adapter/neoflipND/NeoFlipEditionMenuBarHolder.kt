/*
 * Keeps the one label view of an edition menu bar row, found by txtMenu once at construction.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R

class NeoFlipEditionMenuBarHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    //Views
    var txtMenu: TextView

    init {
        txtMenu = itemView.findViewById(R.id.txtMenu)
    }
}
