/*
 * Binds a list of NeoFlipMedia items into video rows. The parent's Context, kept in
 * onCreateViewHolder, is used to load the thumbnail into the cover with Glide and to style the row
 * for dark mode. Each row shows the title and view count, and a click passes the matching
 * NeoFlipMedia item to fncClickDetail.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia
import com.maven.mavenflip.util.DarkModeUtil

class NeoFlipYoutubeAdapter(
    private val listMedia: List<NeoFlipMedia>,
    private val fncClickDetail : (item: NeoFlipMedia) -> Unit) : RecyclerView.Adapter<NeoFlipYoutubeHolder>() {

    private var context : Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipYoutubeHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        return NeoFlipYoutubeHolder(inflater.inflate(R.layout.it_neoflip_youtube, parent, false))
    }

    override fun getItemCount(): Int =  listMedia.size

    override fun onBindViewHolder(holder: NeoFlipYoutubeHolder, position: Int) {
        val media = listMedia[position]

        // context is set in onCreateViewHolder; while it is null, binding does nothing.
        context?.let {context ->

            Glide.with(context)
                .load(media.thumbnail)
                .into(holder.imgCover)
            holder.txtTitle.text = media.title
            // The text is the views value followed by " views", for example 1200 becomes "1200
            // views".
            holder.txtDetails.text = "${media.views} views"

            holder.itemView.tag = position

            holder.itemView.setOnClickListener {
                // The item is looked up at click time from the position stored in the tag by the
                // most recent bind.
                fncClickDetail.invoke(listMedia[it.tag as Int])
            }

            val darkMode = DarkModeUtil.isDarkMode(context)
            // The row is styled for dark mode first; then the divider gets dark grey in dark mode
            // and a lighter grey otherwise.
            DarkModeUtil.setDarkMode(context, holder.itemView as ViewGroup,listOf())
            holder.viewLine.background = ColorDrawable(Color.parseColor(if(darkMode) "#3d3d3d" else "#adadad"))

        }
    }
}
