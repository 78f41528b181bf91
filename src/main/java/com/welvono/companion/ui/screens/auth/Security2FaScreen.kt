/*
 * Shows a time-based one-time code for confirming sign-ins and protected operations, generated
 * from a secret stored through PreferencesManager. A LaunchedEffect loop reads TotpEngine once a
 * second and writes three state values: the code, the seconds left and a progress fraction. The
 * layout reads them to draw the code as two groups of three digits, a countdown ring and a copy
 * button. Tapping the card and pressing the button both go through copyCodeToClipboard, which
 * ignores the placeholder, copies the code, vibrates briefly and shows a toast. A footer names the
 * linked agent email and agency, with fallback text when either is null.
 */
package com.welvono.companion.ui.screens.auth

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvono.companion.data.storage.PreferencesManager
import com.welvono.companion.security.TotpEngine
import com.welvono.companion.ui.theme.brandRed
import com.welvono.companion.ui.theme.slate200
import com.welvono.companion.ui.theme.slate400
import com.welvono.companion.ui.theme.slate50
import com.welvono.companion.ui.theme.slate500
import com.welvono.companion.ui.theme.slate700
import com.welvono.companion.ui.theme.slate800
import com.welvono.companion.ui.theme.slate900
import kotlinx.coroutines.delay

@Composable
fun Security2FaScreen(
    onBack: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // remember keeps a single PreferencesManager for the life of this composition, so the
    // once-a-second state updates do not create a new one each time.
    val prefs = remember { PreferencesManager(context) }
    
    // This six-dash placeholder is shown until the first code is generated, and
    // copyCodeToClipboard compares against this exact string. If one changes, the other must
    // change with it, or the placeholder becomes copyable.
    var currentOtp by remember { mutableStateOf("------") }
    // These starting values last only until the first loop pass overwrites them. When no secret is
    // stored they remain, so the ring stays full and shows "30s".
    var secondsLeft by remember { mutableStateOf(30) }
    var progress by remember { mutableStateOf(1f) }

    // Recarga y sincronización interactiva del OTP en cada segundo
    LaunchedEffect(Unit) {
        // The secret is read once when the effect starts, so a secret stored later is only picked
        // up when the screen enters composition again. Without a stored secret no code exists, and
        // the placeholder stays.
        val secret = prefs.totpSecret ?: return@LaunchedEffect
        // The loop ends only when the effect is cancelled as the screen leaves composition, and
        // that cancellation takes hold at the delay call. Because values are polled once a second,
        // a new code can appear up to one second after its period begins.
        while (true) {
            currentOtp = TotpEngine.generateCode(secret)
            secondsLeft = TotpEngine.getRemainingSeconds()
            progress = TotpEngine.getProgress()
            delay(1000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(slate50)
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // --- CABECERA Y ESCUDO SEGURIDAD ---
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The back row is drawn only when a callback is supplied, and the default of null
            // hides it.
            if (onBack != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = null, tint = slate900)
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = "Volver a Inicio",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = slate800
                    )
                }
            }

            // Cuadro redondeado con tinte primario translúcido
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.2f))
            ) {
                Text(
                    text = "🛡️",
                    style = MaterialTheme.typography.displayMedium,
                    modifier = Modifier.padding(16.dp)
                )
            }

            Spacer(modifier = Modifier.height(14.dp))

            Text(
                text = "Código de Seguridad Temporal",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = slate900,
                textAlign = TextAlign.Center
            )

            Text(
                text = "Válido para confirmar inicios de sesión y operaciones protegidas en el portal",
                style = MaterialTheme.typography.bodySmall,
                color = slate500,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )

            Spacer(modifier = Modifier.height(28.dp))

            // --- RELOJ TOTP GIGANTE DE 6 CIFRAS ---
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { copyCodeToClipboard(context, currentOtp) },
                shape = RoundedCornerShape(28.dp),
                color = Color.White,
                shadowElevation = 4.dp,
                border = BorderStroke(1.5.dp, slate200)
            ) {
                // The whole card is clickable, so a tap anywhere inside it copies the code, just
                // as the button below does.
                Column(
                    modifier = Modifier.padding(28.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Código formateado en dos grupos de tres cifras
                    val formattedCode = if (currentOtp.length == 6) {
                        "${currentOtp.substring(0, 3)}  ${currentOtp.substring(3, 6)}"
                    } else {
                        // Any other length is shown unsplit. The six-dash placeholder also has
                        // length six, so it appears as "---  ---". A real code such as "123456"
                        // becomes "123  456", with two spaces between the groups.
                        currentOtp
                    }

                    // A monospaced font gives every digit the same width, so the text keeps its
                    // size as the code changes.
                    Text(
                        text = formattedCode,
                        fontSize = 44.sp,
                        fontWeight = FontWeight.Black,
                        color = MaterialTheme.colorScheme.primary,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 4.sp,
                        textAlign = TextAlign.Center
                    )

                    Spacer(modifier = Modifier.height(20.dp))

                    // --- PROGRESS RING CIRCULAR DE CUENTA ATRÁS ---
                    val animatedProgress by animateFloatAsState(targetValue = progress, label = "otpProgress")
                    // animatedProgress eases between the once-a-second progress values so the ring
                    // moves smoothly instead of jumping. When a new period resets the progress,
                    // the ring animates toward the new value as well.
                    Box(
                        modifier = Modifier.size(64.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The ring turns brandRed when secondsLeft is 5 or less. For example, it
                        // is red at 5, 4 and so on, and it still uses the secondary colour at 6.
                        // The seconds text below uses the same threshold.
                        CircularProgressIndicator(
                            progress = { animatedProgress },
                            modifier = Modifier.fillMaxSize(),
                            color = if (secondsLeft <= 5) brandRed else MaterialTheme.colorScheme.secondary,
                            strokeWidth = 5.dp,
                            trackColor = slate200
                        )
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top
                        ) {
                            Text(
                                text = "${secondsLeft}s",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.ExtraBold,
                                color = if (secondsLeft <= 5) brandRed else slate700
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(22.dp))

                    // Botón para copiar el código
                    Button(
                        onClick = {
                            copyCodeToClipboard(context, currentOtp)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                    ) {
                        Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Copiar Código de Seguridad", style = MaterialTheme.typography.labelLarge)
                    }

                    // This hint refers to tapping the card, which shares the button's copy path.
                    Text(
                        text = "Toca para copiar en el portapapeles",
                        color = slate400,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }
        }

        // --- FOOTER INFO ---
        Column(
            modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null email falls back to the label "Asesor".
            val agentEmail = prefs.getAgentEmail()
            Text(
                text = "Vinculado a: ${agentEmail ?: "Asesor"}",
                style = MaterialTheme.typography.bodySmall,
                color = slate400,
                fontSize = 12.sp
            )
            
            // A null agency name falls back to "TravelApp".
            val agencyName = prefs.getAgencyName()
            Text(
                text = "Instancia: ${agencyName ?: "TravelApp"}",
                style = MaterialTheme.typography.labelSmall,
                color = slate400,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Sends one 50 ms pulse at the default amplitude. It returns without vibrating when the system
 * service is not a Vibrator. Any exception is caught and dropped, so a failed vibration never
 * stops the copy flow that calls it.
 */
private fun triggerHapticFeedback(context: Context) {
    try {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
    } catch (e: Exception) {
        // La vibración es opcional; los fallos se ignoran
    }
}

/**
 * The guard skips blank strings and the placeholder. Before a code exists, a tap therefore does
 * nothing: no clip is set, no vibration happens and no toast appears.
 */
private fun copyCodeToClipboard(context: Context, currentOtp: String) {
    if (currentOtp.isNotBlank() && currentOtp != "------") {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip holds the raw code rather than the spaced display text, so pasting yields
        // "123456", not "123  456". "TravelApp 2FA" is only the clip's label.
        val clip = ClipData.newPlainText("TravelApp 2FA", currentOtp)
        clipboard.setPrimaryClip(clip)
        // The vibration and toast run after setPrimaryClip returns. If setting the clip throws,
        // neither of them happens.
        triggerHapticFeedback(context)
        // The toast repeats the raw code that was copied, confirming the exact text now on the
        // clipboard.
        Toast.makeText(context, "Código copiado: $currentOtp", Toast.LENGTH_SHORT).show()
    }
}
