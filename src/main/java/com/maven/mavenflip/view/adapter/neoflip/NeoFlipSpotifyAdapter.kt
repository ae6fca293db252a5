/*
 * Fills cards for a list of media items: a Glide-loaded cover, title, description, a date label
 * and the click targets. Each clickable view stores its position in its tag, and its listener
 * reads the item from listMedia at that index when tapped. Both the card and the play icon open
 * the detail callback, the share icon calls the share callback, and the text link opens the item's
 * url through SpotifyUtil. Dark-mode styling is reapplied on every bind, and the separator color
 * is taken from the same dark-mode check.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.SpotifyUtil
import java.util.Date

class NeoFlipSpotifyAdapter(
    private val listMedia: List<NeoFlipMedia>,
    private val fncClickDetail: (NeoFlipMedia) -> Unit,
    private val fncClickShare: (NeoFlipMedia) -> Unit,
) : RecyclerView.Adapter<NeoFlipSpotifyHolder>() {

    /**
     * Captured in onCreateViewHolder; a bind before any holder has been created skips every step.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipSpotifyHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.it_neoflip_spotify, parent, false)

        context = parent.context
        return NeoFlipSpotifyHolder(v)
    }

    override fun getItemCount(): Int {
        return listMedia.size
    }

    override fun onBindViewHolder(holder: NeoFlipSpotifyHolder, position: Int) {
        val data = listMedia[position]

        context?.let { ctx ->
            Glide
                .with(ctx)
                .load(data.thumbnail)
                .into(holder.imgCover)

            holder.txtTitle.text = data.title
            holder.txtDescription.text = data.description
            // Today is detected by comparing strings: if the item's date and Date() format the
            // same, the label reads neoflip_today, otherwise the formatted date is shown.
            val formatDate = DateUtil.formatDefault(data.date)
            if (formatDate == DateUtil.formatDefault(Date())) {
                holder.txtDetails.text = ctx.getString(R.string.neoflip_today)
            } else {
                holder.txtDetails.text = formatDate
            }

            // ------------ click
            holder.imgSpotifyPlay.tag = position
            holder.imgSpotifyPlay.setOnClickListener {
                fncClickDetail(listMedia[it.tag as Int])
            }
            // The whole card shares the play icon's detail action, so tapping anywhere on it opens
            // the same item.
            holder.itemView.tag = position
            holder.itemView.setOnClickListener {
                fncClickDetail(listMedia[it.tag as Int])
            }

            holder.imgSpotifyShare.tag = position
            holder.imgSpotifyShare.setOnClickListener {
                fncClickShare(listMedia[it.tag as Int])
            }

            holder.txtSpotify.tag = position
            // Uses the context captured when this row was bound.
            holder.txtSpotify.setOnClickListener {
                val url = listMedia[it.tag as Int].url
                SpotifyUtil.instance.openExternal(ctx, url)
            }
            // ------------ layout
            val isDarkMode = DarkModeUtil.isDarkMode(ctx)
            // First styles the whole card with an empty id list, then styles the three icon views
            // directly.
            DarkModeUtil.setDarkMode(ctx, holder.itemView as ViewGroup, emptyList())
            DarkModeUtil.setDarkMode(
                ctx, listOf(
                    holder.imgSpotifyExtern,
                    holder.imgSpotifyPlay,
                    holder.imgSpotifyShare
                )
            )

            // Separator is #3d3d3d in dark mode and #adadad otherwise, set as a plain
            // ColorDrawable.
            holder.viewLine.background =
                ColorDrawable(
                    Color.parseColor( if (isDarkMode) "#3d3d3d" else "#adadad")
                )

        }
    }

    /**
     * Replaces the view's background with a shape that has a 1-pixel stroke in colorStroke and
     * corners rounded by the given radius.
     */
    private fun setBorder(obj: View, colorStroke: Int, corner: Float) {
        val shape = GradientDrawable()
        shape.cornerRadius = corner
        shape.setStroke(1, colorStroke)
        obj.background = shape
    }
}
