/*
 * Reports whether the Espresso test framework is on the classpath, checking once and caching the
 * answer.
 */
package com.maven.mavenflip.util

class TestUtil {
    companion object {
        private val isRunningTestLazy = lazy {
            try {
                Class.forName("androidx.test.espresso.Espresso")
                true
            } catch (e: ClassNotFoundException) {
                false
            }
        }

        fun isRunningTest(): Boolean {
            return isRunningTestLazy.value
        }
    }
}
