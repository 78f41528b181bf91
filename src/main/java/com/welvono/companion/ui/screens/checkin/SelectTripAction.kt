/*
 * Click handler that selects a trip by writing its id into the shared selectedTripId state.
 */
package com.welvono.companion.ui.screens.checkin

import androidx.compose.runtime.MutableState
import com.welvono.companion.data.model.CheckinTripSummary

class SelectTripAction(
    private val trip: CheckinTripSummary,
    private val selectedTripId: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        selectedTripId.value = trip.id
    }
}
