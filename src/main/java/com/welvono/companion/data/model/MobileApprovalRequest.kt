/*
 * Pairs a challenge token with an approve or deny answer.
 */
package com.welvono.companion.data.model

data class MobileApprovalRequest(
    val challengeToken: String,
    val approved: Boolean,
    val deviceId: String? = null
)
