/*
 * Tests the guide's passenger check-in. A paired guide install opens a trip from the dashboard,
 * and the tests check the boarding and snack requests sent and the counts shown. String builders
 * produce the trip, passenger and detail JSON.
 */
package com.welvono.companion

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CheckinTest : AppTest() {
    /**
     * roundTrip sets both hasReturn and includesSnacks, so a one-way trip here also has no snacks.
     */
    private fun trip(id: String, roundTrip: Boolean, boarded: Int = 0) = """{"id":"$id","title":"Traslado $id","origin":"Caracas",
        "destination":"Mérida","departureDate":"2026-12-20","departureTime":"07:00","hasReturn":$roundTrip,"status":"Activo",
        "includesSnacks":$roundTrip,"totalSeats":15,"totalPax":2,"boardedDeparturePax":$boarded}"""

    private fun passenger(id: String, name: String, departure: String = "Pendiente") = """{"id":"$id","purchaseId":"pu","purchaseCode":"WV-TR-1",
        "firstName":"$name","lastName":"","fullName":"$name","documentKind":"V","documentNumber":"123","unitName":"Bus 1",
        "meetingPointName":"Plaza","departureBoardingStatus":"$departure","returnBoardingStatus":"Pendiente","deliveredSnackIds":[]}"""

    /**
     * Every detail offers the single snack sn-1, whose id the snack request must carry.
     */
    private fun detail(tripJson: String, vararg passengers: String) =
        """{"trip":$tripJson,"snacks":[{"id":"sn-1","name":"Desayuno"}],"passengers":[${passengers.joinToString(",")}]}"""

    /**
     * The trip list always holds trip-501 and trip-502. Each test routes its detail before calling
     * this, since opening waits for the passenger "Ana".
     */
    private fun openTrip(id: String) {
        pairAs("Guide", """{"userRole":"Guide"}""")
        route("GET", "checkin/trips", "[${trip("trip-501", true)},${trip("trip-502", false)}]")
        launch().also {
            waitForText("Check-in de Pasajeros")
            compose.onNodeWithText("Check-in de Pasajeros").performClick()
            waitForText("Traslado $id")
            compose.onNodeWithText("Traslado $id").performClick()
            waitForText("Ana")
        }
    }

    @Test
    fun boardingAPassengerFromTheDashboardEntryMovesTheRowAndTheCount() {
        route("GET", "checkin/trip/trip-501/passengers", detail(trip("trip-501", true), passenger("px-1", "Ana"), passenger("px-2", "Luis")))
        openTrip("trip-501")
        compose.onNodeWithText("Ida 0/2", substring = true).assertExists()
        route("POST", "checkin/transfer-passenger/px-1/boarding", """{"ok":true}""")
        // The detail route is replaced before the click. The count can only reach 1/2 if the
        // screen reloads the detail after boarding.
        route("GET", "checkin/trip/trip-501/passengers", detail(trip("trip-501", true, boarded = 1), passenger("px-1", "Ana", "Abordado"), passenger("px-2", "Luis")))
        compose.onAllNodesWithText("Registrar").onFirst().performClick()
        waitForText("Ida 1/2")
        compose.onNodeWithText("Listo").assertExists()
        // The boarding stage travels as the type query, "departure" for the Ida stage.
        assertEquals("departure", requestsTo("checkin/transfer-passenger/px-1/boarding").single().requestUrl!!.queryParameter("type"))
        compose.onNodeWithText("Snacks").performClick()
        route("POST", "checkin/transfer-passenger/px-1/snack", """{"ok":true}""")
        // On the Snacks tab, onFirst takes the first Registrar shown.
        compose.onAllNodesWithText("Registrar").onFirst().performClick()
        waitFor { requestsTo("checkin/transfer-passenger/px-1/snack").isNotEmpty() }
        assertEquals("sn-1", requestsTo("checkin/transfer-passenger/px-1/snack").single().requestUrl!!.queryParameter("snackId"))
    }

    @Test
    fun oneWayTripWithoutSnacksHasOnlyTheDepartureStageAndAFailedBoardingKeepsTheRow() {
        route("GET", "checkin/trip/trip-502/passengers", detail(trip("trip-502", false), passenger("px-3", "Ana")))
        // Boarding is refused with 409, so Ana's row must stay pending.
        route("POST", "checkin/transfer-passenger/px-3/boarding", """{"error":"ya abordó"}""", code = 409)
        openTrip("trip-502")
        compose.onNodeWithText("Ida").assertExists()
        // With roundTrip false there is no Regreso stage and no Snacks tab.
        compose.onNodeWithText("Regreso").assertDoesNotExist()
        compose.onNodeWithText("Snacks").assertDoesNotExist()
        compose.onNodeWithText("Registrar").performClick()
        waitForToast("No se pudo registrar (409)")
        compose.onNodeWithText("Registrar").assertExists()
        compose.onNodeWithText("Listo").assertDoesNotExist()
    }
}
