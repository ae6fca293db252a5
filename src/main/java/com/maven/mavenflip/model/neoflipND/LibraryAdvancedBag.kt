/*
 * The advanced search form, handed to the library screen in a Bundle.
 */
package com.maven.mavenflip.model.neoflipND

import java.io.Serializable
import java.util.Date

class LibraryAdvancedBag(
    val terms: List<String>,
    val order: String,
    val date1: Date?,
    val date2: Date?,
    val book: String?
) : Serializable
