/*
 * Holds one name string, which is empty by default rather than null.
 */
package com.maven.mavenflip.model.neoflipND

class LibraryBookItem {
    var name: String = ""
}
