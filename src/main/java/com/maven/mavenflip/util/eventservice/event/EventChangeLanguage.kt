package com.maven.mavenflip.util.eventservice.event

/**
 * The reading language changed: texts shown translated are drawn again.
 */
class EventChangeLanguage
