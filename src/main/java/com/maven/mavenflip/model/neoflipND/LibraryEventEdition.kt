/*
 * Holds a non-null list of LibraryEventEditionItem, which is empty until assigned.
 */
package com.maven.mavenflip.model.neoflipND

class LibraryEventEdition {
    var listIssue: List<LibraryEventEditionItem> = ArrayList()
}
