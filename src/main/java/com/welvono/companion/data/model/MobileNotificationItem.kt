/*
 * Holds one notification; only referenceId, isRead and createdAt have defaults, so the other
 * fields must be given.
 */
package com.welvono.companion.data.model

data class MobileNotificationItem(
    val id: String,
    val title: String,
    val message: String,
    val type: String,
    val referenceId: String? = null,
    val isRead: Boolean = false,
    val createdAt: String = ""
)
