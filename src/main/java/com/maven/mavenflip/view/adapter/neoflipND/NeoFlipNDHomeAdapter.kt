/*
 * Shows the issue list as cover cards labelled by date or by title, following the configured label
 * type. When the optional favorites list is given, a star icon shows whether a Favorite shares the
 * issue's ed. A delete icon appears only when a delete callback is supplied. Each clickable view
 * stores its row position in its tag, and its listener uses that tag to look up the issue in
 * lstIssue when tapped.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflipND.Favorite
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.NeoFlipConfigUtil
import java.util.Date

class NeoFlipNDHomeAdapter(
    var lstIssue: List<Issue>,
    private val lstFavorites: List<Favorite>?,
    private val fncClick: (Issue) -> Unit,
    private val fncClickFavorite: ((ImageView, Issue) -> Unit)?,
    private val fncClickDelete: ((ImageView, Issue) -> Unit)?) : RecyclerView.Adapter<NeoFlipHomeHolder>() {

    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipHomeHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_nd_home, parent, false)
        context = parent.context
        return NeoFlipHomeHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipHomeHolder, position: Int) {

        val issue = lstIssue[position]

        context?.let {
            Glide.with(it).load(issue.capaedicao).into(holder.imgCover)

            // The listener reads the item tag at click time, so a recycled holder opens the issue
            // it currently shows. That tag is set just below.
            holder.imgCover.setOnClickListener {
                fncClick.invoke(lstIssue[holder.itemView.tag as Int])
            }

            holder.itemView.tag = position

            // LabelType.ByDate shows the issue date formatted from its timestamp. Any other type
            // shows the issue title.
            holder.txtTitle.text = if (NeoFlipConfigUtil.getLabelType(it) == NeoFlipConfigUtil.LabelType.ByDate) {
                DateUtil.formatDefault(Date(issue.data))
            } else {
                issue.titulo
            }
            holder.txtTitle.setTextColor(ContextCompat.getColor(it, R.color.neoFlipNDCorHintCelulaPadrao))

            // Favorite
            if (lstFavorites != null) {
                val favorite = lstFavorites.firstOrNull { fav -> fav.ed == issue.ed }
                var drawableFavorite : Drawable? = null
                if (favorite != null){
                    drawableFavorite = ContextCompat.getDrawable(it, R.drawable.ic_neoflip_nd_favorite_imagem_selected)
                }
                else{
                    drawableFavorite = ContextCompat.getDrawable(it, R.drawable.ic_neoflip_nd_favorite_imagem)
                }
                holder.imgFavorite.setImageDrawable(drawableFavorite)
                holder.imgFavorite.visibility = View.VISIBLE
                holder.imgFavorite.tag = position
                holder.imgFavorite.setOnClickListener {
                    fncClickFavorite?.invoke(it as ImageView, lstIssue[it.tag as Int])
                }
                // This raises the star to the top of its parent's drawing order, so it is drawn
                // over sibling views in the card.
                holder.imgFavorite.bringToFront()
            } else {
                holder.imgFavorite.visibility = View.GONE
            }


            // Delete
            fncClickDelete?.let {
                holder.imgDelete.visibility = View.VISIBLE
                holder.imgDelete.tag = position
                holder.imgDelete.setOnClickListener {
                    fncClickDelete?.invoke(it as ImageView, lstIssue[it.tag as Int])
                }
            }
            if (fncClickDelete == null){
                holder.imgDelete.visibility = View.GONE
            }
        }
    }
    override fun getItemCount(): Int {
        return lstIssue.size
    }

}
