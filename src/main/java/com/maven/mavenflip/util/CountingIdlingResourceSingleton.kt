package com.maven.mavenflip.util

import androidx.test.espresso.idling.CountingIdlingResource

/**
 * Counts the requests in flight, so that UI tests wait for them before checking the screen.
 */
object CountingIdlingResourceSingleton {
    private const val RESOURCE = "GLOBAL"

    @JvmField
    val countingIdlingResource = CountingIdlingResource(RESOURCE)

    fun increment() {
        countingIdlingResource.increment()
    }

    fun decrement() {
        if (!countingIdlingResource.isIdleNow) {
            countingIdlingResource.decrement()
        }
    }
}
