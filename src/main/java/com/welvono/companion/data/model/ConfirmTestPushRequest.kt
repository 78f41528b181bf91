/*
 * Pairs a test token with a device id as one immutable request value.
 */
package com.welvono.companion.data.model

data class ConfirmTestPushRequest(
    val testToken: String,
    val deviceId: String
)
