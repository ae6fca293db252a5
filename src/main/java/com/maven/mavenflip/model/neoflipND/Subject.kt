/*
 * Represents one article from a Materia XML element. Its five attributes, which are required by
 * default, fill the metadata fields, and its element text fills the body. The same object can also
 * go through kotlinx.serialization or an Android Parcel, where the Parcel constructor starts from
 * the no-argument constructor and then fills each field.
 */
package com.maven.mavenflip.model.neoflipND

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root
import org.simpleframework.xml.Text

@Serializable
@Root(name = "Materia", strict = false)
class Subject() : Parcelable {

    @get:Attribute(name = "editoria")
    @set:Attribute(name = "editoria")
    var ed: String = ""

    @get:Attribute(name = "titulo")
    @set:Attribute(name = "titulo")
    var title: String = ""

    @get:Attribute(name = "autor")
    @set:Attribute(name = "autor")
    var author: String = ""

    @get:Attribute(name = "email")
    @set:Attribute(name = "email")
    var email: String = ""

    @get:Attribute(name = "pagina")
    @set:Attribute(name = "pagina")
    var page: String = ""

    /**
     * The body is optional; without element text it keeps the empty default.
     */
    @get:Text(data = false, required = false)
    @set:Text(data = false, required = false)
    var text: String = ""

    val textFormatted: String
        get() {
        return if (text.isNotEmpty()) {
            // Removes every newline and tab, then leading spaces, so "\n\t  Hi\nthere" becomes
            // "Hithere".
            text.replace("\n", "").replace("\t", "").trimStart()
        } else {
            ""
        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing only one of the two
     * orders would swap values between fields.
     */
    constructor(parcel: Parcel) : this() {
        // The string template turns a null read into the text "null" rather than leaving the field
        // null.
        text = "${parcel.readString()}"
        page = "${parcel.readString()}"
        email = "${parcel.readString()}"
        title = "${parcel.readString()}"
        ed = "${parcel.readString()}"
        author = "${parcel.readString()}"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        parcel.writeString(page)
        parcel.writeString(email)
        parcel.writeString(title)
        parcel.writeString(ed)
        parcel.writeString(author)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Subject> {
        override fun createFromParcel(parcel: Parcel): Subject {
            return Subject(parcel)
        }

        override fun newArray(size: Int): Array<Subject?> {
            return arrayOfNulls(size)
        }
    }
}
