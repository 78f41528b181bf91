/*
 * Draws one clickable trip card. It takes the summary at the given index and shows it through
 * CheckinTripSummaryContent inside a white rounded card with a slate border. A click runs a
 * SelectTripAction built from that summary and the shared selectedTripId holder.
 */
package com.welvono.companion.ui.screens.checkin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.welvono.companion.data.model.CheckinTripSummary
import com.welvono.companion.ui.theme.slate200

internal class CheckinScannerTripListItem(
    private val items: List<CheckinTripSummary>,
    private val selectedTripId: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list lookup throws.
        val summary = items[index]
        val modifier = Modifier.fillMaxWidth()
        // The action is remembered with the summary as its key. It is reused while an equal
        // summary sits at this position and rebuilt when a different one arrives. selectedTripId
        // is not a key, so a different holder passed later is not picked up until the summary
        // changes.
        val onClick =
            remember(summary) {
                SelectTripAction(summary, selectedTripId)
            }

        Surface(
            modifier = modifier.clickable(onClick = onClick),
            shape = RoundedCornerShape(18.dp),
            color = Color.White,
            border = BorderStroke(1.dp, slate200),
            shadowElevation = 2.dp,
        ) {
            CheckinTripSummaryContent(summary)
        }
    }
}
