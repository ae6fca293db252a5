/*
 * Maps the XML Cliente element; its optional Revista child becomes magazine, which stays null when
 * absent.
 */
package com.maven.mavenflip.model.neoflipND

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "Cliente", strict = false)
class ClientModel {

    @get:Element(name = "Revista", required = false)
    @set:Element(name = "Revista", required = false)
    var magazine: MagazineModel? = null
}
