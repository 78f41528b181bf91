/*
 * Holds a notification list plus an unread count, defaulting to an empty list and zero.
 */
package com.welvono.companion.data.model

data class NotificationsListResponse(
    val notifications: List<MobileNotificationItem> = emptyList(),
    val unreadCount: Int = 0
)
