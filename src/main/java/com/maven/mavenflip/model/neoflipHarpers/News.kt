/*
 * Serializable news item with an id, title, body text, cover image and article url.
 */
package com.maven.mavenflip.model.neoflipHarpers

import kotlinx.serialization.Serializable

@Serializable
class News {
    var id: Int = 0
    var title: String = ""
    var text: String = ""
    var imgCover: String = ""
    var url: String? = null
}
