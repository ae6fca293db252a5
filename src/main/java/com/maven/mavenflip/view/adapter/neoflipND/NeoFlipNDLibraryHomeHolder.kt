/*
 * Caches the views of one library home row, found once at creation so each bind reuses them: the
 * edition strip, the title and the see-all link.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R

class NeoFlipNDLibraryHomeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var recycler: RecyclerView = itemView.findViewById(R.id.recyclerHorizontal) as RecyclerView
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle) as TextView
    var txtSeeAll:TextView = itemView.findViewById(R.id.txtSeeAll) as TextView
}
