/*
 * Wraps a per-passenger content-type function as an index lookup: index i yields
 * contentType(items[i]), so the index must be in range.
 */
package com.welvono.companion.ui.screens.checkin

import com.welvono.companion.data.model.CheckinPassengerItem

internal class CheckinScannerPassengerContentType(
    private val contentType: (CheckinPassengerItem) -> Any?,
    private val items: List<CheckinPassengerItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
