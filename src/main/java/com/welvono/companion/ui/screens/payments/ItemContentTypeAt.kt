package com.welvono.companion.ui.screens.payments

import com.welvono.companion.data.model.PaymentAdminItem

/**
 * Maps a list index to the content type of the item at that index.
 */
fun ItemContentTypeAt(
    contentType: (PaymentAdminItem) -> Any?,
    items: List<PaymentAdminItem>
): (Int) -> Any? {
    // The index must lie within items, or this throws IndexOutOfBoundsException.
    return { index -> contentType(items[index]) }
}
