/*
 * Binds search hits for one issue, each row showing a page thumbnail, the hit's title, the issue
 * number and a snippet with every occurrence of the keyword enlarged and bolded. The thumbnail
 * comes from the hit itself when online, or from a file path built from the issue and hit fields
 * when offline. A tap passes the hit object to the caller's function. Both side panels get a
 * rounded, stroked background whose colours follow dark mode.
 */
package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflipND.LibrarySearchItem
import com.maven.mavenflip.util.DarkModeUtil
import java.util.Locale

class NeoFlipHarpersEditionSearchAdapter(private val keyWord: String,
                                  private val isOnline: Boolean,
                                  private val issue: Issue,
                                  private val lstText: List<LibrarySearchItem>,
                                  private val fncClick: (LibrarySearchItem) -> Unit):
    RecyclerView.Adapter<NeoFlip2EditionSearchViewHolder>() {

    /**
     * Captured from the parent in onCreateViewHolder and needed for Glide, file paths and colours;
     * binding skips all view content while it is null.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlip2EditionSearchViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.it_neoflip_harpers_edition_search, parent, false)

        return NeoFlip2EditionSearchViewHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlip2EditionSearchViewHolder, position: Int) {
        val objText = lstText[position]
        // The position is stored in the tag and the hit is looked up again at tap time, so a
        // reused row reports the hit from its latest bind.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener {
            val objSearch = lstText[it.tag as Int]
            fncClick.invoke(objSearch)
        }

        context?.let {
            // Offline, the path joins filesDir, issue.cd, the hit's ed and its pageId followed by
            // THUMB.
            val thumb =
                if(isOnline) (objText.thumb) else "${it.filesDir}/${issue.cd}/${objText.ed}/${objText.pageId}THUMB"
            Glide.with(it)
                .load(thumb)
                .into(holder.imgCover)

            holder.txtText.text = getTextSpannable(objText.text)
            holder.txtTitle.text = (objText.title)
            holder.txtNumber.text = ("Nr°:${issue.numero}")
            // Dark mode is applied before the panel backgrounds, and setBackground then replaces
            // the background of both panels with its own drawable.
            DarkModeUtil.setDarkMode(it, holder.itemView as ViewGroup, emptyList())

            setBackground(it, holder.layoutLeft)
            setBackground(it, holder.layoutRight)
        }
    }

    /**
     * Builds a new GradientDrawable per call with a 4f corner radius and a stroke 1 px wide,
     * choosing the fill and stroke colours by DarkModeUtil.isDarkMode.
     */
    private fun setBackground(context: Context, viewGroup: ViewGroup){
        val colorBackground = if(DarkModeUtil.isDarkMode(context)) Color.parseColor("#2e2e2e") else ContextCompat.getColor(context, android.R.color.white)
        val colorStroke = if(DarkModeUtil.isDarkMode(context)) Color.parseColor("#3d3d3d") else Color.parseColor("#adadad")

        val shape = GradientDrawable()
        shape.setColor(colorBackground)
        shape.cornerRadius = 4f
        shape.setStroke(1, colorStroke)
        viewGroup.background = shape
    }

    override fun getItemCount() = lstText.count()

    /**
     * Newlines become spaces and em tags are dropped first, so the span offsets refer to the
     * cleaned text that is actually shown.
     */
    private fun getTextSpannable(textSearch: String): SpannableString{
        val buffer = textSearch.replace("\n", " ")
            .replace("<em>", "").replace("</em>", "")

        var spannable = SpannableString(buffer)

        var idxLastFound = -1

        do {
            // Both sides are uppercased, so matching ignores case, and the search restarts one
            // character after the last hit, so keyword "aa" in "aaa" matches at 0 and 1.
            idxLastFound = buffer.uppercase(Locale.getDefault()).indexOf(keyWord.uppercase(Locale.getDefault()), idxLastFound + 1)

            if (idxLastFound > -1) {
                // Each hit gets a 1.1× size span and a bold span over keyWord.length characters;
                // for "Cat and cat" with keyword "cat" these cover 0–3 and 8–11.
                spannable.setSpan(
                    RelativeSizeSpan(1.1f), idxLastFound, idxLastFound + keyWord.length,
                    0
                )
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD), idxLastFound, idxLastFound + keyWord.length, 0
                )
            }
        } while (idxLastFound > -1)

        return spannable
    }

}
