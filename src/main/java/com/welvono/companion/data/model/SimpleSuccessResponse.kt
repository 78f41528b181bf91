/*
 * Generic server reply: a success flag, false by default, plus an optional message.
 */
package com.welvono.companion.data.model

data class SimpleSuccessResponse(
    val ok: Boolean = false,
    val message: String? = null
)
