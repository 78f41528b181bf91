/*
 * Lets the device pair with a server instance, either by scanning a QR code or by typing the
 * instance URL and secret by hand. PairingScreen holds the form state and switches between the
 * form and a full-screen scanner. PairingCameraPreview binds a CameraX preview and an ML Kit
 * analyzer, and reports the first text or URL barcode it reads exactly once. parseScannedQr pulls
 * a URL, secret, userId and email out of JSON, otpauth or plain text, fills the form, and starts
 * executePairing by itself when it has both an https URL and a secret. executePairing posts the
 * request, then completePairing stores the server's reply, after a biometric prompt when one is
 * available. One MutableState for the submitting flag is passed down through all of these so the
 * coroutine can clear it.
 */
package com.welvono.companion.ui.screens.pairing

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonParser
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.welvono.companion.data.api.NetworkModule
import com.welvono.companion.data.model.MobilePairingRequest
import com.welvono.companion.data.model.MobilePairingResponse
import com.welvono.companion.data.model.UpdateFcmTokenRequest
import com.welvono.companion.data.storage.KeystoreManager
import com.welvono.companion.data.storage.PreferencesManager
import com.welvono.companion.security.BiometricAuthManager
import com.welvono.companion.ui.theme.brandNavy
import com.welvono.companion.ui.theme.brandOrange
import com.welvono.companion.ui.theme.slate200
import com.welvono.companion.ui.theme.slate300
import com.welvono.companion.ui.theme.slate400
import com.welvono.companion.ui.theme.slate500
import com.welvono.companion.ui.theme.slate50
import com.welvono.companion.ui.theme.slate800
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@Composable
fun PairingScreen(
    onPairedSuccess: () -> Unit
) {
    val context = LocalContext.current
    // Remembered so every recomposition and every helper call below uses the same
    // PreferencesManager instance.
    val preferencesManager = remember { PreferencesManager(context) }
    val coroutineScope = rememberCoroutineScope()

    // The stored URL is read only once, when the state is first created; edits made later in
    // storage do not refresh this field.
    var instanceUrl by remember { mutableStateOf(preferencesManager.getInstanceUrl() ?: "") }
    var pairingSecret by remember { mutableStateOf("") }
    // Kept as a MutableState object, not only a delegate, so the top-level helpers can set it from
    // their coroutine; isSubmitting is the read view that drives recomposition of the button.
    val isSubmittingState = remember { mutableStateOf(false) }
    val isSubmitting by isSubmittingState
    // Chooses between the full-screen scanner branch and the form branch; when it turns false, the
    // scanner leaves composition and its camera is released.
    var isScanningQr by remember { mutableStateOf(false) }

    // Flash/Linterna
    var flashEnabled by remember { mutableStateOf(false) }
    // Stays null until the camera is bound, so a torch tap made before then only changes the icon.
    var cameraControl by remember { mutableStateOf<CameraControl?>(null) }

    // Used only when the camera permission is not yet granted; a grant opens the scanner, and a
    // refusal leaves the form as it is.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            isScanningQr = true
        } else {
            Toast.makeText(context, "Se requiere permiso de cámara para escanear el código QR", Toast.LENGTH_LONG).show()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        if (isScanningQr) {
            // PANTALLA COMPLETA DE ESCÁNER PROFESIONAL
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
            ) {
                // The screen's state is handed to parseScannedQr as setter lambdas, so the helper
                // can fill the fields and close the scanner without touching Compose delegates.
                PairingCameraPreview(
                    onCameraControl = { cameraControl = it },
                    onScanned = { scannedRaw ->
                        parseScannedQr(
                            context,
                            { instanceUrl = it },
                            { pairingSecret = it },
                            isSubmittingState,
                            { isScanningQr = it },
                            coroutineScope,
                            preferencesManager,
                            onPairedSuccess,
                            scannedRaw
                        )
                    }
                )

                // Viñeta y recuadro centrado para el QR
                Box(
                    modifier = Modifier
                        .size(260.dp)
                        .align(Alignment.Center)
                        .clip(RoundedCornerShape(24.dp))
                        .border(3.dp, brandOrange, RoundedCornerShape(24.dp))
                        .background(Color.Transparent)
                )

                // Encabezado de cámara: Info y botones de control
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .align(Alignment.TopCenter),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Closes the scanner without parsing anything; the preview's dispose step then
                    // unbinds the camera.
                    IconButton(
                        onClick = { isScanningQr = false },
                        colors = IconButtonDefaults.iconButtonColors(
                            containerColor = Color.Black.copy(alpha = 0.6f),
                            contentColor = Color.White
                        )
                    ) {
                        Icon(imageVector = Icons.Default.Close, contentDescription = "Cerrar Escáner")
                    }

                    Text(
                        text = "Escanear QR de Vinculación",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )

                    // Flips the flag first and then asks the camera to match it; the icon and its
                    // tint follow flashEnabled, not the real torch state.
                    IconButton(
                        onClick = {
                            val newVal = !flashEnabled
                            flashEnabled = newVal
                            cameraControl?.enableTorch(newVal)
                        },
                        colors = IconButtonDefaults.iconButtonColors(
                            containerColor = Color.Black.copy(alpha = 0.6f),
                            contentColor = if (flashEnabled) brandOrange else Color.White
                        )
                    ) {
                        Icon(
                            imageVector = if (flashEnabled) Icons.Default.FlashOn else Icons.Default.FlashOff,
                            contentDescription = "Linterna"
                        )
                    }
                }

                // Instrucción de vinculación en la base
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(horizontal = 24.dp, vertical = 24.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.Black.copy(alpha = 0.75f)
                ) {
                    Text(
                        text = "Apunta a la pantalla de tu computadora donde aparece el código QR del asesor",
                        color = Color.White,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
                    )
                }
            }
        } else {
            // FORMULARIO DE AUTENTICACIÓN NORMAL
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(slate50)
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .displayCutoutPadding()
                    .padding(24.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Surface(
                    shape = RoundedCornerShape(24.dp),
                    color = Color.White,
                    shadowElevation = 4.dp,
                    border = BorderStroke(1.dp, slate200),
                    modifier = Modifier.size(76.dp)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = Icons.Default.Shield,
                            contentDescription = "Shield Security Key",
                            tint = brandNavy,
                            modifier = Modifier.size(42.dp)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))

                Text(
                    text = "TravelApp",
                    style = MaterialTheme.typography.headlineLarge,
                    color = brandNavy,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = "Llave de Seguridad del Asesor de Viajes",
                    style = MaterialTheme.typography.bodyMedium,
                    color = slate500,
                    modifier = Modifier.padding(top = 4.dp, bottom = 24.dp),
                    textAlign = TextAlign.Center
                )

                Card(
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Vincular a tu Servidor",
                            style = MaterialTheme.typography.titleMedium,
                            color = slate800,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Escanea el código QR que aparece en tu panel web en Ajustes > Dispositivo Móvil (2FA).",
                            style = MaterialTheme.typography.bodyMedium,
                            color = slate500,
                            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp)
                        )

                        // Botón para abrir el escáner QR directo
                        Button(
                            onClick = {
                                val hasCameraPermission = ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.CAMERA
                                ) == PackageManager.PERMISSION_GRANTED

                                if (hasCameraPermission) {
                                    isScanningQr = true
                                } else {
                                    // The result arrives in the launcher callback above, which
                                    // sets isScanningQr only on a grant.
                                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                                }
                            },
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = brandNavy),
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.QrCodeScanner,
                                contentDescription = "Escanear Código QR",
                                modifier = Modifier.size(20.dp),
                                tint = Color.White
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            Text(text = "Escanear Código QR de Vinculación", fontWeight = FontWeight.Bold)
                        }

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            HorizontalDivider(modifier = Modifier.weight(1f), color = slate200)
                            Text(
                                text = "o ingresa los datos",
                                modifier = Modifier.padding(horizontal = 8.dp),
                                color = slate400,
                                fontSize = 11.sp
                            )
                            HorizontalDivider(modifier = Modifier.weight(1f), color = slate200)
                        }

                        // Input: URL de la instancia
                        OutlinedTextField(
                            value = instanceUrl,
                            onValueChange = { instanceUrl = it },
                            label = { Text("URL de Instancia") },
                            placeholder = { Text("https://agencia.example") },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            singleLine = true
                        )

                        Spacer(modifier = Modifier.height(12.dp))

                        // Input: Clave Secreta
                        OutlinedTextField(
                            value = pairingSecret,
                            onValueChange = { pairingSecret = it },
                            label = { Text("Secreto de Vinculación (TOTP Secret)") },
                            placeholder = { Text("Ej: JBFHX9CSUMMI2IFV") },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            singleLine = true
                        )

                        Spacer(modifier = Modifier.height(18.dp))

                        // Botón de Pairing Manual
                        OutlinedButton(
                            onClick = {
                                executePairing(
                                    context,
                                    coroutineScope,
                                    isSubmittingState,
                                    preferencesManager,
                                    onPairedSuccess,
                                    instanceUrl,
                                    pairingSecret
                                )
                            },
                            shape = RoundedCornerShape(12.dp),
                            border = ButtonDefaults.outlinedButtonBorder.copy(
                                brush = SolidColor(
                                    if (instanceUrl.isNotBlank()) brandNavy else slate300
                                )
                            ),
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                            enabled = !isSubmitting && instanceUrl.isNotBlank()
                        ) {
                            // The spinner replaces the label for as long as executePairing keeps
                            // isSubmitting true.
                            if (isSubmitting) {
                                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.5.dp, color = brandNavy)
                            } else {
                                Text(
                                    text = "Vincular y Activar Seguridad",
                                    fontWeight = FontWeight.Bold,
                                    color = if (instanceUrl.isNotBlank()) brandNavy else slate300
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the back camera full screen and passes each frame to the ML Kit barcode scanner on a
 * background thread. It calls onScanned on the main thread at most once for each time it enters
 * composition, and hands the CameraControl up once binding succeeds. Cleanup is queued as
 * closures, because the camera provider arrives later and asynchronously.
 */
@Composable
private fun PairingCameraPreview(
    onCameraControl: (CameraControl) -> Unit,
    onScanned: (String) -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered per composition, so reopening the scanner starts with a fresh flag and allows one
    // new scan.
    val alreadyScanned = remember { AtomicBoolean(false) }
    // Set when the preview leaves composition: the camera is unbound and the analyzer's thread and
    // barcode client are released, or never bound if the provider arrives later.
    val released = remember { AtomicBoolean(false) }
    // Filled only after the provider future completes; onDispose runs whatever has been added by
    // that time.
    val release = remember { mutableListOf<() -> Unit>() }
    // released is set before the closures run, so a provider that arrives after disposal sees it
    // and never binds.
    DisposableEffect(Unit) { onDispose { released.set(true); release.forEach { it() } } }

    AndroidView(
        factory = { ctx ->
            val previewView = PreviewView(ctx)
            val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)

            cameraProviderFuture.addListener({
                // Returns early when the preview has already left composition, so nothing is bound
                // and no executor or scanner is created.
                if (released.get()) return@addListener
                val cameraProvider = cameraProviderFuture.get()
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }

                val scanner = BarcodeScanning.getClient()
                // KEEP_ONLY_LATEST drops frames that arrive while one is still being analyzed, so
                // the analyzer always works on the newest frame.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()

                // One thread per preview, shut down by the release closure registered on the next
                // line.
                val analysisExecutor = Executors.newSingleThreadExecutor()
                // Unbinds all use cases from this provider, stops the analysis thread and closes
                // the barcode client, in that order.
                release += { cameraProvider.unbindAll(); analysisExecutor.shutdown(); scanner.close() }
                imageAnalysis.setAnalyzer(analysisExecutor) { imageProxy ->
                    if (alreadyScanned.get()) {
                        // After a successful scan, every later frame is closed right away so
                        // CameraX can keep delivering frames without ML Kit running on them.
                        imageProxy.close()
                        return@setAnalyzer
                    }

                    val mediaImage = imageProxy.image
                    if (mediaImage == null) {
                        imageProxy.close()
                        return@setAnalyzer
                    }

                    // Passes the frame's rotation so ML Kit reads codes the same way whatever the
                    // device orientation.
                    val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
                    // Runs asynchronously; the frame is closed only in the complete listener, and
                    // until then KEEP_ONLY_LATEST holds back the next frame.
                    scanner.process(image)
                        .addOnSuccessListener { barcodes ->
                            if (!alreadyScanned.get()) {
                                for (barcode in barcodes) {
                                    val value = barcode.rawValue
                                    // Only TEXT and URL barcodes count; a non-blank value of any
                                    // other type, such as contact info or Wi-Fi, is skipped and
                                    // the loop goes on.
                                    val isValid = barcode.valueType == Barcode.TYPE_TEXT || barcode.valueType == Barcode.TYPE_URL
                                    if (isValid && !value.isNullOrBlank()) {
                                        // compareAndSet makes exactly one callback win even if two
                                        // frames' results finish close together.
                                        if (alreadyScanned.compareAndSet(false, true)) {
                                            // Posted to the main executor so onScanned and the
                                            // Compose state writes it triggers run on the main
                                            // thread.
                                            ContextCompat.getMainExecutor(ctx).execute {
                                                onScanned(value)
                                            }
                                        }
                                        // Stops at the first valid barcode in the frame, even when
                                        // another frame has already won the flag.
                                        break
                                    }
                                }
                            }
                        }
                        .addOnCompleteListener { imageProxy.close() }
                }

                try {
                    // Clears any earlier bindings on this provider before binding the preview and
                    // analysis pair.
                    cameraProvider.unbindAll()
                    val camera = cameraProvider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        imageAnalysis
                    )
                    // The torch button in PairingScreen works only after this call.
                    onCameraControl(camera.cameraControl)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(ctx, "No se pudo abrir la cámara: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }, ContextCompat.getMainExecutor(ctx))

            previewView
        },
        modifier = Modifier.fillMaxSize()
    )
}

/**
 * Procesa el texto extraído del código QR para extraer el secreto TOTP general y/o URL embebidas.
 */
private fun parseScannedQr(
    context: Context,
    setInstanceUrl: (String) -> Unit,
    setPairingSecret: (String) -> Unit,
    isSubmitting: MutableState<Boolean>,
    setIsScanningQr: (Boolean) -> Unit,
    coroutineScope: CoroutineScope,
    preferencesManager: PreferencesManager,
    onPairedSuccess: () -> Unit,
    rawScanned: String
) {
    // Trimmed once; every check below, including the fallback length check, uses the trimmed text.
    val raw = rawScanned.trim()
    var url: String? = null
    var secret: String? = null
    var userId: String? = null
    var agentEmail: String? = null

    // 1. Intentar extraer de JSON
    if (raw.startsWith("{") && raw.endsWith("}")) {
        try {
            val jsonElement = JsonParser.parseString(raw).asJsonObject
            if (jsonElement.has("instanceUrl")) url = jsonElement.get("instanceUrl").asString
            else if (jsonElement.has("url")) url = jsonElement.get("url").asString

            if (jsonElement.has("secret")) secret = jsonElement.get("secret").asString
            else if (jsonElement.has("totpSecret")) secret = jsonElement.get("totpSecret").asString

            if (jsonElement.has("userId")) userId = jsonElement.get("userId").asString
            if (jsonElement.has("agentEmail")) agentEmail = jsonElement.get("agentEmail").asString
        } catch (e: Exception) {
            // Ignorar error
        }
    }

    // 2. Intentar extraer de formato otpauth://
    if (raw.startsWith("otpauth://", ignoreCase = true)) {
        try {
            val uri = Uri.parse(raw)
            if (secret == null) secret = uri.getQueryParameter("secret")
            // Looks for url first and then instanceUrl, and email first and then agentEmail, in
            // the query string.
            if (url == null) url = uri.getQueryParameter("url") ?: uri.getQueryParameter("instanceUrl")
            if (userId == null) userId = uri.getQueryParameter("userId")
            if (agentEmail == null) agentEmail = uri.getQueryParameter("email") ?: uri.getQueryParameter("agentEmail")
        } catch (e: Exception) {
            // Ignorar
        }
    }

    // 3. Intentar extraer formato de texto puro (HTTP/HTTPS)
    if (url == null && (raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true))) {
        url = raw
    }

    // 4. Fallback: si el texto es una clave alfanumérica válida para TOTP
    if (secret == null && raw.length in 16..64 && raw.all { it.isLetterOrDigit() }) {
        secret = raw
    }

    // Guardar en el input de la UI
    if (!url.isNullOrBlank()) setInstanceUrl(url!!)
    if (!secret.isNullOrBlank()) setPairingSecret(secret!!)

    // Returns while a request is running, before the scanner is closed and before any feedback.
    if (isSubmitting.value) return
    setIsScanningQr(false)

    triggerHapticFeedback(context)

    val usesHttps = url?.trim()?.startsWith("https://", ignoreCase = true) == true

    if (!url.isNullOrBlank() && !secret.isNullOrBlank() && usesHttps) {
        Toast.makeText(context, "¡QR detectado! Conectando a tu instancia...", Toast.LENGTH_SHORT).show()
        // Only this path passes userId and agentEmail from the code into the request.
        executePairing(context, coroutineScope, isSubmitting, preferencesManager, onPairedSuccess, url!!, secret!!, userId, agentEmail)
    } else if (!url.isNullOrBlank()) {
        Toast.makeText(context, "URL detectada. Pulsa Vincular para conectar.", Toast.LENGTH_SHORT).show()
    } else if (!secret.isNullOrBlank()) {
        Toast.makeText(context, "Secreto detectado. Ingresa la URL de la instancia.", Toast.LENGTH_SHORT).show()
    } else {
        // Nothing usable was found, so the raw text is shown and the fields stay as they were.
        Toast.makeText(context, "Código QR leído: $raw", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Vibración háptica corta de confirmación.
 */
private fun triggerHapticFeedback(context: Context) {
    try {
        // Returns quietly when the service is missing or is not a Vibrator; any error from
        // vibrating is swallowed.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        // One 80 ms pulse at the device's default strength.
        vibrator.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
    } catch (e: Exception) {
        // Ignorar error
    }
}

/**
 * Lógica asíncrona de acoplamiento del teléfono con el servidor remoto de TravelApp.
 */
private fun executePairing(
    context: Context,
    coroutineScope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    preferencesManager: PreferencesManager,
    onPairedSuccess: () -> Unit,
    instanceUrl: String,
    pairingSecret: String,
    userId: String? = null,
    agentEmail: String? = null
) {
    // Checked here as well because the scan path calls this directly, without the button's enabled
    // guard.
    if (instanceUrl.isBlank()) {
        Toast.makeText(context, "Ingresa o escanea la URL de tu instancia", Toast.LENGTH_SHORT).show()
        return
    }

    // Set before launching, so the button turns off at once; the finally block clears it on every
    // exit from the coroutine.
    isSubmitting.value = true

    // Lanzar coroutine de llamada de red
    coroutineScope.launch {
        try {
            // Guardar URL para crear la API
            preferencesManager.setInstanceUrl(instanceUrl.trim())
            
            val apiService = NetworkModule.getApiService(context)
            // A null service ends the attempt with a toast; finally still clears the submitting
            // flag.
            if (apiService == null) {
                Toast.makeText(context, "URL inválida", Toast.LENGTH_SHORT).show()
                return@launch
            }

            // Obtener clave pública
            val publicKeyB64 = KeystoreManager.getOrCreatePublicKey()
            val modelName = "${Build.MANUFACTURER} ${Build.MODEL}"

            // Intentar obtener el token de FCM para notificaciones push
            var currentFcmToken: String? = preferencesManager.getFcmToken()
            try {
                val taskFcm = FirebaseMessaging.getInstance().token
                taskFcm.await()
                if (taskFcm.isSuccessful && !taskFcm.result.isNullOrBlank()) {
                    currentFcmToken = taskFcm.result
                    preferencesManager.setFcmToken(currentFcmToken)
                }
            } catch (e: Exception) { /* ignorar */ }

            val request = MobilePairingRequest(
                deviceName = modelName,
                deviceModel = Build.MODEL,
                platform = "Android",
                publicKey = publicKeyB64,
                fcmToken = currentFcmToken,
                userId = userId,
                agentEmail = agentEmail,
                secret = pairingSecret
            )

            // The response shape is the one used here: isSuccessful, body, errorBody and code.
            val response = apiService.pairDevice(request)
            val body = response.body()

            // Success needs all three: a 2xx status, a parsed body and the body's ok flag. A 200
            // reply with ok false falls through to the error branch.
            if (response.isSuccessful && body != null && body.ok) {
                // Pairing exitoso! Ahora realizamos la autenticación biométrica local
                val activity = context as? FragmentActivity

                // Opcional: Enviar token de FCM si está disponible y tenemos el deviceId
                val finalDeviceId = body.deviceId
                // The token is sent again now that the server's deviceId is known; a failure here
                // is ignored and does not stop pairing.
                if (!currentFcmToken.isNullOrBlank() && !finalDeviceId.isNullOrBlank()) {
                    try {
                        apiService.updateFcmToken(
                            UpdateFcmTokenRequest(
                                deviceId = finalDeviceId,
                                fcmToken = currentFcmToken!!
                            )
                        )
                    } catch (e: Exception) { /* ignorar */ }
                }

                // Nothing is stored until the prompt succeeds; an error or cancel only shows a
                // toast, and the user can press Vincular again. The finally block may clear
                // isSubmitting before the prompt's callback runs.
                if (activity != null && BiometricAuthManager.isBiometricAvailable(activity)) {
                    BiometricAuthManager.promptBiometric(
                        activity = activity,
                        title = "Confirmar Vinculación de Seguridad",
                        subtitle = "Autentícate con tu huella, PIN o patrón para asegurar este dispositivo",
                        onSuccess = {
                            completePairing(preferencesManager, body, pairingSecret, context, onPairedSuccess)
                        },
                        onErrorMsg = { errorMsg ->
                            Toast.makeText(context, "Se requiere autenticación para vincular: $errorMsg", Toast.LENGTH_LONG).show()
                        }
                    )
                } else {
                    // Sin biométricos disponibles, pasar directamente
                    completePairing(preferencesManager, body, pairingSecret, context, onPairedSuccess)
                }
            } else {
                // Extraer error amigable del JSON de error si existe
                var errorMessage: String? = null
                // The error body is read once into a string, because it is consumed by that read.
                val errorBodyStr = response.errorBody()?.string()
                try {
                    if (!errorBodyStr.isNullOrBlank()) {
                        val jsonObj = JsonParser.parseString(errorBodyStr).asJsonObject
                        if (jsonObj.has("error")) {
                            errorMessage = jsonObj.get("error").asString
                        } else if (jsonObj.has("message")) {
                            errorMessage = jsonObj.get("message").asString
                        }
                    }
                } catch (e: Exception) {
                    // Ignorar
                }

                // A server error or message field wins. Otherwise the status picks the text, for
                // example a 409 with no JSON body shows the already-paired message, and a 500
                // shows the generic text with 500 in it.
                val finalMsg = errorMessage ?: when (response.code()) {
                    409 -> "Ya existe un dispositivo vinculado a esta instancia. Desvincúlalo primero desde Ajustes de Seguridad del portal web."
                    404 -> "No se encontró el portal asesor en la URL especificada."
                    400 -> "Solicitud de vinculación inválida o rechazada por el servidor."
                    else -> "Error al conectar con la instancia (${response.code()})"
                }
                Toast.makeText(context, finalMsg, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Network, storage and keystore exceptions all end up here as a single toast, and
            // nothing is stored as paired.
            Toast.makeText(context, "Fallo de conexión: ${e.message}", Toast.LENGTH_LONG).show()
        } finally {
            isSubmitting.value = false
        }
    }
}

/**
 * Completa el pairing guardando los datos en PreferencesManager.
 */
private fun completePairing(
    preferencesManager: PreferencesManager,
    body: MobilePairingResponse,
    pairingSecret: String,
    context: Context,
    onPairedSuccess: () -> Unit
) {
    // The paired flag is written first; onPairedSuccess runs only after every write in this
    // function.
    preferencesManager.setPaired(true)
    preferencesManager.setDeviceId(body.deviceId)
    preferencesManager.setAgencyName(body.agencyName)
    preferencesManager.setAgentEmail(body.agentEmail)
    // Falls back to the agency name when the server sends no agent name, so this field is not left
    // null when an agency name is present.
    preferencesManager.setAgentName(body.agentName ?: body.agencyName)
    // A blank secret, possible on the manual path, is stored as null and not as an empty string.
    preferencesManager.setTotpSecret(
        if (pairingSecret.isNotBlank()) pairingSecret else null
    )

    // Rol del operador devuelto por el servidor al vincular.
    if (!body.userRole.isNullOrBlank()) {
        // Written only when non-blank, so a reply without a role leaves any stored role unchanged.
        preferencesManager.setUserRole(body.userRole)
    }
    // Branding is saved as a group; unlike setAgentName above, the agentName passed here has no
    // agency fallback.
    preferencesManager.saveBrand(
        isConfigured = body.isConfigured,
        agencyName = body.agencyName,
        primaryColor = body.primaryColor,
        accentColor = body.accentColor,
        logoUrl = body.logoUrl,
        agentName = body.agentName
    )
    Toast.makeText(context, "¡Vinculación confirmada y asegurada con éxito!", Toast.LENGTH_LONG).show()
    // Called last, after every preference write and the toast, so the next screen reads fully
    // stored pairing data.
    onPairedSuccess()
}
