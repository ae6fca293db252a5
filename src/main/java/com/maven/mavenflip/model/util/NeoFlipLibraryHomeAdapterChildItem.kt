/*
 * The editions shown in one row of the library home, and whether a "see more" is due.
 */
package com.maven.mavenflip.model.util

import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem

class NeoFlipLibraryHomeAdapterChildItem(
    val listData: List<LibraryEventEditionItem>,
    val showSeeMore: Boolean
)
