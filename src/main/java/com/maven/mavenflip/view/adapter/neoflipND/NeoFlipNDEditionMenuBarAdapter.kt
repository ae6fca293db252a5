/*
 * Binds a list of Index entries to menu rows. Each row shows the title in upper case for the
 * device locale, in white or black by isDarkMode, and calls fncClick with the tapped entry.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index

import java.util.Locale

class NeoFlipNDEditionMenuBarAdapter(private val lstIndex: List<Index>, private val isDarkMode: Boolean, private val fncClick : (indx : Index) -> Unit) : RecyclerView.Adapter<NeoFlipEditionMenuBarHolder>() {

    /**
     * Taken from the parent in onCreateViewHolder. Until then it is null, and onBindViewHolder
     * leaves the text colour unchanged.
     */
    private var context : Context? = null
    // region adapter view

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipEditionMenuBarHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_nd_edition_menu, parent, false)
        context = parent.context
        return NeoFlipEditionMenuBarHolder(v)
    }

    override fun onBindViewHolder(holder: NeoFlipEditionMenuBarHolder, position: Int) {
        val it = lstIndex[position]

        //Menu Label
        with(holder.txtMenu) {
            text = it.title.uppercase(Locale.getDefault())
            this@NeoFlipNDEditionMenuBarAdapter.context?.let {
                setTextColor(ContextCompat.getColor(it, if(isDarkMode) android.R.color.white else android.R.color.black))
            }
        }

        //Action
        with(holder.itemView) {
            // The position is stored in the tag at bind time and read back on click, so a recycled
            // holder reports the item it was last bound to.
            tag = position
            setOnClickListener { fncClick(lstIndex[it.tag as Int]) }
        }
    }

    override fun getItemCount() = lstIndex.size

    // endregion
}
