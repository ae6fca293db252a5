/*
 * Holds a non-null list of LibraryBookItem, which is empty until assigned.
 */
package com.maven.mavenflip.model.neoflipND

class LibraryBook {
    var listBookItem: List<LibraryBookItem> = ArrayList()
}
