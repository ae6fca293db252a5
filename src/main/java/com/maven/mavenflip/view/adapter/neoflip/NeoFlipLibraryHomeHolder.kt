/*
 * Holds one library row's strip, title and "see all" views, looked up by id once when the holder
 * is created.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R

class NeoFlipLibraryHomeHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

    var recycler: RecyclerView = itemView.findViewById(R.id.recyclerHorizontal)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var txtSeeAll: TextView = itemView.findViewById(R.id.txtSeeAll)
}
