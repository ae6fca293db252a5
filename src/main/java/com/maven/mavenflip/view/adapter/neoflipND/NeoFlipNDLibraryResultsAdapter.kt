/*
 * Binds a list of issues to cards built from the it_neoflip_nd_home layout, each with a
 * Glide-loaded cover, a label and an optional favorite icon. The label shows the formatted date
 * when the configured label type is ByDate, and the title otherwise. Favorites are matched on the
 * ed value. Cover and icon clicks look up the issue by a position stored in a view tag, then pass
 * it to fncClick or fncClickFavorite, with the icon click also passing the clicked ImageView.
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
import com.maven.mavenflip.model.neoflipND.IssueInterface
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.NeoFlipConfigUtil

class NeoFlipNDLibraryResultsAdapter(
        var lstIssue: ArrayList<IssueInterface>,
        private val lstFavorites: List<Favorite>?,
        private val fncClick: (IssueInterface) -> Unit,
        private val fncClickFavorite: (ImageView, IssueInterface) -> Unit) : RecyclerView.Adapter<NeoFlipLibraryResultsHolder>()
{
    /**
     * Stored from the parent when a holder is created; binding is skipped while it is null.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipLibraryResultsHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_nd_home, parent, false)
        context = parent.context

        return NeoFlipLibraryResultsHolder(view)
    }

    /*
    * Faz o bind a cada CardView que existe
    * */
    override fun onBindViewHolder(
        holder: NeoFlipLibraryResultsHolder,
        position: Int
    ) {

        val issue = lstIssue[position]

        context?.let { ctx ->
            Glide.with(ctx).load(issue.thumb).into(holder.imgCover)
            holder.imgCover.setOnClickListener {
                // The position comes from the item view's tag, which is set a few lines below in
                // this same bind. At click time the tag therefore holds the latest bound position.
                val position: Int = holder.itemView.tag as Int
                fncClick(lstIssue[position])
            }

            holder.itemView.tag = position
            holder.txtTitle.text = if (NeoFlipConfigUtil.getLabelType(ctx) == NeoFlipConfigUtil.LabelType.ByDate) DateUtil.formatDefault(issue.date) else issue.title

            // A null favorites list hides the icon on every card, while a non-null list, even an
            // empty one, shows it.
            lstFavorites?.let {
                // With favorites whose ed values are 2 and 9, an issue with ed 9 gets the selected
                // drawable and an issue with ed 5 gets the plain one.
                val favorite = lstFavorites.firstOrNull { i -> i.ed == issue.ed }
                val d = ContextCompat.getDrawable(ctx, if (favorite != null) R.drawable.ic_neoflip_nd_favorite_imagem_selected else R.drawable.ic_neoflip_nd_favorite_imagem)
                holder.imgFavorite.setImageDrawable(d)

                holder.imgFavorite.visibility = View.VISIBLE
                holder.imgFavorite.tag = position
                holder.imgFavorite.setOnClickListener {
                    val position: Int = it.tag as Int
                    fncClickFavorite.invoke(it as ImageView, lstIssue[position])
                }

                // Keeps the icon drawn above the cover and label within the card.
                holder.imgFavorite.bringToFront()
            } ?: run {
                // lstFavorites cannot change after construction, so this branch applies to all
                // cards or to none.
                holder.imgFavorite.visibility = View.GONE
            }

        }
    }

    override fun getItemCount(): Int {
        return lstIssue.size
    }
}
