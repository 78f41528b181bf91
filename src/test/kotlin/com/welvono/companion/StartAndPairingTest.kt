/*
 * Covers first start and pairing: which screen a fresh or a paired install opens on, manual
 * pairing through the form and the biometric prompt, pairing without a secret, refusals, an
 * unreachable server and the QR scanner view. pairedBody is the server's successful pair answer,
 * and submitPairing types the URL and secret and presses the pair button. The successful tests
 * also serve device-status, and update-fcm where an FCM token is set, and afterwards they read
 * prefs to see what was stored.
 */
package com.welvono.companion

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(AndroidJUnit4::class)
class StartAndPairingTest : AppTest() {
    /**
     * The device id dev-9, role Guide and primary colour given here are what the manual pairing
     * test later expects to find in prefs.
     */
    private val pairedBody = """{"ok":true,"deviceId":"dev-9","agencyName":"Welvono Viajes","agentEmail":"ana@welvono.test",
        "agentName":"Ana","userRole":"Guide","message":"ok","isConfigured":true,"primaryColor":"#112233","accentColor":"#445566"}"""

    private fun submitPairing(url: String = server.url("/").toString(), secret: String = "JBFHX9CSUMMI2IFV") {
        compose.onNodeWithText("URL de Instancia").performTextInput(url)
        compose.onNodeWithText("Secreto de Vinculación (TOTP Secret)").performTextInput(secret)
        compose.onNodeWithText("Vincular y Activar Seguridad").performClick()
    }

    @Test
    fun freshInstallShowsPairingAndPairedInstallShowsDashboard() {
        launch().use { waitForText("Vincular a tu Servidor") }
        pairAs()
        launch().use { waitForText("Hola, Ana") }
    }

    @Test
    fun manualPairingStoresThePairingAfterTheBiometricPrompt() {
        // With biometrics on, the pairing is expected to finish only after the prompt succeeds.
        setBiometrics(true)
        prefs.fcmToken = "fcm-1"
        route("POST", "auth/pair", pairedBody)
        route("POST", "auth/update-fcm", """{"ok":true}""")
        route("GET", "auth/device-status", """{"ok":true,"isPaired":true,"isActive":true,"status":"paired"}""")
        launch().use {
            submitPairing()
            waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            waitForText("Hola, Ana")
            waitForToast("Vinculación confirmada")
        }
        val request = JsonParser.parseString(requestsTo("auth/pair").single().body.readUtf8()).asJsonObject
        assertEquals("JBFHX9CSUMMI2IFV", request["secret"].asString)
        assertEquals("Android", request["platform"].asString)
        assertEquals("fcm-1", request["fcmToken"].asString)
        // The length check only shows that some encoded public key was sent, not which one.
        assertTrue(request["publicKey"].asString.length > 40)
        assertTrue(request.has("deviceName") && request.has("deviceModel"))
        // The same FCM token must be sent again to update-fcm, and first() allows that call to
        // happen more than once.
        assertEquals("fcm-1", JsonParser.parseString(requestsTo("auth/update-fcm").first().body.readUtf8()).asJsonObject["fcmToken"].asString)
        prefs.run {
            assertTrue(isPaired)
            assertEquals("dev-9", deviceId)
            assertEquals("Guide", userRole)
            assertEquals("JBFHX9CSUMMI2IFV", totpSecret)
            assertEquals("#112233", primaryColor)
            assertTrue(isConfigured)
        }
    }

    @Test
    fun pairingWithoutASecretStoresNoneAndTheSecurityScreenShowsNoCode() {
        route("POST", "auth/pair", pairedBody)
        route("GET", "auth/device-status", """{"ok":true,"isPaired":true,"isActive":true,"status":"paired"}""")
        launch().use {
            compose.onNodeWithText("URL de Instancia").performTextInput(server.url("/").toString())
            // Only the URL is typed, so a URL alone is enough to enable the button.
            compose.onNodeWithText("Vincular y Activar Seguridad").performClick()
            waitForText("Código de Seguridad 2FA")
            // Pairing with no secret typed must leave totpSecret null.
            assertNull(prefs.totpSecret)
            compose.onNodeWithText("Código de Seguridad 2FA").performClick()
            waitForText("Copiar Código de Seguridad")
            // With no secret, the code shows as two groups of three dashes, and copying must raise
            // no "Código copiado" toast.
            compose.onNodeWithText("---  ---").assertExists()
            compose.onNodeWithText("Copiar Código de Seguridad").performClick()
            assertFalse(toasts().any { "Código copiado" in it })
        }
    }

    @Test
    fun refusedPairingShowsTheServersWordsAndStaysOnPairing() {
        launch().use {
            // A 409 with no error text gives a fixed message about an already paired device, while
            // the 400 below carries an error field whose text must be shown.
            route("POST", "auth/pair", """{"ok":false}""", code = 409)
            submitPairing()
            waitForToast("Ya existe un dispositivo vinculado")
            route("POST", "auth/pair", """{"error":"Secreto inválido"}""", code = 400)
            // The second attempt reuses the fields typed before and only presses the button again.
            compose.onNodeWithText("Vincular y Activar Seguridad").performClick()
            waitForToast("Secreto inválido")
            compose.onNodeWithText("Vincular a tu Servidor").assertExists()
        }
        assertFalse(prefs.isPaired)
    }

    @Test
    fun unreachableServerToastsAndBlankUrlKeepsTheButtonDisabled() {
        launch().use {
            compose.onNodeWithText("Vincular y Activar Seguridad").assertIsNotEnabled()
            server.shutdown()
            // The pair request goes to port 1 on the local host, and the failed connection must
            // show the connection-failure toast.
            submitPairing(url = "http://127.0.0.1:1/")
            waitForToast("Fallo de conexión")
        }
        assertFalse(prefs.isPaired)
    }

    @Test
    fun theScannerViewOpensTogglesTheTorchAndCloses() {
        // The camera permission is granted up front so that the scanner view can open.
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.CAMERA)
        launch().use {
            compose.onNodeWithText("Escanear Código QR de Vinculación").performClick()
            waitForText("Escanear QR de Vinculación")
            // With the stub camera, the torch only flips a stored flag, and no frame ever arrives,
            // so the view is closed by hand.
            compose.onNodeWithContentDescription("Linterna").performClick()
            compose.onNodeWithContentDescription("Cerrar Escáner").performClick()
            waitForText("Vincular a tu Servidor")
        }
    }
}
