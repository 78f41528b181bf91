package com.welvono.companion.ui.screens.payments

import com.welvono.companion.data.model.PaymentAdminItem

/**
 * Maps a list index to the key of the item at that index.
 */
fun ItemKeyAt(
    key: (PaymentAdminItem) -> Any,
    items: List<PaymentAdminItem>
): (Int) -> Any {
    // The index must lie within items, and keys must be unique across the list.
    return { index -> key(items[index]) }
}
