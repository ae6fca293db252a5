/*
 * Pairs a totalPages count, 0 by default, with a non-null list of LibrarySearchItem.
 */
package com.maven.mavenflip.model.neoflipND

class LibrarySearch {
    var totalPages: Int = 0
    var listIssue: List<LibrarySearchItem> = ArrayList()
}
