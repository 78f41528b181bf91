/*
 * Tests how MainActivity keeps or drops the pairing according to the device-status answer at
 * launch and on resume, and how notification extras pick the screen. A "paired" status and a 500
 * keep the device. Another status, a 403 or an "unpaired" answer return the app to the pairing
 * screen.
 */
package com.welvono.companion

import android.content.Intent
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Shadows.shadowOf
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.onAllNodesWithContentDescription

@RunWith(AndroidJUnit4::class)
class LinkAndRoutingTest : AppTest() {

    @Test
    fun pairedStatusKeepsThePairingOnLaunch() {
        pairAs()
        launch().use { waitForText("Hola, Ana") }
        // At least one status check is made at launch.
        assertTrue(requestsTo("auth/device-status").isNotEmpty())
        assertTrue(prefs.isPaired)
    }

    @Test
    fun anotherStatusUnlinksBackToPairing() {
        pairAs()
        route("GET", "auth/device-status", """{"ok":true,"isPaired":true,"isActive":true,"status":"revoked"}""")
        launch().use {
            waitForText("Vincular a tu Servidor")
            waitForToast("desvinculado")
        }
        assertFalse(prefs.isPaired)
        // Unlinking also clears the stored device id.
        assertNull(prefs.deviceId)
    }

    @Test
    fun forbiddenStatusUnlinksOnLaunchButAServerErrorDoesNot() {
        pairAs()
        // A 500 does not unlink; only the 403 below does.
        route("GET", "auth/device-status", """{"error":"down"}""", code = 500)
        launch().use {
            waitFor { requestsTo("auth/device-status").isNotEmpty() }
            waitForText("Hola, Ana")
        }
        assertTrue(prefs.isPaired)
        route("GET", "auth/device-status", """{"error":"forbidden"}""", code = 403)
        launch().use { waitForText("Vincular a tu Servidor") }
        assertFalse(prefs.isPaired)
    }

    @Test
    fun resumeChecksThePairingAgain() {
        pairAs()
        launch().use { scenario ->
            waitForText("Hola, Ana")
            // The launch checks and the first load end before the server unpairs the device.
            waitFor { requestsTo("auth/device-status").size >= 3 && compose.onAllNodesWithContentDescription("Actualizar").fetchSemanticsNodes().isNotEmpty() }
            // Changed only after those waits, so only the resume check can see it.
            route("GET", "auth/device-status", """{"ok":false,"status":"unpaired"}""")
            // Moving to STARTED and back to RESUMED pauses and resumes the activity, which
            // triggers the pairing check again.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitForText("Vincular a tu Servidor")
        }
        assertFalse(prefs.isPaired)
    }

    @Test
    fun pushExtrasPickTheScreenOnCreateAndOnNewIntent() {
        pairAs()
        route("GET", "ops/payments/pending", "[]")
        route("GET", "ops/clients/search", "[]")
        // With both extras set, target_screen "payments" must decide the first screen.
        val push = Intent(context, MainActivity::class.java).putExtra("target_screen", "payments").putExtra("type", "clients")
        launch(push).use { scenario ->
            waitForText("Conciliación de Pagos")
            // As Android does for a singleTop activity: paused, handed the intent, resumed.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.onActivity {
                // The new intent's type "client_doc_expiry" must move the app to client search.
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(context, MainActivity::class.java).putExtra("type", "client_doc_expiry"))
            }
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitForText("Buscar cliente")
        }
    }

    @Test
    fun whatsappHandoverOpensWaMeWithTheDigitsOnly() {
        pairAs()
        route("GET", "ops/clients/search", "[]")
        val push = Intent(context, MainActivity::class.java)
            .putExtra("type", "whatsapp_handover").putExtra("referenceId", "+34 600-11-22")
        launch(push).use { scenario ->
            waitForText("Buscar cliente")
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, started.action)
                assertEquals(Uri.parse("https://wa.me/346001122"), started.data)
            }
            // A rotation recreates the activity with the same intent: the link is not opened again.
            scenario.recreate()
            waitForText("Buscar cliente")
            // generateSequence drains every started intent, and none may be a VIEW.
            scenario.onActivity { a -> assertTrue(generateSequence { shadowOf(a).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW }) }
        }
    }
}
