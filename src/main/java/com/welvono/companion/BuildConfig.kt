/*
 * Holds a single compile-time constant: the fallback instance URL.
 */
package com.welvono.companion

/**
 * Build-time settings. BASE_URL is the instance URL used when none is stored; it is blank, since
 * each agency's instance URL is entered when pairing.
 */
object BuildConfig {
    const val BASE_URL = ""
}
