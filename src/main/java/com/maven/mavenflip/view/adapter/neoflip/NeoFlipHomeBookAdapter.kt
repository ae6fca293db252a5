/*
 * Lists index entries as rows, matching each one to a Page by pageId to show that page's thumbnail
 * and the index title, and passes the Page to fncClick when its image is tapped. The context saved
 * in onCreateViewHolder drives Glide, resource lookups and the dark-mode colours in
 * onBindViewHolder. Titles may be translated asynchronously, so the title view's tag records which
 * index the row currently shows.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.TranslatorUtil

class NeoFlipHomeBookAdapter(
    private val lstIndex: List<Index>,
    private val lstPage: List<Page>,
    private val fncClick: (bookmark: Page) -> Unit ,
) : RecyclerView.Adapter<NeoFlipHomeBookHolder>() {

    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipHomeBookHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_nd_home_book, parent, false)
        context = parent.context
        return NeoFlipHomeBookHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipHomeBookHolder, position: Int) {
        val index = lstIndex[position]
        val context = context

        if (context != null) {
            holder.imgCover.tag = null
            // The translation callback compares this tag by identity. If the holder is rebound
            // from index A to index B before A's translation returns, the tag is B and A's text is
            // dropped.
            holder.txtTitle.tag = index
            // Linear search per bind; with no matching page the row shows the plain title, no image
            // and no listener.
            val page = lstPage.find { it.pageId == index.pageId }
            if (page != null) {
                Glide.with(context).load(page.thumb).into(holder.imgCover)

                //translator
                if (context.resources.getBoolean(R.bool.neoFlip) && TranslatorUtil.isTranslatorNeeded()) {
                    TranslatorUtil.translate(index.title){
                        if (holder.txtTitle.tag === index) {
                            holder.txtTitle.text = it
                        }
                    }
                } else {
                    holder.txtTitle.text = index.title
                }

                //style
                holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.neoFlipNDCorHintCelulaPadrao))

                // The listener reads the page from the tag at tap time. On the unmatched path the
                // tag stays null from the reset above and the listener is removed.
                holder.imgCover.tag = page
                holder.imgCover.setOnClickListener {
                    fncClick(it.tag as Page)
                }
            } else {
                // Clearing cancels any load still pending from this recycled view's previous
                // binding and removes its image.
                Glide.with(context).clear(holder.imgCover)
                holder.txtTitle.text = index.title
                holder.imgCover.setOnClickListener(null)
            }

            //color
            val isDarkMode = DarkModeUtil.isDarkMode(context)
            holder.itemView.background = ColorDrawable(if (isDarkMode) ContextCompat.getColor(context, R.color.neoFlipBackColorDark) else ContextCompat.getColor(context, R.color.neoFlipBackColor))
            holder.imgCover.background = if (isDarkMode) ContextCompat.getDrawable(context, R.drawable.bg_neoflip_image_border_dark) else ContextCompat.getDrawable(context, R.drawable.bg_neoflip_image_border_normal)
        }
    }

    override fun getItemCount(): Int {
        return lstIndex.size
    }
}
