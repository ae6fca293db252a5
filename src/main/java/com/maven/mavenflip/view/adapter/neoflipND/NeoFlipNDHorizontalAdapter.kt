/*
 * Shows saved favorites as a horizontal strip of cover cards, each labelled by date or title
 * according to the configured label type. A tap on a cover passes its Favorite to fncClick. When
 * fncClickFavorite is given, a favorite icon is shown and tapping it passes that Favorite to the
 * callback. Listeners find their item through the position stored in the view's tag. The list can
 * be read and replaced through the getter and setter.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.Favorite
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.NeoFlipConfigUtil
import java.util.Date

class NeoFlipNDHorizontalAdapter(
    private var lstFavorite: List<Favorite>,
    private val fncClick: (Favorite) -> Unit,
    private val fncClickFavorite: ((Favorite) -> Unit)?) : RecyclerView.Adapter<NeoFlipHorizontalHolder>() {

    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipHorizontalHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_nd_horizontal, parent, false)
        context = parent.context
        return NeoFlipHorizontalHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipHorizontalHolder, position: Int) {
        val favorite = lstFavorite[position]

        context?.let {
            holder.imgCover.tag = null
            Glide.with(it).load(favorite.imageUrl).into(holder.imgCover)
            // The cover's tag ends as the row position, and the click listener reads it to pick
            // the Favorite shown at click time.
            holder.imgCover.tag = position
            holder.imgCover.setOnClickListener {v ->
                fncClick.invoke(lstFavorite[v.tag as Int])
            }

            // LabelType.ByDate formats the favorite's date. Any other type shows its title.
            holder.txtTitle.text = if (NeoFlipConfigUtil.getLabelType(it) == NeoFlipConfigUtil.LabelType.ByDate) {
                DateUtil.formatDefault(Date(favorite.date))
            } else {
                favorite.title
            }
            holder.txtTitle.setTextColor(ContextCompat.getColor(it, R.color.neoFlipNDCorHintCelulaPadrao))

            // Favorite
            fncClickFavorite?.let { favoriteRemove ->
                holder.imgFavorite.visibility = View.VISIBLE
                holder.imgFavorite.tag = position
                holder.imgFavorite.setOnClickListener {v ->
                    favoriteRemove.invoke(lstFavorite[v.tag as Int])
                }
            }
        }
    }
    override fun getItemCount(): Int {
        return lstFavorite.size
    }

    fun getLstFavorite() : List<Favorite> {
        return lstFavorite
    }

    /**
     * Only the reference is swapped and no change notification is sent, so displayed rows refresh
     * only after the adapter is notified.
     */
    fun setLstFavorite(lstFavorite: List<Favorite>){
        this.lstFavorite = lstFavorite
    }
}
