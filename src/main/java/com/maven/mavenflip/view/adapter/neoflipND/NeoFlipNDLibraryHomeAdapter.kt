/*
 * Builds the library home screen as a vertical list of events, where each row shows the event
 * name, a horizontal strip of that event's editions and a see-all link. For each bound row it asks
 * fncLoadEventChild for a LiveData of the event's editions and observes it with the given
 * lifecycle owner. On every emission it installs a new NeoFlipNDLibraryHomeHorizontalAdapter that
 * shares this adapter's favorites list and click callbacks. Clicks reach the caller through
 * fncClickSeeAll, and through fncClickChild and fncClickFavorite via the child strip.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.Favorite
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflipND.LibraryEventItem

class NeoFlipNDLibraryHomeAdapter(
        var lstLibraryEvent: List<LibraryEventItem>,
        val lifecycle:LifecycleOwner,
        private val lstFavorites: List<Favorite>?,
        private val fncClickFavorite: (ImageView, LibraryEventEditionItem) -> Unit,
        private val fncLoadEventChild: (Int) -> LiveData<List<LibraryEventEditionItem>>,
        private val fncClickSeeAll:(LibraryEventItem) -> Unit,
        private val fncClickChild:(LibraryEventEditionItem) -> Unit) : RecyclerView.Adapter<NeoFlipNDLibraryHomeHolder>()
{
    /**
     * Stored from the parent in onCreateViewHolder, which runs before any holder it creates is
     * bound; while it is null, binding does nothing.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipNDLibraryHomeHolder {
        val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.it_neoflip_nd_library_main, parent, false)
        context = parent.context

        return NeoFlipNDLibraryHomeHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipNDLibraryHomeHolder, position: Int) {
        val item = lstLibraryEvent[position]

        context?.let { ctx ->
            holder.txtTitle.text = item.name


            // Each bind adds another observer tied to lifecycle; an emission for an event that the
            // recycled holder no longer shows is ignored.
            holder.recycler.tag = item.id
            // Each accepted emission replaces the row's child adapter and layout manager. The
            // emitted list is asserted non-null with !!, so a null value throws a
            // NullPointerException.
            fncLoadEventChild.invoke(item.id).observe(lifecycle, Observer {
                if (holder.recycler.tag != item.id) return@Observer
                val adapter = NeoFlipNDLibraryHomeHorizontalAdapter(
                        it!!,
                        lstFavorites, fncClickFavorite,fncClickChild)
                holder.recycler.adapter = adapter
                holder.recycler.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
            })

            // The listener reads the position back from the tag at click time, so a recycled row
            // opens the event from its latest bind.
            holder.txtSeeAll.tag = position
            holder.txtSeeAll.setOnClickListener {
                val position: Int = it.tag as Int
                fncClickSeeAll.invoke(lstLibraryEvent[position])
            }
        }
    }

    override fun getItemCount(): Int {
        return lstLibraryEvent.size
    }
}
