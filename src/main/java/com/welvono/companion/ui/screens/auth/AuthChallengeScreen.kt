/*
 * Shows a pending portal sign-in and sends the user's approve or deny answer through approveLogin,
 * with the challenge token and this device's id. A send flag disables both buttons while the
 * request runs. Any error text stays on screen below the question.
 */
package com.welvono.companion.ui.screens.auth

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welvono.companion.data.api.NetworkModule
import com.welvono.companion.data.storage.PreferencesManager
import com.welvono.companion.ui.theme.slate50
import com.welvono.companion.ui.theme.slate500
import com.welvono.companion.ui.theme.slate900
import kotlinx.coroutines.launch
import com.welvono.companion.data.model.MobileApprovalRequest

/**
 * A sign-in on the portal waiting for this device: approving or denying answers the challenge
 * and returns through [onDone]; a failed answer stays here and says so.
 */
@Composable
fun AuthChallengeScreen(challengeToken: String?, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both buttons share this flag, so a second answer cannot be started from them while one is in
    // flight.
    var isSending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun answer(approved: Boolean) {
        // Without a token or a configured API, nothing is sent and isSending stays false, so the
        // buttons remain usable.
        val token = challengeToken ?: return
        val api = NetworkModule.getApiService(context) ?: return
        isSending = true
        // The request runs in the composition's scope, so leaving this screen cancels it.
        scope.launch {
            try {
                // The device id is read from preferences at send time and is null if none was
                // stored.
                val response = api.approveLogin(MobileApprovalRequest(token, approved, PreferencesManager(context).getDeviceId()))
                if (response.isSuccessful) {
                    Toast.makeText(context, if (approved) "Acceso aprobado" else "Acceso denegado", Toast.LENGTH_SHORT).show()
                    // Only a successful status leaves the screen; the response body is not read.
                    onDone()
                } else {
                    // Any non-2xx status, for example 403, keeps the user here with the code
                    // shown.
                    error = "No se pudo enviar la respuesta (${response.code()})"
                }
            } catch (e: Exception) {
                error = "Fallo de conexión: ${e.message}"
            } finally {
                // Runs after success, a failed status or an exception, and re-enables the buttons.
                isSending = false
            }
        }
    }

    Column(
        Modifier.fillMaxSize().background(slate50).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Autorización de Acceso", color = slate900, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            if (challengeToken != null) "Se está intentando iniciar sesión en el portal con tu cuenta. ¿Eres tú?" else "No hay ninguna solicitud pendiente",
            color = slate500, textAlign = TextAlign.Center
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Without a token, only a way back is offered and no answer can be sent.
        if (challengeToken != null) {
            Button(onClick = { answer(true) }, enabled = !isSending, modifier = Modifier.fillMaxWidth()) { Text("Aprobar") }
            OutlinedButton(onClick = { answer(false) }, enabled = !isSending, modifier = Modifier.fillMaxWidth()) { Text("Denegar") }
        } else {
            OutlinedButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Volver a Inicio") }
        }
    }
}
