/*
 * Shows one event's editions as horizontally scrolling cards, each with a cover loaded by Glide, a
 * label and an optional favorite icon. The label is the formatted date when the configured label
 * type is ByDate, and the title otherwise. A card click passes the edition at the clicked position
 * to fncClick. An icon click passes both the clicked ImageView and the edition to
 * fncClickFavorite. Favorites are only read here, and the icon's drawable is chosen only during
 * bind.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.Favorite
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.NeoFlipConfigUtil

class NeoFlipNDLibraryHomeHorizontalAdapter(
        var lstLibraryEventEditionItem: List<LibraryEventEditionItem>,
        private val lstFavorites: List<Favorite>?,
        private val fncClickFavorite: (ImageView, LibraryEventEditionItem) -> Unit,
        private val fncClick:(LibraryEventEditionItem) -> Unit
) : RecyclerView.Adapter<NeoFlipNDLibraryHomeHorizontalHolder>() {
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipNDLibraryHomeHorizontalHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_nd_library_main_horizontal, parent, false)
        context = parent.context

        return NeoFlipNDLibraryHomeHorizontalHolder(view)
    }

    override fun getItemCount(): Int {
        return lstLibraryEventEditionItem.size
    }

    override fun onBindViewHolder(holder: NeoFlipNDLibraryHomeHorizontalHolder, position: Int) {
        val item = lstLibraryEventEditionItem[position]
        // The context is set in onCreateViewHolder, so a holder from this adapter always finds it
        // when it is bound.
        context?.let { ctx ->
            holder.txtTitle.text = if (NeoFlipConfigUtil.getLabelType(ctx) == NeoFlipConfigUtil.LabelType.ByDate) DateUtil.formatDefault(item.date) else item.title
            Glide.with(ctx).load(item.thumb).into(holder.imgCover)

            // The listeners look up the edition by reading this tag at click time, so a recycled
            // card uses the position from its latest bind.
            holder.itemView.tag = position
            holder.itemView.setOnClickListener {
                val position: Int = it.tag as Int
                fncClick.invoke(lstLibraryEventEditionItem[position])
            }

            // A null favorites list hides the icon on every card. A non-null list shows the icon
            // even when it is empty, in which case every icon is unselected.
            lstFavorites?.let {
                // An edition is a favorite when some entry shares its ed value. With entries whose
                // ed values are 3 and 7, an edition with ed 7 gets the selected drawable and one
                // with ed 4 gets the plain one.
                val favorite = lstFavorites.firstOrNull { o -> o.ed == item.ed }
                val d = ContextCompat.getDrawable(ctx, if (favorite != null) R.drawable.ic_neoflip_nd_favorite_imagem_selected else R.drawable.ic_neoflip_nd_favorite_imagem)
                holder.imgFavorite.setImageDrawable(d)
                holder.imgFavorite.visibility = View.VISIBLE
                holder.imgFavorite.tag = position
                holder.imgFavorite.setOnClickListener {
                    val position: Int = it.tag as Int
                    fncClickFavorite.invoke(it as ImageView, lstLibraryEventEditionItem[position])
                }

                // Raises the icon above its siblings within the card, so the cover does not draw
                // over it.
                holder.imgFavorite.bringToFront()
            } ?: run {
                // Because lstFavorites is fixed for the adapter's lifetime, either every card
                // takes this branch or none does.
                holder.imgFavorite.visibility = View.GONE
            }
        }
    }
}
