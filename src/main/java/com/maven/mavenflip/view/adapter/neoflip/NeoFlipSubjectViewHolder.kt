/*
 * Finds the seven views of a subject row once. It then records each text view's starting size in
 * sp in that view's tag. NeoFlipSubjectAdapter adds its sizePlus to that stored base on every
 * bind, so the base must stay the unscaled value set here.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class NeoFlipSubjectViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    var viewLine : View = itemView.findViewById(R.id.viewLine)
    var txtEditoria : TextView = itemView.findViewById(R.id.txtEditoria)
    var txtTitle : TextView = itemView.findViewById(R.id.txtTitle)
    var txtPage : TextView = itemView.findViewById(R.id.txtPage)
    var txtText : TextView = itemView.findViewById(R.id.txtText)
    var txtAuthor : TextView = itemView.findViewById(R.id.txtAuthor)
    var txtEmail : TextView = itemView.findViewById(R.id.txtEmail)

    // Store each view's original text size in sp so it can be rescaled later
    init {
        // textSize is in pixels, and dividing by scaledDensity converts it to sp. Example: 42px at
        // a scaledDensity of 3 gives 14f. The Float is what the adapter casts back.
        txtEditoria.tag = (txtEditoria.textSize / itemView.context.resources.displayMetrics.scaledDensity)
        txtTitle.tag = (txtTitle.textSize / itemView.context.resources.displayMetrics.scaledDensity)
        txtPage.tag = (txtPage.textSize / itemView.context.resources.displayMetrics.scaledDensity)
        txtText.tag = (txtText.textSize / itemView.context.resources.displayMetrics.scaledDensity)
        txtAuthor.tag = (txtAuthor.textSize / itemView.context.resources.displayMetrics.scaledDensity)
        txtEmail.tag = (txtEmail.textSize / itemView.context.resources.displayMetrics.scaledDensity)
    }

}
