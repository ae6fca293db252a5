package com.maven.mavenflip.util

/**
 * A billing request that did not succeed: the billing library's response code and its message.
 */
class BillingError(val errorCode: Int, val errorMsg: String) {

    val debugMessage: String
        get() = errorMsg
}
