package com.maven.mavenflip.util.eventservice.event

/**
 * Asks the edition reader to go to page index page (0-based) of the article being read.
 */
class EventSubjectToEdition(val page: Int)
