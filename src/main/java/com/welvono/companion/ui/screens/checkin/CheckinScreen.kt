/*
 * Drives a two-level check-in view from local state. The first level is the trip list loaded for
 * this device's id; the second, once a trip id is selected, is that trip's detail with stage chips
 * and passenger rows. Selecting a trip restarts a keyed effect that clears the old detail and
 * loads the new one, and clearing the selection returns to the list. The state lives in
 * MutableState holders rather than delegated vars, so the loaders and row builders can write to
 * them directly.
 */
package com.welvono.companion.ui.screens.checkin

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvono.companion.data.api.NetworkModule
import com.welvono.companion.data.model.CheckinPassengerItem
import com.welvono.companion.data.model.CheckinTripDetailResponse
import com.welvono.companion.data.model.CheckinTripSummary
import com.welvono.companion.data.storage.PreferencesManager
import com.welvono.companion.ui.theme.slate50
import com.welvono.companion.ui.theme.slate500
import com.welvono.companion.ui.theme.slate900
import com.welvono.companion.ui.theme.successGreen
import kotlinx.coroutines.launch

/**
 * Check-in of this device's trips: the trips list, then the chosen trip's passengers by stage.
 * Back leaves a trip for the list, and the list for [onBack].
 */
@Composable
fun CheckinScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only loadTrips fills this list; a failed reload keeps the previous list.
    val trips = remember { mutableStateOf<List<CheckinTripSummary>>(emptyList()) }
    val loadingTrips = remember { mutableStateOf(false) }
    val selectedTripId = remember { mutableStateOf<String?>(null) }
    val tripDetail = remember { mutableStateOf<CheckinTripDetailResponse?>(null) }
    val isLoadingDetail = remember { mutableStateOf(false) }
    val currentStage = remember { mutableStateOf(CheckinStage.DEPARTURE) }
    // Handed to every passenger row together with the detail and loading holders.
    val operatingPassenger = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the list loads once on entry; later loads come only from the refresh
    // button.
    LaunchedEffect(Unit) { loadTrips(context, loadingTrips, trips) }
    // The effect restarts whenever the selected id changes; the previous run, and any load it had
    // in flight, is cancelled first.
    LaunchedEffect(selectedTripId.value) {
        // The detail is cleared first, so the previous trip's passengers never show under the new
        // selection and the spinner appears during the load.
        tripDetail.value = null
        // The stage is reset because the new trip may lack the stage that was chosen, for example
        // RETURN on a one-way trip.
        currentStage.value = CheckinStage.DEPARTURE
        // A null selection only clears the detail, which returns the view to the list.
        selectedTripId.value?.let { loadTripDetail(context, it, isLoadingDetail, tripDetail) }
    }
    // This handler sits inside MainContent's and so receives back first. It leaves the trip when
    // one is selected, and calls onBack only from the list. It is always enabled while this screen
    // is shown.
    BackHandler { if (selectedTripId.value != null) selectedTripId.value = null else onBack() }

    Column(Modifier.fillMaxSize().background(slate50).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Mirrors the back handler, so the arrow and system back act alike.
            IconButton(onClick = { if (selectedTripId.value != null) selectedTripId.value = null else onBack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = slate900)
            }
            Text("Check-in", Modifier.weight(1f), color = slate900, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // Refresh appears only on the list and is disabled during a load, so the button cannot
            // start a second load while one runs.
            if (selectedTripId.value == null) {
                IconButton(onClick = { scope.launch { loadTrips(context, loadingTrips, trips) } }, enabled = !loadingTrips.value) {
                    TripRefreshIcon(loadingTrips).Content()
                }
            }
        }
        val detail = tripDetail.value
        when {
            // The empty message waits until loading ends; during the first load, the list branch
            // below shows no rows.
            selectedTripId.value == null && trips.value.isEmpty() && !loadingTrips.value ->
                Text("No hay traslados asignados", color = slate500)
            selectedTripId.value == null -> {
                // Read once per composition, so keys, content types and rows all index the same
                // list, even if a reload replaces trips meanwhile.
                val items = trips.value
                LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(
                        count = items.size,
                        key = CheckinScannerTripKey({ it.id }, items),
                        contentType = CheckinScannerTripContentType(CheckinScannerTripNullContentType, items),
                        itemContent = { index -> CheckinScannerTripListItem(items, selectedTripId)(this, index) }
                    )
                }
            }
            // detail is null both while a selected trip loads and after its load fails, because
            // the effect clears it first; both cases show the spinner.
            detail == null -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            else -> {
                CheckinTripSummaryContent(detail.trip)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chips follow checkinStagesOf; for example, a round trip with snacks
                    // shows Ida, Regreso and Snacks. Tapping a chip only changes currentStage.
                    checkinStagesOf(detail.trip).forEach { stage ->
                        FilterChip(
                            selected = currentStage.value == stage,
                            onClick = { currentStage.value = stage },
                            label = { Text(stageLabel(stage)) }
                        )
                    }
                }
                // Taken from the same detail value as the summary above, so the rows and the
                // counts match within one composition.
                val passengers = detail.passengers
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keys are passenger ids, which must be unique within a trip because
                    // LazyColumn rejects duplicate keys. Every row gets the stage, detail and
                    // loading holders plus context and scope, which are the inputs loadTripDetail
                    // takes. The content-type lambda yields the same string for every passenger.
                    items(
                        count = passengers.size,
                        key = { index -> passengers[index].id },
                        contentType = CheckinScannerPassengerContentType({ "passenger" }, passengers),
                        itemContent = { index ->
                            CheckinScannerPassengerListItem(
                                passengers, currentStage, detail, context, scope, operatingPassenger,
                                selectedTripId, isLoadingDetail, tripDetail
                            )(this, index)
                        }
                    )
                }
            }
        }
    }
}

/** Departure always; return only on round trips; snacks only when the trip includes them. */
internal fun checkinStagesOf(trip: CheckinTripSummary): List<CheckinStage> = listOfNotNull(
    CheckinStage.DEPARTURE,
    CheckinStage.RETURN.takeIf { trip.hasReturn },
    CheckinStage.SNACKS.takeIf { trip.includesSnacks }
)

/**
 * The when has no else branch, so a new CheckinStage value needs a label here before the code
 * compiles.
 */
private fun stageLabel(stage: CheckinStage) = when (stage) {
    CheckinStage.DEPARTURE -> "Ida"
    CheckinStage.RETURN -> "Regreso"
    CheckinStage.SNACKS -> "Snacks"
}

/** Title, route, departure and the boarding counts of one trip. */
@Composable
fun CheckinTripSummaryContent(summary: CheckinTripSummary) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(summary.title, color = slate900, fontWeight = FontWeight.Bold)
        Text("${summary.origin} → ${summary.destination}", color = slate500, fontSize = 12.sp)
        Text("${summary.departureDate} ${summary.departureTime}", color = slate500, fontSize = 12.sp)
        // Only the stages the trip has are listed. For example, a round trip without snacks, with
        // 3 of 10 boarded out and 0 back, reads "Ida 3/10 · Regreso 0/10".
        val counts = buildList {
            // The departure count is always present, whatever the trip's flags.
            add("Ida ${summary.boardedDeparturePax}/${summary.totalPax}")
            if (summary.hasReturn) add("Regreso ${summary.boardedReturnPax}/${summary.totalPax}")
            if (summary.includesSnacks) add("Snacks ${summary.deliveredSnacksCount}")
        }
        Text(counts.joinToString(" · "), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A check once boarded (or served), else the passenger's seat number or initial. */
@Composable
fun PassengerBadge(passenger: CheckinPassengerItem, isBoarded: Boolean) {
    Box(contentAlignment = Alignment.Center) {
        // With no seat number, the first character of the name is shown; an empty name shows
        // nothing.
        if (isBoarded) Icon(Icons.Default.CheckCircle, "Abordado", tint = successGreen)
        else Text(passenger.seatNumber?.toString() ?: passenger.fullName.take(1), color = slate500, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun ButtonLabel(isOperating: Boolean, isBoarded: Boolean) {
    // isOperating is checked before isBoarded, so a row shows the spinner while its request runs,
    // even if the passenger is already boarded.
    when {
        isOperating -> CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        isBoarded -> Text("Listo", fontSize = 12.sp)
        else -> Text("Registrar", fontSize = 12.sp)
    }
}

private suspend fun loadTrips(context: Context, loadingTrips: MutableState<Boolean>, trips: MutableState<List<CheckinTripSummary>>) {
    // Without an API service, the function returns before touching loadingTrips, so the loading
    // state stays unchanged.
    val api = NetworkModule.getApiService(context) ?: return
    loadingTrips.value = true
    try {
        val response = api.getCheckinTrips(PreferencesManager(context).getDeviceId())
        // A successful reply with no body empties the list. A failed status keeps the old list and
        // shows a toast with the code, for example 500.
        if (response.isSuccessful) trips.value = response.body().orEmpty()
        else Toast.makeText(context, "No se pudieron cargar los traslados (${response.code()})", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Fallo de conexión: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Always cleared, so the refresh button is enabled again after success, failure or an
        // exception.
        loadingTrips.value = false
    }
}

/** Loads the trip's passengers and snacks into [tripDetail]; a failure keeps what was shown. */
internal suspend fun loadTripDetail(
    context: Context, tripId: String,
    isLoadingDetail: MutableState<Boolean>, tripDetail: MutableState<CheckinTripDetailResponse?>
) {
    val api = NetworkModule.getApiService(context) ?: return
    isLoadingDetail.value = true
    try {
        // Unlike loadTrips, a successful status with a null body counts as a failure here and
        // gives, for example, "No se pudo cargar el traslado (204)".
        val response = api.getTripPassengers(tripId)
        val body = response.body()
        if (response.isSuccessful && body != null) tripDetail.value = body
        else Toast.makeText(context, "No se pudo cargar el traslado (${response.code()})", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Fallo de conexión: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Reset in every outcome, including an exception.
        isLoadingDetail.value = false
    }
}
