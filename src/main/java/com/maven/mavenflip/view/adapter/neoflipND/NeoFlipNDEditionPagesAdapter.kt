/*
 * Lays out page thumbnails two per row as spreads, with the first page alone on the right of row
 * 0. A placeholder Page is added in front of a copy of the list, so page n sits at index n and row
 * r holds indexes 2r and 2r+1. When online, thumbnails load through Glide from page.image.
 * Offline, they load from a THUMB file under the app's files directory, found by cd, edition and
 * page id. Tapping a thumbnail passes that page's pageId to fncClick.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Page

import java.io.File

class NeoFlipNDEditionPagesAdapter(val cd: String, val isOnline: Boolean, lstPageOriginal : List<Page>, private val fncClick : (pg : Int) -> Unit) : RecyclerView.Adapter<NeoFLipEditionPageListViewHolder>() {

    private var context: Context? = null
    /**
     * The original list is not modified. The added Page() is never drawn; it only shifts the
     * indexes by one.
     */
    private var lstPage = ArrayList(lstPageOriginal).apply { add(0, Page()) }

    // region adapter view

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFLipEditionPageListViewHolder {
        // Stored for onBindViewHolder, which dereferences it with !! and so relies on a holder
        // having been created first.
        context = parent.context
        val v = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_nd_edition_pages, parent, false)
        return NeoFLipEditionPageListViewHolder(v)
    }

    override fun onBindViewHolder(holder: NeoFLipEditionPageListViewHolder, position: Int) {
        // Both titles are made visible again because a recycled holder may have had one hidden by
        // an earlier bind.
        holder.txtTitle1.setVisibility(View.VISIBLE)
        holder.txtTitle2.setVisibility(View.VISIBLE)

        if (position == 0) {
            holder.txtTitle1.text = " "
            holder.imgCover1.setImageBitmap(null)
            holder.imgCover1.tag = null
            holder.imgCover1.setOnClickListener(null)

            val page = lstPage[1]

            holder.txtTitle1.setVisibility(View.GONE)
            holder.txtTitle2.text = "1"

            // Row 0 builds the offline path without checking that the file exists.
            val strImage = if(isOnline) page.image
                                else "${context!!.filesDir}/${cd}/${page.ed}/${page.pageId}THUMB"

            holder.imgCover2.tag = null
            Glide.with(context!!).asBitmap().load(strImage).into(holder.imgCover2)
            // The tag is set only after the Glide call and holds the pageId, which the click
            // listener casts to Int.
            holder.imgCover2.tag = page.pageId
            holder.imgCover2.setOnClickListener {
                fncClick(it.tag as Int)
            }
        } else {
            val pg1 = position * 2

            val page = lstPage[pg1]

            holder.txtTitle1.text = "$pg1"

            val strImage = if(isOnline) page.image
            else "${context!!.filesDir}/${cd}/${page.ed}/${page.pageId}THUMB"

            // Offline, the view is only set when the thumbnail file exists; otherwise imgCover1 is
            // cleared.
            if (isOnline || fileExists(strImage)) {
                holder.imgCover1.tag = null
                Glide.with(context!!).asBitmap().load(strImage).into(holder.imgCover1)
                holder.imgCover1.tag = page.pageId
                holder.imgCover1.setOnClickListener {
                    fncClick(it.tag as Int)
                }
            } else {
                // Clearing cancels any pending load and removes an image that a recycled holder
                // may still show.
                Glide.with(context!!).clear(holder.imgCover1)
                holder.imgCover1.tag = null
                holder.imgCover1.setOnClickListener(null)
            }

            // The right slot needs index 2r+1. With 6 pages lstPage has 7 entries, so row 3 shows
            // page 6 alone and hides the right slot.
            if (pg1 + 1 < lstPage.size) {
                val page2 = lstPage[pg1 + 1]
                holder.txtTitle2.text = "${pg1 + 1}"

                val strImage2 = if(isOnline) page2.image
                else "${context!!.filesDir}/${cd}/${page2.ed}/${page2.pageId}THUMB"

                if (isOnline || fileExists(strImage2)) {
                    holder.imgCover2.tag = null
                    Glide.with(context!!).asBitmap().load(strImage2).into(holder.imgCover2)
                    holder.imgCover2.tag = page2.pageId
                    holder.imgCover2.setOnClickListener {
                        fncClick(it.tag as Int)
                    }
                } else {
                    Glide.with(context!!).clear(holder.imgCover2)
                    holder.imgCover2.tag = null
                    holder.imgCover2.setOnClickListener(null)
                }
            } else {
                holder.txtTitle2.setVisibility(View.GONE)
                holder.imgCover2.setImageBitmap(null)
                holder.imgCover2.tag = null
                holder.imgCover2.setOnClickListener(null)
            }
        }
    }

    /**
     * Rounds lstPage.size / 2 up: 5 pages give 6 entries and 3 rows, and 6 pages give 7 entries
     * and 4 rows.
     */
    override fun getItemCount() = lstPage.size / 2 + lstPage.size % 2

    private fun fileExists(path : String) = File(path).let { it.exists() }
    // endregion
}
