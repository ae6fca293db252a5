/*
 * A page found by the library search, with the text around the word.
 */
package com.maven.mavenflip.model.neoflipND

import java.util.Date

class LibrarySearchItem : IssueInterface {
    override var ed: String = ""
    override var date: Date = Date()
    override var thumb: String = ""
    override var title: String = ""
    override var cd: String = ""
    override var pageId: Int = -1
    var text: String = ""
}
