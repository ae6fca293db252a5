/*
 * Maps the Revista element and collects its Materia children into a list.
 */
package com.maven.mavenflip.model.neoflipND

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name = "Revista", strict = false)
class MagazineModel {

    /**
     * Because the list is inline, Materia items sit directly under Revista with no wrapping list
     * element.
     */
    @get:ElementList(name = "Materia", required = false, inline = true, data = true)
    @set:ElementList(name = "Materia", required = false, inline = true, data = true)
    var listSubject: List<Subject>? = null

}
