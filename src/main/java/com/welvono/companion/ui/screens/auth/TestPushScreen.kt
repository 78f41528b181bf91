/*
 * Echoes a test push's token back to the server together with this device's id, and shows the
 * outcome as one line of text. Each press sends one confirmTestPush request, and its result
 * replaces the previous line.
 */
package com.welvono.companion.ui.screens.auth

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
import com.welvono.companion.data.model.ConfirmTestPushRequest

/** Confirms to the server that the test push with [testToken] reached this device. */
@Composable
fun TestPushScreen(testToken: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the first press, so no result line shows before then.
    var result by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().background(slate50).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Prueba de Enlace", color = slate900, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(testToken?.let { "Token de prueba: $it" } ?: "No hay ninguna prueba pendiente", color = slate500, textAlign = TextAlign.Center)
        if (testToken != null) {
            // With no configured API, the press returns at once and no result is shown.
            Button(onClick = {
                val api = NetworkModule.getApiService(context) ?: return@Button
                val deviceId = PreferencesManager(context).getDeviceId().orEmpty()
                scope.launch {
                    result = try {
                        val response = api.confirmTestPush(ConfirmTestPushRequest(testToken, deviceId))
                        // A non-2xx status, for example 410, is reported with its code; the body
                        // is not read.
                        if (response.isSuccessful) "Enlace confirmado" else "El servidor rechazó la prueba (${response.code()})"
                    } catch (e: Exception) {
                        "Fallo de conexión: ${e.message}"
                    }
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Confirmar Recepción") }
        }
        result?.let { Text(it, color = slate900, fontWeight = FontWeight.SemiBold) }
        // The way back is offered whether or not a test is pending.
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Volver a Inicio") }
    }
}
