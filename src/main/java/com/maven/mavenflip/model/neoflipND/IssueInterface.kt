/*
 * What the library lists show of an edition, whether it came from the events or from a search.
 */
package com.maven.mavenflip.model.neoflipND

import java.util.Date

interface IssueInterface {
    var ed: String
    var date: Date
    var thumb: String
    var title: String
    var cd: String
    var pageId: Int
}
