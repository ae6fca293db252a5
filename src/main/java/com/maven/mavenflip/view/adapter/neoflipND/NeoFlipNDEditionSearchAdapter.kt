/*
 * Turns the search hits for one issue into rows, one per entry of lstText. Each row shows the page
 * thumbnail from app storage, a page-and-date caption, the title of the section that holds the
 * page, and a text excerpt with the keyword enlarged and bold. Tapping a row finds the Page in
 * lstPage whose pageId matches the hit and passes it, with the row position, to fncClick. The
 * context captured in onCreateViewHolder is reused by every bind for Glide and for filling views.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.TextItemSearch
import com.maven.mavenflip.util.DateUtil
import androidx.recyclerview.widget.RecyclerView
import java.util.Date

class NeoFlipNDEditionSearchAdapter(
        private val issue: Issue,
        private val lstText: List<TextItemSearch>,
        private val lstPage: List<Page>,
        private val lstIndex: List<Index>,
        private val keyWord: String,
        private val fncClick: (Page, Int) -> Unit) :
        RecyclerView.Adapter<NeoFlipEditionSearchViewHolder>() {

    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipEditionSearchViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_nd_edition_search, parent, false)
        return NeoFlipEditionSearchViewHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipEditionSearchViewHolder, position: Int) {

        // The tag carries the current position, so the listener reads the row shown at click time.
        // Hits with no matching Page do nothing when tapped.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener {
            val t = lstText[it.tag as Int]

            val p = lstPage.firstOrNull { px -> px.pageId == t.pageid }

            if (p != null) {
                fncClick.invoke(p, it.tag as Int)
            }
        }

        context?.let{ ctx ->

            val t = lstText[position]

            // The thumbnail is read from filesDir/<cd>/<ed>/<pageid>THUMB.
            val p = ctx.filesDir.toString() + "/" + t.cd + "/" + t.ed + "/" + t.pageid + "THUMB"

            Glide.with(ctx).load(p).into(holder.imgCover)

            holder.txtImageCaption.text = "pg.${t.number} - ${DateUtil.formatDefault(Date(issue.data))}"
            // number is 1-based, so it is shifted to the zero-based position getBook expects. When
            // no section matches, the title falls back to "Edição" plus the issue date.
            holder.txtTitle.text = getBook(t.number - 1) ?: "Edição ${DateUtil.formatDefault(Date(issue.data))}"

            holder.txtDescription.text = getTextSpannable(t.textContent)

        }
    }

    override fun getItemCount(): Int {
        return lstText.size
    }

    private fun getTextSpannable(textSearch: String): SpannableString {
        // The match is case-insensitive, and the excerpt runs from 70 characters before the match
        // start to 190 after, clamped to the text. A match at 50 in a 300-character text gives [0,
        // 240). With no match, indexOf is -1, so the excerpt is the first 189 characters.
        val startIndex = textSearch.uppercase().indexOf(keyWord.uppercase())

        val newtext = textSearch.substring(if (startIndex - 70 < 0) 0 else startIndex - 70,
                if (startIndex + 190 > textSearch.length) textSearch.length else startIndex + 190)

        // Newlines become spaces. The keyword is searched again here because cutting the excerpt
        // moved its offset.
        val finalText = newtext.replace("\n", " ")

        val spannable = SpannableString(finalText)

        //------------- PALAVRA-CHAVE - NEGRITO E AUMENTO DE FONTE --------------------//
        if (finalText.uppercase().indexOf(keyWord.uppercase()) > -1) {
            spannable.setSpan(RelativeSizeSpan(1.1f), finalText.uppercase().indexOf(keyWord.uppercase()),
                    finalText.uppercase().indexOf(keyWord.uppercase()) + keyWord.length, 0)

            spannable.setSpan(StyleSpan(Typeface.BOLD), finalText.uppercase().indexOf(keyWord.uppercase()),
                    finalText.uppercase().indexOf(keyWord.uppercase()) + keyWord.length, 0)
        }
        return spannable
    }

    /**
     * Walks lstIndex from last to first and returns the first title whose numberPage - 1 is at
     * most position. With entries at pages 1, 5 and 12, position 6 gives the page-5 title. It
     * returns null when no entry qualifies, including for an empty list.
     */
    private fun getBook(position: Int): String? {
        var book: String? = null

        for (i in lstIndex.size - 1 downTo 0) {
            if (position >= lstIndex[i].numberPage - 1) {
                book = lstIndex[i].title
                break
            }
        }
        return book
    }
}
