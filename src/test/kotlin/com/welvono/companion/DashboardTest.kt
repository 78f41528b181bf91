/*
 * Tests what the dashboard shows for each role and how it reacts to the server: rate sync, a
 * billing block, device status, and the auto-sync of brand and push token. summary builds a
 * dashboard answer with 3 pending payments, a USD rate of 36.5 and one transfer with 12 of 15
 * seats sold. The role and any extra fields vary per test.
 */
package com.welvono.companion

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DashboardTest : AppTest() {
    private val transfer = """{"id":"t1","title":"Caracas - Mérida","origin":"Caracas","destination":"Mérida","departureDate":"2026-12-20",
        "departureTime":"07:00","totalSeats":15,"soldSeats":12,"company":"Expresos Andes","confirmationCode":"WV-1","pickupLocation":"Terminal La Bandera"}"""

    /**
     * extra is placed right after activeTransfers, so it must begin with a comma.
     */
    private fun summary(role: String, extra: String = "") = """{"userRole":"$role","pendingPaymentsCount":3,
        "rates":{"usd":36.5,"eur":39.1,"updatedAt":null,"autoSync":true},"expiryDate":"2027-03-31","daysRemaining":105,
        "activeTransfers":[$transfer]$extra}"""

    @Test
    fun adminSeesPaymentsBillingAndRateSyncAndTheSyncReloadsTheRate() {
        pairAs("Admin", summary("Admin"))
        route("POST", "ops/rates/sync", """{"usd":40.0,"eur":42.0,"updatedAt":"2026-12-16T10:00:00Z","autoSync":true}""")
        launch().use {
            waitForText("Tasa BCV: 36.50")
            waitForText("3 pagos pendientes")
            compose.onNodeWithText("Pagos y Facturación").assertExists()
            compose.onNodeWithText("Vence: 2027-03-31 (105 días)").assertExists()
            compose.onNodeWithText("Terminal La Bandera").performScrollTo().assertExists()
            // The dashboard route changes to 40.0 before the tap. "Tasa BCV: 40.00" can only
            // appear if the sync reloads the dashboard.
            route("GET", "ops/dashboard", summary("Admin").replace("36.5", "40.0"))
            compose.onNodeWithText("Sincronizar BCV").performScrollTo().performClick()
            waitForToast("Tasas actualizadas")
            waitForText("Tasa BCV: 40.00")
        }
        // Exactly one sync call, even though the rate was refreshed.
        assertEquals(1, requestsTo("ops/rates/sync").size)
    }

    @Test
    fun guideGetsTheCheckInCardAndNoSync() {
        pairAs("Guide", summary("Guide"))
        route("GET", "checkin/trips", "[]")
        launch().use {
            // 12 is the soldSeats of the single transfer.
            waitForText("12 pasajeros en tus traslados")
            compose.onNodeWithText("Sincronizar BCV").assertDoesNotExist()
            compose.onNodeWithText("Validación de Pagos").assertDoesNotExist()
            compose.onNodeWithText("Check-in de Pasajeros").performClick()
            waitForText("No hay traslados asignados")
        }
    }

    @Test
    fun agentGetsTheCashCardAndAnEmptyListSaysSo() {
        pairAs("Agent", summary("Agent"))
        launch().use {
            waitForText("Expresos Andes")
            // 12 sold seats and 15 totalSeats of the transfer.
            compose.onNodeWithText("12 pasajeros · 15 unidades").assertExists()
        }
        // A second pairing, whose dashboard has no activeTransfers, must show the empty message.
        pairAs("Admin", """{"userRole":"Admin"}""")
        launch().use { waitForText("No hay traslados activos") }
    }

    @Test
    fun billingBlockedBannerLeadsAdminsToTheInvoices() {
        // extra adds the billing-block fields to the Admin summary.
        pairAs("Admin", summary("Admin", ""","isBillingBlocked":true,"billingMessage":"Factura vencida","overdueInvoicesCount":1,"overdueTotalAmount":195.0"""))
        route("GET", "ops/invoices", "[]")
        launch().use {
            waitForText("Factura vencida")
            compose.onNodeWithText("Ver facturas").performClick()
            waitForText("No hay facturas")
        }
    }

    @Test
    fun anInactiveDeviceOrAnUnknownOneIsUnlinked() {
        pairAs()
        // isActive false unlinks the device even though isPaired is true.
        route("GET", "auth/device-status", """{"ok":true,"isPaired":true,"isActive":false,"status":"paired"}""")
        launch().use { waitForText("Vincular a tu Servidor") }
        assertFalse(prefs.isPaired)
        pairAs()
        launch().use { scenario ->
            waitForText("Hola, Ana")
            // The first load has to end before the server forgets the device.
            waitFor { requestsTo("ops/dashboard").isNotEmpty() && compose.onAllNodesWithContentDescription("Actualizar").fetchSemanticsNodes().isNotEmpty() }
            // The device-status check now answers 404 for an unknown device. The next refresh must
            // unlink it.
            route("GET", "auth/device-status", """{"error":"unknown"}""", code = 404)
            compose.onNodeWithContentDescription("Actualizar").performClick()
            waitForText("Vincular a tu Servidor")
        }
    }

    @Test
    fun autoSyncReportsOfflineAndRetrySyncsAgainStoringTheBrandAndPushToken() {
        pairAs()
        prefs.fcmToken = "fcm-2"
        // The connection is cut after the request, so the brand call fails as if offline.
        routes["GET /api/mobile/ops/brand"] = json(200, "{}").setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        route("POST", "auth/update-fcm", """{"ok":true}""")
        launch().use {
            waitForText("Sin conexión con el servidor")
            // The brand answers properly for the retry, whose colours must then be stored.
            route("GET", "ops/brand", """{"isConfigured":true,"agencyName":"Welvono Viajes","primaryColor":"#0F766E","accentColor":"#F59E0B","logoUrl":null}""")
            compose.onNodeWithText("Reintentar").performClick()
            waitFor { compose.onAllNodesWithText("Sin conexión", substring = true).fetchSemanticsNodes().isEmpty() }
        }
        // The colour is stored as received, "#" included.
        assertEquals("#0F766E", prefs.primaryColor)
        assertTrue(prefs.isConfigured)
        // The stored push token must be sent in the update body.
        assertTrue(requestsTo("auth/update-fcm").single().body.readUtf8().contains("fcm-2"))
    }
}
