/*
 * Shows a fixed list of card club items as rows from it_neoflip_nd_card_club, each with an image,
 * a title and discount text, and hands the tapped item to fncClick. The context saved in
 * onCreateViewHolder is used by Glide during binding.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.CardClubItem

class NeoFlipNDCardClubAdapter(
    private val lstCardClub: List<CardClubItem>,
    private val fncClick: (CardClubItem) -> Unit
) :
    RecyclerView.Adapter<NeoFlipNDCardClubHolder>() {

    private var context: Context? = null
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): NeoFlipNDCardClubHolder {
        context = parent.context
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.it_neoflip_nd_card_club, parent, false)
        return NeoFlipNDCardClubHolder(
            view
        )
    }


    override fun onBindViewHolder(
        holder: NeoFlipNDCardClubHolder,
        position: Int
    ) {
        val item = lstCardClub.get(position)

        context?.let { ctx ->
            holder.imgCover.tag = null
            // asBitmap decodes the image as a still bitmap. The load is skipped entirely while the
            // context is null.
            Glide.with(ctx).asBitmap().load(item.image).into(holder.imgCover)
        }

        holder.txtTitle.text = item.title
        holder.txtDiscount.text = item.discount

        // The row stores its position from bind time in the tag, and the listener uses it to index
        // lstCardClub on click. For example, a tap on the row bound at position 2 passes
        // lstCardClub[2].
        holder.itemView.tag = position
        holder.itemView.setOnClickListener { view: View ->
            val nvSel: CardClubItem = lstCardClub.get(view.tag as Int)
            fncClick(nvSel)
        }


    }

    override fun getItemCount(): Int {
        return lstCardClub.size
    }
}
