/*
 * Shows a vertical list of library events, each row holding a title, a horizontal strip of that
 * event's editions and an optional "see all" link. A boolean resource picks which row layout is
 * inflated. Binding a row asks fncLoadEventChild for a LiveData keyed by the event id and observes
 * it with the given lifecycle owner. Each emission builds a new NeoFlipHarpersHorizontalAdapter
 * from the editions converted to Issue objects, and that adapter's callbacks are forwarded to the
 * matching constructor functions. The context is captured in onCreateViewHolder, so a row stays
 * unbound until at least one holder has been created.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflipND.Favorite
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflipND.LibraryEventItem
import com.maven.mavenflip.model.util.NeoFlipLibraryHomeAdapterChildItem
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersHorizontalAdapter

/**
 * lstFavorite and lstDownload are handed unchanged to every child adapter, so all rows share the
 * same two lists.
 */
class NeoFlipLibraryHomeAdapter(
    var lstLibraryEvent: List<LibraryEventItem>,
    private val lifecycle: LifecycleOwner,
    private val lstFavorite: MutableList<Favorite>,
    private val lstDownload: List<Issue>,
    private val fncClickFavorite: (Issue, Boolean) -> Unit,
    private val fncLoadEventChild: (eventId: Int) -> LiveData<NeoFlipLibraryHomeAdapterChildItem>,
    private val fncClickSeeAll: (LibraryEventItem) -> Unit,
    private val fncClickChild: (LibraryEventEditionItem) -> Unit,
    private val fncClickDownload: (Issue, ImageView) -> Unit,
    private val fncDownloadStatus: (Issue, ImageView, ViewGroup, CircularProgressIndicator) -> Unit,
    private val fncDownloadCancel: (Issue, ImageView, ViewGroup) -> Unit,
    private val fncRecycled: (CircularProgressIndicator) -> Unit
) : RecyclerView.Adapter<NeoFlipLibraryHomeHolder>(){

    /**
     * Set from the parent in onCreateViewHolder; while it is still null, onBindViewHolder leaves
     * the holder untouched.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipLibraryHomeHolder {
        // When R.bool.neoFlip is true, it_neoflip_library_main is used, otherwise
        // it_neoflip_nd_library_main; both layouts must contain the three ids the holder looks up.
        val view =
            if (parent.context.resources.getBoolean(R.bool.neoFlip)) {
                LayoutInflater.from(parent.context).inflate(
                    R.layout.it_neoflip_library_main,
                    parent,
                    false
                )
            } else {
                LayoutInflater.from(parent.context).inflate(
                    R.layout.it_neoflip_nd_library_main,
                    parent,
                    false
                )
            }

        this.context = parent.context
        return NeoFlipLibraryHomeHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipLibraryHomeHolder, position: Int) {
        // lstLibraryEvent is a public var, so replacing it without notifying the adapter can leave
        // positions that no longer match getItemCount.
        val data = lstLibraryEvent[position]
        context?.let { ctx ->
            holder.txtTitle.text = data.name

            // Each bind adds a new observer on the returned LiveData tied to the lifecycle owner.
            // An emission rebuilds the child adapter only while the holder still shows its event.
            holder.recycler.tag = data.id
            fncLoadEventChild(data.id).observe(lifecycle) { itemData ->
                if (holder.recycler.tag != data.id) return@observe
                val lstChild = itemData.listData
                // Wraps the converted issues in a new ArrayList per emission; the child click maps
                // an Issue back to its edition by matching ed, and first throws
                // NoSuchElementException if no edition has that ed.
                val adapter = NeoFlipHarpersHorizontalAdapter(ArrayList(LibraryEventEditionItem.convertToIssue(lstChild)),
                    lstFavorite,lstDownload,
                    { item ->
                        fncClickChild(lstChild.first { it.ed == item.ed })
                    },
                    { item, isFavorite ->

                        fncClickFavorite(item, isFavorite)

                        // The child adapter gets true back no matter what fncClickFavorite did.
                        true
                    },
                    { item, imgDownload, _ ->
                        fncClickDownload(item, imgDownload)

                        true
                    }, { item, imgDownload, layoutDownload, process ->
                        fncDownloadStatus(item, imgDownload, layoutDownload, process)
                    }, { item, imgDownload, layoutDownload ->
                        fncDownloadCancel(item, imgDownload, layoutDownload)
                    }, { process ->
                        fncRecycled(process)
                    }
                )
                // Adapter and layout manager are both replaced on every emission, so the strip
                // resets its scroll state each time new data arrives.
                holder.recycler.adapter = adapter
                holder.recycler.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)

                if (itemData.showSeeMore) {
                    holder.txtSeeAll.visibility = View.VISIBLE
                    // The click reads lstLibraryEvent at the position stored at emission time, so
                    // it resolves to whatever event sits at that index when tapped.
                    holder.txtSeeAll.tag = position
                    holder.txtSeeAll.setOnClickListener {
                        fncClickSeeAll(lstLibraryEvent[it.tag as Int])
                    }

                } else {
                    // GONE rather than INVISIBLE, so the link takes no space in rows without more
                    // items.
                    holder.txtSeeAll.visibility = View.GONE
                }

                // Runs after the child views are rebuilt, passing the frameText and frameImage ids
                // along with the whole row.
                DarkModeUtil.setDarkMode(ctx, holder.itemView as ViewGroup, listOf(R.id.frameText, R.id.frameImage))
            }
        }
    }

    /**
     * Row count follows the current lstLibraryEvent reference.
     */
    override fun getItemCount() = lstLibraryEvent.size
}
