/*
 * A function object that returns null for any item; the trip list uses it as its content-type
 * supplier.
 */
package com.welvono.companion.ui.screens.checkin

/**
 * Always yields null, so every trip row shares one content type.
 */
internal object CheckinScannerTripNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
