/*
 * Describes one snack; description and dispatch time are optional and default to null.
 */
package com.welvono.companion.data.model

data class CheckinSnackItem(
    val id: String,
    val name: String,
    val description: String? = null,
    val dispatchTime: String? = null
)
