/*
 * Fetches the editions of each library event in turn, keeping at most six, then either fills the
 * special-editions block or hides it. Each fetch is observed on the main thread while the
 * coroutine waits on the mutex, and the observer unlocks it once the editions arrive.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.view.View
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflipND.LibraryEventItem
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.viewmodel.LibraryViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

internal suspend fun NeoFlipHomeFragment.loadSpecialEditions(
    viewModelLibrary: LibraryViewModel,
    cd: String?,
    listEvent: List<LibraryEventItem>,
    mutex: Mutex,
    seeMoreSpecialEditions: Boolean,
    listDateEvent: ArrayList<LibraryEventEditionItem>
) {
    // Updated from the observer callbacks while the events are loaded one by one
    var seeMore = seeMoreSpecialEditions
    var listDataEvent = listDateEvent
    listEvent.withIndex().forEach {
        if (!seeMore) {
            withContext(Dispatchers.Main) {
                viewModelLibrary.getLibraryEventEdition(cd!!, it.value.id)
                    .observe(viewLifecycleOwner) { listKiosk ->
                        listDataEvent.addAll(listKiosk)
                        // With 4 editions and then 5, the list reaches 9 and is cut to the first
                        // 6, and every later event is skipped.
                        if (listDataEvent.size > 6) {
                            listDataEvent = ArrayList(listDataEvent.subList(0, 6))
                            seeMore = true
                        }
                        // The lock below waits only if the mutex is already held on entry; this
                        // unlock releases it.
                        mutex.unlock()
                    }
            }
            // Wait until the observer has delivered this event's editions
            mutex.lock()
        }
    }
    // With no editions at all, the whole special-editions layout is hidden.
    if (listDataEvent.isNotEmpty()) {
        withContext(Dispatchers.Main) {
            recyclerSpecialEditions?.let {
                createBlock(it, ArrayList(LibraryEventEditionItem.convertToIssue(listDataEvent)), cd!!)
            }
            // The see-more link appears only when the list was cut at six.
            txtSeeMoreSpecialEditions?.visibility =
                if (seeMore) View.VISIBLE else View.GONE
            txtSeeMoreSpecialEditions?.setOnClickListener {
                (requireActivity() as NeoFlipMainActivity).setBottomLibrary(
                    NeoFlipLibraryFragment.NeoFlipLibraryTypePointStart.SpecialEditions
                )
            }
        }
    } else
        withContext(Dispatchers.Main) { layoutSpecialEditions?.visibility = View.GONE }
}
