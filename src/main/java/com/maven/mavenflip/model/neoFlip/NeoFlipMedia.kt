/*
 * A video or podcast of the neoflip media lists.
 */
package com.maven.mavenflip.model.neoFlip

import java.util.Date

class NeoFlipMedia {
    var id: String = ""
    var title: String = ""
    var description: String = ""
    var thumbnail: String = ""
    var url: String = ""
    var views: String = ""
    var date: Date = Date()
}
