/*
 * Binds one row per index entry, showing the entry's page position and title, and passes a page
 * position to the caller's function when a row is tapped. The page list is only searched by pageId
 * to turn an entry into a position. The Context taken from the parent at holder creation drives
 * translation, dark mode and the resource flag check.
 */
package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.TranslatorUtil

class NeoFlipHarpersEditionBottomIndexAdapter(private val lstIndex: List<Index>,
                                       private val lstPage: List<Page>,
                                       private val fncClick: (Int) -> Unit):
    RecyclerView.Adapter<NeoFlip2EditionBottomIndexHolder>()
{

    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlip2EditionBottomIndexHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view =
            inflater.inflate(R.layout.it_neoflip_harpers_edition_indexes, parent, false)

        context = parent.context

        return NeoFlip2EditionBottomIndexHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlip2EditionBottomIndexHolder, position: Int) {
        val objIndex = lstIndex[position]
        // indexOfFirst returns -1 when no page has this pageId, so the label then reads 0; a match
        // at list position 4 shows 5.
        val auxIdxPage = lstPage.indexOfFirst { it.pageId == objIndex.pageId }
        holder.txtPage.text = (auxIdxPage+1).toString()

        if(context != null){
            // With the neoFlip flag on and translation needed, the title is set from the
            // translator's callback instead of directly.
            if(context!!.resources.getBoolean(R.bool.neoFlip) && TranslatorUtil.isTranslatorNeeded()){
                TranslatorUtil.translate(objIndex.title) {
                    holder.txtIndex.text = it
                }
            } else {
                holder.txtIndex.text = objIndex.title
            }

        } else {
            holder.txtIndex.text = objIndex.title
        }

        // A positive numberPage wins, so 3 gives position 2; otherwise the position is looked up
        // by pageId and may be -1.
        val indexPage = if (objIndex.numberPage > 0) objIndex.numberPage - 1 else lstPage.indexOfFirst { it.pageId == objIndex.pageId }
        // The tap listener reads the position back from the tag, so it uses whatever the latest
        // bind stored there.
        holder.itemView.tag = indexPage
        holder.itemView.setOnClickListener {
            val index = it.tag as Int
            fncClick.invoke(index)
        }

        context?.let {
            DarkModeUtil.setDarkMode(
                it,
                listOf(holder.txtPage, holder.txtIndex),
                null
            )
        }
    }

    override fun getItemCount(): Int = lstIndex.count()
}
