/*
 * Draws one passenger card in a lazy list. It reads the item at the given index and uses the
 * current stage to decide whether that passenger counts as done. A done passenger gets a faded
 * green border instead of the slate one. The item and every shared state holder are then handed
 * unchanged to PassengerRowContent. Reading currentStage.value during composition makes the row
 * recompose whenever the stage changes.
 */
package com.welvono.companion.ui.screens.checkin

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.welvono.companion.data.model.CheckinPassengerItem
import com.welvono.companion.data.model.CheckinTripDetailResponse
import com.welvono.companion.ui.theme.slate200
import com.welvono.companion.ui.theme.successGreen
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one passenger row; the state holders are passed unchanged to PassengerRowContent.
 */
internal class CheckinScannerPassengerListItem(
    private val items: List<CheckinPassengerItem>,
    private val currentStage: MutableState<CheckinStage>,
    private val detail: CheckinTripDetailResponse,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val operatingPassenger: MutableState<String?>,
    private val selectedTripId: MutableState<String?>,
    private val isLoadingDetail: MutableState<Boolean>,
    private val tripDetail: MutableState<CheckinTripDetailResponse?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        val stage = currentStage.value
        // The when is an expression without an else, so a new CheckinStage value will not compile
        // until a branch is added here.
        val isBoarded =
            when (stage) {
                // Only the exact string "Abordado" marks a passenger as boarded; any other value,
                // including null, counts as not boarded.
                CheckinStage.DEPARTURE -> item.departureBoardingStatus == "Abordado"
                CheckinStage.RETURN -> item.returnBoardingStatus == "Abordado"
                // The snacks stage has no boarding status, so a row counts as done once at least
                // one snack id is recorded as delivered.
                CheckinStage.SNACKS -> item.deliveredSnackIds.isNotEmpty()
            }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            border = BorderStroke(1.dp, if (isBoarded) successGreen.copy(alpha = 0.5f) else slate200),
            shadowElevation = 1.dp,
        ) {
            // A new PassengerRowContent is built on each recomposition, so it always sees the
            // latest item and isBoarded value.
            PassengerRowContent(
                passenger = item,
                detail = detail,
                context = context,
                scope = coroutineScope,
                isBoarded = isBoarded,
                operatingPassenger = operatingPassenger,
                currentStage = currentStage,
                selectedTripId = selectedTripId,
                isLoadingDetail = isLoadingDetail,
                tripDetail = tripDetail,
            ).Content()
        }
    }
}
