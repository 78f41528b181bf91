/*
 * Drives the payment validation screen as an Admin against the test server. openPayments pairs the
 * app, serves two pending payments with their own invoices, launches and clicks from the dashboard
 * into the list. Every test starts from that list, registers the approve, mark-paid or reject
 * answers it needs, clicks, then checks both the cards left on screen and the requests the server
 * got. Ana Pérez's payment p1 is served first, so onFirst always picks her buttons.
 */
package com.welvono.companion

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PaymentsTest : AppTest() {
    /**
     * Builds one pending item from the id. For example, payment("p1", "Ana Pérez", "inv-1") gives
     * reference REF-p1, referenceCode R-p1 and invoiceId inv-1, and its receipt URL points at the
     * test server.
     */
    private fun payment(id: String, client: String, invoice: String) = """{"payment":{"id":"$id","amount":120.5,"currency":"USD",
        "status":"pending","reference":"REF-$id","receiptUrl":"${server.url("/r.png")}","createdAt":"2026-12-15","invoiceId":"$invoice"},
        "contactName":"$client","referenceCode":"R-$id","method":{"id":"m1","name":"Zelle","kind":"transfer"}}"""

    private fun openPayments(): ActivityScenario<MainActivity> {
        // A pendingPaymentsCount of 2 matches the two items served next, which is why the
        // dashboard is awaited on the text "2 pagos pendientes".
        pairAs("Admin", """{"userRole":"Admin","pendingPaymentsCount":2}""")
        route("GET", "ops/payments/pending", "[${payment("p1", "Ana Pérez", "inv-1")},${payment("p2", "Luis Rojas", "inv-2")}]")
        return launch().also {
            waitForText("2 pagos pendientes")
            compose.onNodeWithText("Validación de Pagos").performClick()
            waitForText("Cliente: Ana Pérez")
        }
    }

    @Test
    fun approvingMarksTheInvoicePaidAndDropsTheCard() {
        openPayments()
        compose.onNodeWithText("Método: Zelle · Ref: REF-p1").assertExists()
        route("POST", "ops/payments/p1/approve", """{"ok":true}""")
        route("POST", "ops/invoices/inv-1/mark-paid", """{"ok":true}""")
        // Approving p1 must call approve and then mark-paid on inv-1. Ana's card must vanish while
        // Luis's stays.
        compose.onAllNodesWithText("Aprobar").onFirst().performClick()
        waitFor { compose.onAllNodesWithText("Cliente: Ana Pérez").fetchSemanticsNodes().isEmpty() }
        assertEquals(1, requestsTo("ops/invoices/inv-1/mark-paid").size)
        compose.onNodeWithText("Cliente: Luis Rojas").assertExists()
    }

    @Test
    fun anInvoiceLeftUnpaidAfterApprovalIsReported() {
        openPayments()
        route("POST", "ops/payments/p1/approve", """{"ok":true}""")
        // Approve succeeds but mark-paid answers 500, and a toast must say that the invoice stayed
        // unpaid.
        route("POST", "ops/invoices/inv-1/mark-paid", """{"error":"down"}""", code = 500)
        compose.onAllNodesWithText("Aprobar").onFirst().performClick()
        waitForToast("la factura no se marcó como pagada")
    }

    @Test
    fun aRefusedApprovalKeepsTheCard() {
        openPayments()
        // After a 409 on approve, the card stays and mark-paid is never called, so marking the
        // invoice depends on approval succeeding.
        route("POST", "ops/payments/p1/approve", """{"error":"ya aprobado"}""", code = 409)
        compose.onAllNodesWithText("Aprobar").onFirst().performClick()
        // Nothing visible changes on a refusal, so the test waits for the approve request to
        // arrive before it checks.
        waitFor { requestsTo("ops/payments/p1/approve").isNotEmpty() }
        compose.onNodeWithText("Cliente: Ana Pérez").assertExists()
        assertTrue(requestsTo("ops/invoices/inv-1/mark-paid").isEmpty())
    }

    @Test
    fun rejectingNeedsAReasonAndDropsTheCard() {
        openPayments()
        compose.onAllNodesWithText("Rechazar").onFirst().performClick()
        // Confirmation stays disabled until a reason is typed.
        compose.onNodeWithText("Confirmar Rechazo").assertIsNotEnabled()
        route("POST", "ops/payments/p1/reject", """{"ok":true}""")
        compose.onNodeWithText("Motivo del rechazo").assertExists()
        // The first node that accepts text input is taken as the reason field.
        compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction()).onFirst().performTextInput("Comprobante ilegible")
        compose.onNodeWithText("Confirmar Rechazo").performClick()
        waitForToast("Pago rechazado")
        compose.onNodeWithText("Cliente: Ana Pérez").assertDoesNotExist()
        // The typed reason must be sent as the JSON field reason.
        assertEquals("""{"reason":"Comprobante ilegible"}""", requestsTo("ops/payments/p1/reject").single().body.readUtf8())
    }

    @Test
    fun theReceiptOpensFullScreenAndAnEmptyListSaysSo() {
        // The scenario is kept so that it can be closed before the second launch.
        val it = openPayments()
        compose.onAllNodesWithText("Ver Comprobante Adjunto").onFirst().performClick()
        waitFor { compose.onAllNodesWithContentDescription("Comprobante").fetchSemanticsNodes().isNotEmpty() }
        // The receipt takes the whole screen, so the list is gone while it is shown.
        compose.onNodeWithText("Cliente: Ana Pérez").assertDoesNotExist()
        it.close()
        route("GET", "ops/payments/pending", "[]")
        // The extra type=payment must open the payments list directly, with no click, and the
        // empty array gives the empty-list message.
        launch(Intent(context, MainActivity::class.java).putExtra("type", "payment")).use { waitForText("No hay pagos pendientes") }
    }
}
