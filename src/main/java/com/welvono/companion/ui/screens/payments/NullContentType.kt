package com.welvono.companion.ui.screens.payments

/**
 * Default content type of a lazy list item: none.
 */
fun NullContentType(): (Any?) -> Any? {
    // Returns null for every item, so all items share one content type.
    return { null }
}
