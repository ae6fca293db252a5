/*
 * Holds a non-null list of CardClubItem, which is empty until assigned.
 */
package com.maven.mavenflip.model.neoflipND

class CardClub {
    var listCardItem: List<CardClubItem> = ArrayList()
}
