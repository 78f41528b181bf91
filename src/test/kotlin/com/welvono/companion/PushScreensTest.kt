/*
 * Launches MainActivity with the extras a push notification carries and checks the screen that
 * answers each one: the test-push confirmation, the login challenge and the biometric lock. Each
 * test pairs, registers the server's answer, launches and acts through the UI. After the scenario
 * closes, it parses the single JSON body the server got. The tests use both login with referenceId
 * and auth_challenge with challenge_token, so both spellings are expected to reach the same
 * challenge screen.
 */
package com.welvono.companion

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(AndroidJUnit4::class)
class PushScreensTest : AppTest() {
    /**
     * Each pair becomes a string extra, so push("type" to "login") gives an intent for
     * MainActivity with type=login.
     */
    private fun push(vararg extras: Pair<String, String>) =
        Intent(context, MainActivity::class.java).apply { extras.forEach { (k, v) -> putExtra(k, v) } }

    @Test
    fun testPushConfirmsThePushedToken() {
        pairAs()
        route("POST", "auth/test-confirm", """{"ok":true}""")
        launch(push("type" to "test_push", "test_token" to "tok-1")).use {
            waitForText("Token de prueba: tok-1")
            compose.onNodeWithText("Confirmar Recepción").performClick()
            waitForText("Enlace confirmado")
        }
        val body = JsonParser.parseString(requestsTo("auth/test-confirm").single().body.readUtf8()).asJsonObject
        assertEquals("tok-1", body["testToken"].asString)
        // pairAs() with no arguments is expected to leave the device id dev-1, which the
        // confirmation must echo.
        assertEquals("dev-1", body["deviceId"].asString)
    }

    @Test
    fun withoutATokenThereIsNothingToConfirm() {
        pairAs()
        launch(push("type" to "test")).use {
            // A test push with no token shows an empty state and offers no confirm button.
            waitForText("No hay ninguna prueba pendiente")
            compose.onNodeWithText("Confirmar Recepción").assertDoesNotExist()
        }
    }

    @Test
    fun approvingALoginAnswersTheChallengeAndReturnsToTheDashboard() {
        pairAs()
        route("POST", "auth/approve", """{"ok":true}""")
        launch(push("type" to "login", "referenceId" to "ch-1")).use {
            waitForText("¿Eres tú?")
            compose.onNodeWithText("Aprobar").performClick()
            waitForToast("Acceso aprobado")
            // After the approval toast, the app must go back to the dashboard greeting.
            waitForText("Hola, Ana")
        }
        val body = JsonParser.parseString(requestsTo("auth/approve").single().body.readUtf8()).asJsonObject
        assertEquals("ch-1", body["challengeToken"].asString)
        assertTrue(body["approved"].asBoolean)
    }

    @Test
    fun aFailedAnswerSaysSoAndStays() {
        pairAs()
        route("POST", "auth/approve", """{"error":"expired"}""", code = 410)
        launch(push("type" to "auth_challenge", "challenge_token" to "ch-2")).use {
            waitForText("¿Eres tú?")
            compose.onNodeWithText("Denegar").performClick()
            // A 410 answer shows a message with the status code, and the challenge screen stays
            // with its buttons.
            waitForText("No se pudo enviar la respuesta (410)")
            compose.onNodeWithText("Aprobar").assertExists()
        }
        // Denegar posts to the same endpoint with approved set to false.
        assertEquals(false, JsonParser.parseString(requestsTo("auth/approve").single().body.readUtf8()).asJsonObject["approved"].asBoolean)
    }

    @Test
    fun aPairedAppWithBiometricsStartsLockedUntilThePromptSucceeds() {
        pairAs()
        setBiometrics(true)
        launch().use {
            waitForText("Bienvenido")
            waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
            // The first prompt fails with an error, and its message must appear on the locked
            // screen next to Desbloquear, which prompts again.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Demasiados intentos")
            waitForText("Demasiados intentos")
            compose.onNodeWithText("Desbloquear").performClick()
            waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            waitForText("Hola, Ana")
        }
    }
}
