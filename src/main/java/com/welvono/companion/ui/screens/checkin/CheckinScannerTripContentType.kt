/*
 * Wraps a per-trip content-type function as an index lookup: index i yields contentType(items[i])
 * from this list.
 */
package com.welvono.companion.ui.screens.checkin

import com.welvono.companion.data.model.CheckinTripSummary

internal class CheckinScannerTripContentType(
    private val contentType: (CheckinTripSummary) -> Any?,
    private val items: List<CheckinTripSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
