/*
 * Lays out an edition's pages as a strip of rows, the first holding the cover alone and each later
 * row holding two consecutive pages. Each image keeps its list position in its tag, and a tap
 * passes that position to the caller's function. Images load through Glide with the Context
 * captured from the parent when a holder is created. Row count and row-to-page mapping depend on
 * each other: getItemCount must stay in step with the position*2-1 rule in onBindViewHolder.
 */
package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Page

class NeoFlipHarpersEditionBottomPageAdapter(private var lstPage: List<Page>,
                                      private val fncClick: (Int) -> Unit):
    RecyclerView.Adapter<NeoFlip2EditionBottomPageHolder>(){

    /**
     * Set in onCreateViewHolder; binding does nothing while it is null, since the whole bind runs
     * inside context?.let.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlip2EditionBottomPageHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view =
            inflater.inflate(R.layout.it_neoflip_harpers_edition_bottom_page, parent, false)

        context = parent.context

        return NeoFlip2EditionBottomPageHolder(view)
    }

    override fun getItemCount(): Int {
        // Row count is the cover's row plus the other pages halved, rounded up: 7 pages give
        // 1 + 3 = 4 rows, 6 pages give 1 + 3 = 4, 2 pages give 2; no pages give none.
        return (lstPage.count() / 2) + (if (lstPage.isEmpty()) 0 else 1)
    }

    override fun onBindViewHolder(holder: NeoFlip2EditionBottomPageHolder, position: Int) {
        context?.let { auxContext ->
            if(position == 0){
                val objPage = lstPage[0]
                Glide.with(auxContext)
                    .load(objPage.image)
                    .into(holder.imgCover1)
                // Tag 0 is the list position of the cover, which is what the tap passes on, not
                // its printed pageNumber.
                holder.imgCover1.tag = 0
                holder.imgCover1.setOnClickListener {
                    val index = it.tag as Int
                    fncClick.invoke(index)
                }
                holder.txtTitle1.text = objPage.pageNumber.toString()

                // Row 0 hides the second slot, so page 1 stands alone here.
                holder.txtTitle2.visibility = View.GONE
                holder.imgCover2.visibility = View.GONE

            } else {
                // Row n starts at page n*2 (list index n*2-1), so row 1 shows pages 2 and 3 and
                // row 2 shows pages 4 and 5.
                val indexPage = position*2-1
                val objPage = lstPage[indexPage]
                Glide.with(auxContext)
                    .load(objPage.image)
                    .into(holder.imgCover1)
                // The stored value is the list position; the label below shows the page's own
                // pageNumber, which may differ.
                holder.imgCover1.tag = indexPage
                holder.imgCover1.setOnClickListener {
                    val index = it.tag as Int
                    fncClick.invoke(index)
                }
                holder.txtTitle1.text = (objPage.pageNumber).toString()

                // Only the last row can lack a second page: with 6 pages the last row is 3,
                // indexPage is 5, and 6 is not below 6, so the second slot is hidden.
                if((indexPage+1) < lstPage.count()){
                    // Visibility is restored on every full row because a recycled holder may come
                    // from row 0 or a short last row where these views were set to GONE.
                    holder.txtTitle2.visibility = View.VISIBLE
                    holder.imgCover2.visibility = View.VISIBLE
                    val objPage2 = lstPage[indexPage+1]
                    Glide.with(auxContext)
                        .load(objPage2.image)
                        .into(holder.imgCover2)
                    holder.imgCover2.tag = indexPage+1
                    holder.imgCover2.setOnClickListener {
                        val index = it.tag as Int
                        fncClick.invoke(index)
                    }
                    holder.txtTitle2.text = (objPage2.pageNumber).toString()
                }else{
                    holder.txtTitle2.visibility = View.GONE
                    holder.imgCover2.visibility = View.GONE
                }
            }

        }
    }
}
