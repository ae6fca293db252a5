/*
 * A benefit card of the subscriber club.
 */
package com.maven.mavenflip.model.neoflipND

class CardClubItem {
    var image: String = ""
    var title: String = ""
    var discount: String = ""
    var link: String = ""
}
