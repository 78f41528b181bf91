/*
 * Carries a required instance URL and secret, plus optional agency, agent and user identity fields
 * that default to null.
 */
package com.welvono.companion.data.model

data class PairingQrPayload(
    val instanceUrl: String,
    val secret: String,
    val agencyName: String? = null,
    val agentEmail: String? = null,
    val userId: String? = null,
    val agentName: String? = null,
)
