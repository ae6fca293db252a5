/*
 * Looks up a subject row's views and stores each TextView's layout text size, converted to sp, in
 * that view's tag. NeoFlipNDSubjectAdapter reads these tags to apply its size offset.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class NeoFlipSubjectViewHolder (itemView: View): RecyclerView.ViewHolder(itemView){

    var viewLine: View
    var txtEditoria: TextView
    var txtTitle: TextView
    var txtPage: TextView
    var txtText: TextView
    var txtAuthor: TextView
    var txtEmail: TextView

    init{
        viewLine = itemView.findViewById(R.id.viewLine)
        txtEditoria = itemView.findViewById(R.id.txtEditoria)
        // textSize is in pixels, so dividing by scaledDensity gives sp. For example, 32px at 2.0
        // gives 16f. This runs once at creation, before any resizing, so the tag keeps the layout
        // size.
        txtEditoria.tag = txtEditoria.textSize/itemView.context.resources.displayMetrics.scaledDensity
        txtTitle = itemView.findViewById(R.id.txtTitle)
        txtTitle.tag = txtTitle.textSize/itemView.context.resources.displayMetrics.scaledDensity
        txtPage = itemView.findViewById(R.id.txtPage)
        txtPage.tag = txtPage.textSize/itemView.context.resources.displayMetrics.scaledDensity
        txtText = itemView.findViewById(R.id.txtText)
        txtText.tag = txtText.textSize/itemView.context.resources.displayMetrics.scaledDensity
        txtAuthor = itemView.findViewById(R.id.txtAuthor)
        txtAuthor.tag = txtAuthor.textSize/itemView.context.resources.displayMetrics.scaledDensity
        txtEmail = itemView.findViewById(R.id.txtEmail)
        txtEmail.tag = txtEmail.textSize/itemView.context.resources.displayMetrics.scaledDensity
    }

}
