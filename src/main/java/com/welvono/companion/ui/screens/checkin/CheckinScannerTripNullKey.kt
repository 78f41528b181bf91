package com.welvono.companion.ui.screens.checkin

/**
 * Always yields null, so the lazy list keys items by position.
 */
internal object CheckinScannerTripNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
