/*
 * Keeps the user on a welcome screen and raises the biometric prompt as soon as the screen
 * appears, then again on each press of the unlock button. Success calls onUnlocked. Any error text
 * from the prompt is shown above the button.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.welvono.companion.security.BiometricAuthManager
import com.welvono.companion.ui.theme.slate50
import com.welvono.companion.ui.theme.slate900

/** The app stays locked until the biometric prompt recognises the user. */
@Composable
fun WelcomeLockScreen(activity: FragmentActivity, onUnlocked: () -> Unit) {
    // Null until the prompt first ends without recognising the user.
    var error by remember { mutableStateOf<String?>(null) }
    // One lambda serves both the automatic and the manual prompt, so both use the same texts and
    // callbacks.
    val prompt = {
        BiometricAuthManager.promptBiometric(
            activity = activity,
            title = "Desbloquear TravelApp",
            subtitle = "Confirma tu identidad para continuar",
            onSuccess = onUnlocked,
            onErrorMsg = { error = it }
        )
    }
    // Keyed on Unit, so the prompt is raised once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { prompt() }

    Column(
        Modifier.fillMaxSize().background(slate50).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Bienvenido", color = slate900, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // Holds the latest system message until a later error replaces it.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // A press raises a fresh prompt, for example after the user cancelled the first one.
        Button(onClick = { prompt() }, modifier = Modifier.fillMaxWidth()) { Text("Desbloquear") }
    }
}
