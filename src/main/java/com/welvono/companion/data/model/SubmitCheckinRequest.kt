/*
 * Request body listing the ids of the passengers to check in.
 */
package com.welvono.companion.data.model

data class SubmitCheckinRequest(
    val passengerIds: List<String>
)
