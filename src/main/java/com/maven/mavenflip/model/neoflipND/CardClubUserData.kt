/*
 * Holds a club member's cpf, name and the JSON field data, which getDate parses as dd-MM-yyyy.
 */
package com.maven.mavenflip.model.neoflipND

import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CardClubUserData {

    @SerializedName("data")
    var dateService: String = ""
    var cpf: String = ""
    var name: String = ""

    fun getDate(): Date? {
        val format = SimpleDateFormat("dd-MM-yyyy", Locale("pt", "BR"))
        // Empty text gives null without calling parse, which would throw on it.
        if (dateService.isNotEmpty()) {
            return format.parse(dateService)
        }
        return null
    }
}
