/*
 * Hosts the app's Compose screen tree and routes push-notification intents into it. Extras from
 * the launching intent seed reactive state inside setContent, and later intents arriving through
 * onNewIntent reach that state through three callback fields that a DisposableEffect installs and
 * clears. When the device is paired, the API client is set up from stored preferences, the device
 * status is checked at launch and on every resume, and auto sync runs. A rejected status goes
 * through performAutoUnlink, which wipes the pairing and returns to the dashboard. Branding
 * colours from preferences feed the theme that wraps MainContent.
 */
package com.welvono.companion

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.welvono.companion.data.api.NetworkModule
import com.welvono.companion.data.storage.PreferencesManager
import com.welvono.companion.security.BiometricAuthManager
import com.welvono.companion.ui.navigation.Screen
import com.welvono.companion.ui.theme.TravelAppCompanionTheme
import com.welvono.companion.ui.theme.brandNavy
import com.welvono.companion.ui.theme.brandOrange
import com.welvono.companion.ui.theme.parseHexColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {
    // Callbacks to update reactive states in Compose when onNewIntent is called
    private var onNewScreenIntent: ((Screen) -> Unit)? = null
    /**
     * Each callback stays null until the DisposableEffect in setContent assigns it, and is null
     * again after that effect is disposed. onNewIntent calls them with ?., so an intent that
     * arrives while they are null still replaces getIntent and may open the handover link, but
     * changes no screen.
     */
    private var onNewTestPushIntent: ((String?) -> Unit)? = null
    private var onNewAuthChallengeIntent: ((String?) -> Unit)? = null

    /**
     * Returns (target screen, test token, challenge token). The screen is null for an unknown or
     * missing type, but both tokens are still looked up.
     */
    private fun extractPushExtras(intent: Intent?, openHandover: Boolean = true): Triple<Screen?, String?, String?> {
        if (intent == null) return Triple(null, null, null)
        
        val extras = intent.extras
        
        // Takes the first non-null value in key order, so "target_screen" wins over "type". For
        // example, if only type="payment" is present, the result maps to Screen.Payments below.
        val payloadType = intent.getStringExtra("target_screen") ?: 
                          intent.getStringExtra("type") ?: 
                          extras?.getString("target_screen") ?: 
                          extras?.getString("type")
                          
        // "referenceId" is a fallback for both the test token and the challenge token. A push that
        // carries only referenceId therefore gives both tokens the same value, and onNewIntent
        // forwards only the one that matches the resolved screen.
        val testToken = intent.getStringExtra("test_token") ?: 
                        intent.getStringExtra("testToken") ?: 
                        intent.getStringExtra("referenceId") ?: 
                        extras?.getString("test_token") ?: 
                        extras?.getString("testToken") ?: 
                        extras?.getString("referenceId")
                        
        val authToken = intent.getStringExtra("challenge_token") ?: 
                        intent.getStringExtra("challengeToken") ?: 
                        intent.getStringExtra("referenceId") ?: 
                        extras?.getString("challenge_token") ?: 
                        extras?.getString("challengeToken") ?: 
                        extras?.getString("referenceId")
        
        // Several payload names share one screen. For example, "journey_alert" and
        // "snack_logistics" both open Checkin.
        val screen = when (payloadType) {
            "auth_challenge", "auth", "login" -> Screen.AuthChallenge
            "client", "whatsapp_handover", "client_doc_expiry", "clients" -> Screen.Clients
            "payment", "payments" -> Screen.Payments
            "test", "test_push" -> Screen.TestPush
            "route_reminder", "journey_alert", "transfer", "checkin", "snack_logistics" -> Screen.Checkin
            else -> null
        }
        
        // This launches an activity as a side effect of extraction: once on first creation and
        // again for every new intent, but not when a recreated activity reads its stored intent.
        if (openHandover && payloadType == "whatsapp_handover") {
            val ref = intent.getStringExtra("referenceId") ?: extras?.getString("referenceId")
            if (!ref.isNullOrBlank()) {
                // Only the digits of referenceId are kept, so "+34 600-123" becomes "34600123". A
                // reference with no digits launches nothing.
                val phone = ref.filter { it.isDigit() }
                if (phone.isNotBlank()) {
                    try {
                        val firedIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$phone"))
                        // NEW_TASK lets the link open in its own task rather than on top of this
                        // activity's stack.
                        firedIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        // startActivity throws if no app can handle the link. The catch below
                        // swallows that, so extraction still returns its result.
                        startActivity(firedIntent)
                    } catch (e: Exception) {
                        // Ignore intent launch failures
                    }
                }
            }
        }

        return Triple(screen, testToken, authToken)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this latest intent. After a recreation, setContent then
        // rereads it with openHandover false, because savedInstanceState is non-null.
        setIntent(intent)
        val (screen, test, auth) = extractPushExtras(intent)
        // The test and auth screens also carry their token. Any other known screen is forwarded on
        // its own, and a null screen is ignored.
        if (screen == Screen.TestPush) {
            onNewTestPushIntent?.invoke(test)
        } else if (screen == Screen.AuthChallenge) {
            onNewAuthChallengeIntent?.invoke(auth)
        } else if (screen != null) {
            onNewScreenIntent?.invoke(screen)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Draw behind the system bars
        enableEdgeToEdge()

        // Support for notch displays (cutouts)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = 
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // Request Android 13+ POST_NOTIFICATIONS permission dynamically
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Runs on every creation while the permission is still not granted.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }

        setContent {
            // Reactive states
            val prefs = remember { PreferencesManager(this@MainActivity) }
            var isPaired by remember { mutableStateOf(prefs.isPaired()) }
            // The lock starts set only when the device is paired and biometrics are available.
            // Every unlink clears it.
            var isBiometricLocked by remember { mutableStateOf(isPaired && BiometricAuthManager.isBiometricAvailable(this@MainActivity)) }
            var syncCounter by remember { mutableStateOf(0) }
            var isNetworkOnline by remember { mutableStateOf(true) }
            
            // Demo Mode Offline Repository State
            var isDemoMode by remember { mutableStateOf(false) }

            // Intent extras handling for notification targets
            val initialExtras = remember { extractPushExtras(intent, openHandover = savedInstanceState == null) }
            val initialTargetScreen = initialExtras.first
            val initialTestToken = initialExtras.second
            val initialChallengeToken = initialExtras.third
            
            var targetTestToken by remember { mutableStateOf<String?>(initialTestToken) }
            var targetChallengeToken by remember { mutableStateOf<String?>(initialChallengeToken) }
            var pushTargetScreen by remember { mutableStateOf<Screen?>(initialTargetScreen) }
            // Without a push target, the app starts on the Dashboard.
            var tempScreen by remember { mutableStateOf(initialTargetScreen ?: Screen.Dashboard) }

            // Register activity state update callbacks and clear on dispose
            DisposableEffect(Unit) {
                onNewTestPushIntent = { token ->
                    targetTestToken = token
                    pushTargetScreen = Screen.TestPush
                    tempScreen = Screen.TestPush
                }
                onNewAuthChallengeIntent = { token ->
                    targetChallengeToken = token
                    pushTargetScreen = Screen.AuthChallenge
                    tempScreen = Screen.AuthChallenge
                }
                onNewScreenIntent = { screen ->
                    pushTargetScreen = screen
                    tempScreen = screen
                }
                onDispose {
                    onNewScreenIntent = null
                    onNewTestPushIntent = null
                    onNewAuthChallengeIntent = null
                }
            }

            // Keyed on Unit, so this runs once per composition. A blank stored URL falls back to
            // BuildConfig.BASE_URL. If no token is stored, NetworkModule is not set up, and the
            // checks below can find a null service and skip.
            LaunchedEffect(Unit) {
                // Initialize API service credentials locally on main body start
                if (prefs.isPaired()) {
                    val token = prefs.getToken()
                    val baseUrl = prefs.getApiUrl()
                    val effectiveUrl = if (baseUrl.isNullOrBlank()) BuildConfig.BASE_URL else baseUrl
                    if (!token.isNullOrBlank() && !effectiveUrl.isNullOrBlank()) {
                        NetworkModule.setup(effectiveUrl, token)
                    }
                }
            }

            // A null message falls back to the same default text that performAutoUnlink uses.
            val onUnlinked: (String?) -> Unit = { msg ->
                performAutoUnlink(prefs, this@MainActivity, { v -> isPaired = v }, { v -> isBiometricLocked = v }, { s -> tempScreen = s }, msg ?: "Tu dispositivo ha sido desvinculado desde el portal web.")
            }

            // Execute API checks whenever isPaired changes
            LaunchedEffect(isPaired) {
                // This effect restarts whenever isPaired changes. When it becomes false, any check
                // still in flight is cancelled and nothing new runs.
                if (!isPaired) {
                    return@LaunchedEffect
                }

                val apiService = NetworkModule.getApiService(this@MainActivity)
                // With no configured service, the status is not checked and the pairing is kept.
                if (apiService == null) return@LaunchedEffect

                val deviceId = prefs.getDeviceId()
                // A paired device without a stored device id is treated as unlinked.
                if (deviceId.isNullOrBlank()) {
                    performAutoUnlink(prefs, this@MainActivity, { v -> isPaired = v }, { v -> isBiometricLocked = v }, { s -> tempScreen = s }, "Tu cuenta no está vinculada.")
                    return@LaunchedEffect
                }

                try {
                    val status = withContext(Dispatchers.IO) {
                        apiService.checkStatus(deviceId)
                    }
                    // Only "paired" and "ok" count as linked. Any other status string unlinks the
                    // device.
                    if (status.status == "paired" || status.status == "ok") {
                        // Status verified successfully!
                    } else {
                        onUnlinked(null)
                    }
                } catch (e: Exception) {
                    val errStr = e.message ?: ""
                    // Only exceptions whose message contains 401 or 403, for example "HTTP 401
                    // Unauthorized", unlink the device. Timeouts and other failures leave the
                    // pairing as it is.
                    if (errStr.contains("401") || errStr.contains("403")) {
                        onUnlinked(null)
                    }
                    // Silently fail for other transient errors
                }
            }

            // Check the pairing on every return from background
            val lifecycleOwner = LocalLifecycleOwner.current
            // Keyed on isPaired, so the observer is rebuilt with the current value and the old one
            // is removed in onDispose.
            DisposableEffect(lifecycleOwner, isPaired) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME && isPaired) {
                        val apiS = NetworkModule.getApiService(this@MainActivity)
                        if (apiS != null) {
                            val deviceId = prefs.getDeviceId()
                            if (!deviceId.isNullOrBlank()) {
                                // The check runs off the main thread, in the activity's scope, so it
                                // is cancelled when the activity is destroyed. Unlink switches back
                                // to Main before touching Compose state. Unlike the launch check,
                                // every exception here is ignored, 401/403 included.
                                lifecycleScope.launch(Dispatchers.IO) {
                                    try {
                                        // Device id and service are read on the main thread when
                                        // the resume happens. The network call itself runs on IO.
                                        val status = apiS.checkStatus(deviceId)
                                        if (status.status != "paired" && status.status != "ok") {
                                            withContext(Dispatchers.Main) {
                                                // Uses the default message of performAutoUnlink.
                                                performAutoUnlink(prefs, this@MainActivity, { isPaired = it }, { isBiometricLocked = it }, { tempScreen = it })
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // Ignore
                                    }
                                }
                            }
                        }
                    }
                }
                // A LifecycleRegistry replays events up to the current state to a newly added
                // observer. Adding the observer while resumed, for example right after pairing,
                // therefore triggers a status check at once.
                lifecycleOwner.lifecycle.addObserver(observer)
                onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
            }

            // Re-run the auto sync whenever pairing or the sync counter changes
            LaunchedEffect(isPaired, syncCounter) {
                // Bumping syncCounter through setSyncCounter restarts the scan. The callback
                // reports connectivity into isNetworkOnline.
                if (!isPaired) return@LaunchedEffect
                AutoSyncManager.scan(this@MainActivity, prefs) { isNetworkOnline = it }
            }

            // Resolve Branding Colors
            val customPrimaryColor = if (prefs.isConfigured() && !prefs.getPrimaryColor().isNullOrBlank()) {
                parseHexColor(prefs.getPrimaryColor(), brandNavy)
            } else null

            val customAccentColor = if (prefs.isConfigured() && !prefs.getAccentColor().isNullOrBlank()) {
                parseHexColor(prefs.getAccentColor(), brandOrange)
            } else null

            TravelAppCompanionTheme(
                customPrimaryColor = customPrimaryColor,
                customAccentColor = customAccentColor
            ) {
                // MainContent receives each piece of state together with its setter. Its
                // onUnlinked passes its message straight through, with no default.
                MainContent(
                prefs = prefs,
                activity = this@MainActivity,
                isPaired = isPaired,
                setIsPaired = { isPaired = it },
                isBiometricLocked = isBiometricLocked,
                setIsBiometricLocked = { isBiometricLocked = it },
                syncCounter = syncCounter,
                setSyncCounter = { syncCounter = it },
                tempScreen = tempScreen,
                setTempScreen = { tempScreen = it },
                isDemoMode = isDemoMode,
                setIsDemoMode = { isDemoMode = it },
                isNetworkOnline = isNetworkOnline,
                setIsNetworkOnline = { isNetworkOnline = it },
                targetTestToken = targetTestToken,
                targetChallengeToken = targetChallengeToken,
                pushTargetScreen = pushTargetScreen,
                onUnlinked = { msg ->
                    performAutoUnlink(prefs, this@MainActivity, { isPaired = it }, { isBiometricLocked = it }, { tempScreen = it }, msg)
                }
            )
            }
        }
    }

    /**
     * Wipes stored pairing and network credentials first, then resets the Compose state. The state
     * changes take effect on the next recomposition, after the clearing is done. It writes Compose
     * state and shows a Toast, so it is called on the main thread, which is why the resume path
     * switches to Main before calling it.
     */
    private fun performAutoUnlink(
        prefs: PreferencesManager,
        activity: android.app.Activity,
        setIsPaired: (Boolean) -> Unit,
        setIsBiometricLocked: (Boolean) -> Unit,
        setTempScreen: (Screen) -> Unit,
        msg: String = "Tu dispositivo ha sido desvinculado desde el portal web."
    ) {
        prefs.clearPairing()
        NetworkModule.reset()
        setIsPaired(false)
        setIsBiometricLocked(false)
        setTempScreen(Screen.Dashboard)
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
    }
}
