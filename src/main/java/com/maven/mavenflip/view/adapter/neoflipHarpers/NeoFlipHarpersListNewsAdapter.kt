/*
 * Binds a list of News items to rows inflated from it_neoflip_harpers_list_news, showing each
 * item's thumbnail, title and HTML summary, and passes the tapped item to fncClick.
 * onCreateViewHolder stores the parent's context, which onBindViewHolder needs for Glide,
 * resources and dark-mode styling. Text is either set directly or, when TranslatorUtil reports
 * that translation is needed and ready, set later by callbacks. When the neoFlip resource flag is
 * true, each row also gets a themed image border and a visible separator line.
 */
package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.TranslatorUtil
import com.maven.noticias.model.News

/**
 * Every bind reads listNews by index, so rows show changes to the list only after the matching
 * RecyclerView notify call.
 */
class NeoFlipHarpersListNewsAdapter(
    var listNews: ArrayList<News>,
    private val fncClick: (News) -> Unit
) : RecyclerView.Adapter<NeoFlip2ListNewsHolder>() {

    /**
     * Set in each onCreateViewHolder call, and read by onBindViewHolder for Glide,
     * TranslatorUtil-independent styling and resources; while it is null, binding changes nothing
     * on the row.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): NeoFlip2ListNewsHolder {
        context = parent.context
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.it_neoflip_harpers_list_news, parent, false)
        return NeoFlip2ListNewsHolder(view)
    }

    override fun getItemCount(): Int {
        return listNews.size
    }

    override fun onBindViewHolder(
        holder: NeoFlip2ListNewsHolder,
        position: Int
    ) {
        val news = listNews[position]
        // The row is tagged with its item before any translation starts. The callbacks below
        // compare the tag by identity, so text that arrives after the holder was rebound to
        // another item is dropped.
        holder.itemView.tag = news

        context?.let { ctx ->
            news.thumb?.let {
                // When the item has no thumb, the image view is cleared so a recycled row does not
                // keep the previous item's cover.
                Glide.with(ctx).load(news.thumb!!.pathThumb).into(holder.imgCover)
            } ?: Glide.with(ctx).clear(holder.imgCover)

            val isTranslatorNeeded = TranslatorUtil.isTranslatorNeeded()
            when {
                // When translation is needed and ready, both texts are filled asynchronously by
                // the callbacks; if the summary is null, the description is cleared.
                isTranslatorNeeded && TranslatorUtil.ready -> {
                    news.summary?.let {
                        TranslatorUtil.translate(
                            HtmlCompat.fromHtml(
                                it,
                                HtmlCompat.FROM_HTML_MODE_LEGACY
                            ).toString()
                        ) { str ->
                            if (holder.itemView.tag === news) holder.txtDescription.text = str
                        }
                    }
                    if (news.summary == null) holder.txtDescription.text = ""
                    TranslatorUtil.translate(news.title) { str ->
                        if (holder.itemView.tag === news) holder.txtTitle.text = str
                    }

                }
                else -> {
                    // Without translation, the title is used as is. The summary is parsed from
                    // HTML into styled text, and the description is empty when the summary is
                    // null.
                    holder.txtTitle.text = news.title
                    holder.txtDescription.text = when {
                        news.summary != null -> {
                            HtmlCompat.fromHtml(
                                news.summary.orEmpty(),
                                HtmlCompat.FROM_HTML_MODE_LEGACY
                            )
                        }
                        else -> ""
                    }
                }
            }

            holder.itemView.tag = news
            // The listener reads the item back from the row's tag at click time instead of
            // capturing it, so a recycled row reports whatever item it was last bound to.
            holder.itemView.setOnClickListener { view: View ->
                val nvSel: News = view.tag as News
                fncClick(nvSel)
            }

            //Dark mode
            DarkModeUtil.setDarkMode(ctx, holder.itemView as ViewGroup, listOf())

            //NeoFlip
            if (ctx.resources.getBoolean(R.bool.neoFlip)) {
                // The border drawable and the separator colour are both picked from the dark-mode
                // state read on each bind, so rows follow a theme change when they are rebound.
                val isDarkMode = DarkModeUtil.isDarkMode(ctx)
                holder.imgCover.background = ContextCompat.getDrawable(
                    ctx,
                    if (isDarkMode) R.drawable.bg_neoflip_image_border_dark else R.drawable.bg_neoflip_image_border_normal
                )
                holder.layoutLine.visibility = View.VISIBLE
                holder.layoutLine.background =
                    ColorDrawable(Color.parseColor(if (isDarkMode) "#3d3d3d" else "#adadad"))
            }
        }
    }

}
