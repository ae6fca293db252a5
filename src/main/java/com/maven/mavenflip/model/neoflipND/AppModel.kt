/*
 * Maps the XML root element app; its optional Cliente child becomes client, which stays null if
 * absent.
 */
package com.maven.mavenflip.model.neoflipND

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "app", strict = false)
class AppModel {
    @get:Element(name = "Cliente", required = false)
    @set:Element(name = "Cliente", required = false)
    var client: ClientModel? = null
}
