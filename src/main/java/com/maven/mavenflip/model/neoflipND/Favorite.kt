/*
 * A favourite edition (page -1) or page, kept in the favorites table.
 */
package com.maven.mavenflip.model.neoflipND

class Favorite {
    var cd: String? = null
    var ed: String = ""
    var page: Int = -1
    var imageUrl: String? = null
    var date: Long = 0
    var title: String? = null
}
