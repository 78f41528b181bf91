/*
 * Maps a list index to key(items[i]); the keys must be unique within the list for lazy lists to
 * work.
 */
package com.welvono.companion.ui.screens.checkin

import com.welvono.companion.data.model.CheckinTripSummary

internal class CheckinScannerTripKey(
    private val key: (CheckinTripSummary) -> Any,
    private val items: List<CheckinTripSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
