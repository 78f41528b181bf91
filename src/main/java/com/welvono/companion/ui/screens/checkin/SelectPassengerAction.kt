/*
 * Turns one tap on a passenger row into a single API call chosen by the current check-in stage.
 * operatingPassenger marks the row busy while the call runs, and on success the trip detail is
 * reloaded through the shared loading and detail state holders.
 */
package com.welvono.companion.ui.screens.checkin

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.welvono.companion.data.api.NetworkModule
import com.welvono.companion.data.model.CheckinPassengerItem
import com.welvono.companion.data.model.CheckinTripDetailResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Boards [passenger] on the current leg, or hands over the next snack not yet delivered, then
 * reloads the trip so the row and the counts show the change. A refused or failed call only
 * toasts, leaving the row as it was.
 */
class SelectPassengerAction(
    private val detail: CheckinTripDetailResponse,
    private val passenger: CheckinPassengerItem,
    private val context: Context,
    private val currentStage: MutableState<CheckinStage>,
    private val scope: CoroutineScope,
    private val selectedTripId: MutableState<String?>,
    private val operatingPassenger: MutableState<String?>,
    private val isLoadingDetail: MutableState<Boolean>,
    private val tripDetail: MutableState<CheckinTripDetailResponse?>
) : () -> Unit {

    override fun invoke() {
        // Without an API service the tap does nothing: the row is not marked busy and no toast is
        // shown.
        val api = NetworkModule.getApiService(context) ?: return
        // The snack is the first in the trip's list whose id the passenger has not received. With
        // snacks A and B and delivered [A], it is B.
        val snack = detail.snacks.firstOrNull { it.id !in passenger.deliveredSnackIds }
        if (currentStage.value == CheckinStage.SNACKS && snack == null) {
            Toast.makeText(context, "Snacks ya entregados", Toast.LENGTH_SHORT).show()
            return
        }
        // Set before the launch and cleared in finally, so the busy mark ends on success, on
        // refusal and on an exception alike.
        operatingPassenger.value = passenger.id
        scope.launch {
            try {
                val response = when (currentStage.value) {
                    CheckinStage.DEPARTURE -> api.boardTransferPassenger(passenger.id, "departure")
                    CheckinStage.RETURN -> api.boardTransferPassenger(passenger.id, "return")
                    CheckinStage.SNACKS -> api.deliverTransferSnack(passenger.id, snack!!.id)
                }
                if (response.isSuccessful) {
                    // The reload happens only when a trip is selected. Without one, a successful
                    // call leaves the screen unchanged.
                    selectedTripId.value?.let { loadTripDetail(context, it, isLoadingDetail, tripDetail) }
                } else {
                    Toast.makeText(context, "No se pudo registrar (${response.code()})", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Fallo de conexión: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                operatingPassenger.value = null
            }
        }
    }
}
