package com.maven.mavenflip.util.eventservice.event

/**
 * Asks the article screen to show its list at the articles of page jumpTo (1-based).
 */
class EventForceListSubject(val jumpTo: Int)
