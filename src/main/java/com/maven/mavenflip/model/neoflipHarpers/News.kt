/*
 * Serializable news item with an id, title, body text and cover image.
 */
package com.maven.mavenflip.model.neoflipHarpers

import kotlinx.serialization.Serializable

@Serializable
class News {
    var id: Int = 0
    var title: String = ""
    var text: String = ""
    var imgCover: String = ""
}
