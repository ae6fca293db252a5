/*
 * A library event (special editions) with its issues.
 */
package com.maven.mavenflip.model.neoflipND

import com.maven.mavenflip.model.Issue

class LibraryEventItem {
    var id: Int = 0
    var name: String = ""
    var issues: List<Issue> = ArrayList()
}
