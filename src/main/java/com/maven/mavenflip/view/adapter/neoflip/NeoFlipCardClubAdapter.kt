/*
 * Shows a list of CardClubItem entries as rows, each with a cover image loaded by Glide, a title
 * and a discount text, and passes a tapped row's item to fncClick. onCreateViewHolder inflates the
 * row and stores the parent's context. onBindViewHolder then uses that context for Glide and for
 * resolving colours, and does nothing while it is still null. Each bind also picks one of two
 * colour sets depending on DarkModeUtil.isDarkMode.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.CardClubItem
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.extension.setBack

class NeoFlipCardClubAdapter(private val lstCardClub: List<CardClubItem> , private val fncClick:(card:CardClubItem) -> Unit) :
    RecyclerView.Adapter<NeoFlipCardClubHolder>() {
    /**
     * Holds the last parent context seen in onCreateViewHolder, which every later bind reads.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipCardClubHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_card_club, parent, false)
        context = parent.context
        return NeoFlipCardClubHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipCardClubHolder, position: Int) {
        val card = lstCardClub[position]
        val context = context

        if (context != null) {
            holder.imgCover.tag = null
            Glide.with(context).asBitmap().load(card.image).into(holder.imgCover)

            holder.txtTitle.text = card.title
            holder.txtDiscount.text = card.discount

            // The click listener reads this tag only when tapped, so a recycled row reports the
            // item for the position it was most recently bound to; for example, a view rebound
            // from position 0 to 7 reports lstCardClub[7].
            holder.itemView.tag = position
            holder.itemView.setOnClickListener {
                val currentCard = lstCardClub[it.tag as Int]
                fncClick(currentCard)
            }

            //color
            val isDarkMode = DarkModeUtil.isDarkMode(context)
            // progressColor fills both text backgrounds and goes to setBack; wrapperColor colours
            // the divider and also goes to setBack, together with 8f.
            val progressColor = if (isDarkMode) ContextCompat.getColor(context , R.color.neoFlipBackColorDarkToolbar) else Color.WHITE
            val wrapperColor = if (isDarkMode) "#454545".toColorInt() else "#dfdfdf".toColorInt()
            val captionColor = if (isDarkMode) ContextCompat.getColor(context , R.color.neoFlipTintColorDark) else ContextCompat.getColor(context , R.color.neoFlipTintColor)

            holder.itemView.setBack(progressColor, wrapperColor,8f)
            holder.viewDivider.background = ColorDrawable(wrapperColor)
            holder.txtTitle.setTextColor(captionColor)
            holder.txtTitle.background = ColorDrawable(progressColor)
            holder.txtDiscount.setTextColor(captionColor)
            holder.txtDiscount.background = ColorDrawable(progressColor)
        }
    }

    override fun getItemCount(): Int {
        return lstCardClub.size
    }
}
