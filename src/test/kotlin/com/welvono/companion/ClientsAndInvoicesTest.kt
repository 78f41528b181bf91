/*
 * Tests client search and the invoice list. openClients launches MainActivity with the "client"
 * type extra and waits for the search field. search types the query and taps the search icon.
 */
package com.welvono.companion

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ClientsAndInvoicesTest : AppTest() {
    private fun openClients() = launch(Intent(context, MainActivity::class.java).putExtra("type", "client")).also { waitForText("Buscar cliente") }

    private fun search(text: String) {
        compose.onNodeWithText("Buscar cliente").performTextInput(text)
        compose.onNodeWithContentDescription("Buscar").performClick()
    }

    @Test
    fun searchListsTheMatchingClients() {
        pairAs()
        route("GET", "ops/clients/search", """[{"id":"c1","firstName":"Ana","lastName":"Pérez","email":"ana@correo.test",
            "phone":"+58 412 1234567","documentNumber":"V-12345678","nationality":"VE","birthDate":null}]""")
        openClients().use {
            search("ana")
            waitForText("Ana Pérez")
            compose.onNodeWithText("V-12345678 · +58 412 1234567").assertExists()
            compose.onNodeWithText("ana@correo.test").assertExists()
        }
        // The typed text reaches the server as the q query.
        assertEquals("ana", requestsTo("ops/clients/search").single().requestUrl!!.queryParameter("q"))
    }

    @Test
    fun noMatchSaysSoAndAFailedSearchToasts() {
        pairAs()
        route("GET", "ops/clients/search", "[]")
        openClients().use {
            search("zz")
            waitForText("Sin resultados")
            // The route turns into a 500 before the search is repeated. The failure must show as a
            // toast.
            route("GET", "ops/clients/search", """{"error":"down"}""", code = 500)
            compose.onNodeWithContentDescription("Buscar").performClick()
            waitForToast("No se pudo buscar (500)")
        }
    }

    @Test
    fun theBillingCardListsTheInvoicesAndOpensOne() {
        pairAs("Admin", """{"userRole":"Admin"}""")
        route("GET", "ops/invoices", """[{"invoiceNumber":"WV-2026-1103","status":"overdue","issueDate":"2026-11-01",
            "dueDate":"2026-11-30","totalAmount":195.0,"residualAmount":195.0,"invoiceUrl":"https://facturas.example/1103"}]""")
        launch().use { scenario ->
            waitForText("Pagos y Facturación")
            // Scrolled into view before the click.
            compose.onNodeWithText("Pagos y Facturación").performScrollTo().performClick()
            waitForText("WV-2026-1103 · overdue")
            compose.onNodeWithText("Emitida 2026-11-01 · Vence 2026-11-30").assertExists()
            compose.onNodeWithText("WV-2026-1103 · overdue").performClick()
            scenario.onActivity {
                // nextStartedActivity returns the intent the activity started when the row was
                // tapped.
                val opened = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, opened.action)
                assertEquals(Uri.parse("https://facturas.example/1103"), opened.data)
            }
        }
        // The device id written by pairAs travels as the deviceId query.
        assertEquals("dev-1", requestsTo("ops/invoices").single().requestUrl!!.queryParameter("deviceId"))
    }
}
