/*
 * Holds a non-null list of LibraryEventItem, which is empty until assigned.
 */
package com.maven.mavenflip.model.neoflipND

class LibraryEvent {
    var listEvent: List<LibraryEventItem> = ArrayList()
}
