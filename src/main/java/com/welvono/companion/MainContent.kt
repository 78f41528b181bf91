/*
 * Chooses which screen fills the area below the optional offline banner. The choice comes from the
 * pairing, lock and screen state that the caller owns and changes through the setter callbacks.
 * Every sub-screen returns through the same toDashboard lambda, and the Dashboard's callbacks
 * switch tempScreen to the other screens. A successful pairing sets paired and resets to the
 * Dashboard. Unlocking only clears the lock flag, so the previous tempScreen appears again.
 */
package com.welvono.companion

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.welvono.companion.data.storage.PreferencesManager
import com.welvono.companion.ui.navigation.Screen
import com.welvono.companion.ui.screens.auth.AuthChallengeScreen
import com.welvono.companion.ui.screens.auth.Security2FaScreen
import com.welvono.companion.ui.screens.auth.TestPushScreen
import com.welvono.companion.ui.screens.auth.WelcomeLockScreen
import com.welvono.companion.ui.screens.checkin.CheckinScreen
import com.welvono.companion.ui.screens.clients.ClientsScreen
import com.welvono.companion.ui.screens.dashboard.DashboardScreen
import com.welvono.companion.ui.screens.invoices.InvoicesScreen
import com.welvono.companion.ui.screens.pairing.PairingScreen
import com.welvono.companion.ui.screens.payments.PaymentsScreen
import com.welvono.companion.ui.theme.brandRed

/**
 * The app's screens: Pairing while not paired, WelcomeLock while locked, else [tempScreen], with
 * back (and each screen's own back) returning to the Dashboard. While the server cannot be
 * reached, a banner offers to retry the sync.
 */
@Composable
fun MainContent(
    prefs: PreferencesManager,
    activity: FragmentActivity,
    isPaired: Boolean,
    setIsPaired: (Boolean) -> Unit,
    isBiometricLocked: Boolean,
    setIsBiometricLocked: (Boolean) -> Unit,
    syncCounter: Int,
    setSyncCounter: (Int) -> Unit,
    tempScreen: Screen,
    setTempScreen: (Screen) -> Unit,
    isDemoMode: Boolean,
    setIsDemoMode: (Boolean) -> Unit,
    isNetworkOnline: Boolean,
    setIsNetworkOnline: (Boolean) -> Unit,
    targetTestToken: String?,
    targetChallengeToken: String?,
    pushTargetScreen: Screen?,
    onUnlinked: (String) -> Unit
) {
    // One lambda is shared by every screen's back or done action, so all exits land on the
    // Dashboard.
    val toDashboard = { setTempScreen(Screen.Dashboard) }
    // This handler is active only on a paired, unlocked screen other than the Dashboard; on the
    // Dashboard, the Pairing screen or the lock screen, back goes to the system. A screen that
    // registers its own BackHandler inside this one, such as CheckinScreen, registers later and so
    // receives back first.
    BackHandler(enabled = isPaired && !isBiometricLocked && tempScreen != Screen.Dashboard, onBack = toDashboard)

    // safeDrawingPadding keeps the banner and the content clear of the system bars, cutouts and
    // keyboard.
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        // The banner shows only after pairing; while unpaired, the offline state is not shown at
        // all.
        if (isPaired && !isNetworkOnline) {
            Row(Modifier.fillMaxWidth().background(brandRed).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Sin conexión con el servidor", Modifier.weight(1f), color = Color.White)
                // Retry only raises syncCounter by one, for example from 4 to 5, and hands the new
                // value to the caller through setSyncCounter.
                TextButton(onClick = { setSyncCounter(syncCounter + 1) }) { Text("Reintentar", color = Color.White) }
            }
        }
        // weight(1f) gives the screen all the height left after the banner, so the banner never
        // pushes the content off screen.
        Box(Modifier.weight(1f)) {
            // Order matters: pairing is checked before the lock, so an unpaired device never sees
            // the lock screen, even when isBiometricLocked is true.
            when {
                !isPaired -> PairingScreen(onPairedSuccess = {
                    setIsPaired(true)
                    toDashboard()
                })
                isBiometricLocked -> WelcomeLockScreen(activity = activity, onUnlocked = { setIsBiometricLocked(false) })
                else -> when (tempScreen) {
                    Screen.Security2Fa -> Security2FaScreen(onBack = toDashboard)
                    Screen.Checkin -> CheckinScreen(onBack = toDashboard)
                    Screen.Payments -> PaymentsScreen(onBack = toDashboard)
                    Screen.Clients -> ClientsScreen(onBack = toDashboard)
                    Screen.Invoices -> InvoicesScreen(onBack = toDashboard)
                    // TestPush and AuthChallenge take their tokens from the caller; a null token
                    // makes those screens show their nothing-pending state.
                    Screen.TestPush -> TestPushScreen(testToken = targetTestToken, onBack = toDashboard)
                    Screen.AuthChallenge -> AuthChallengeScreen(challengeToken = targetChallengeToken, onDone = toDashboard)
                    // Pairing and WelcomeLock have their own branches above, so as tempScreen
                    // values they fall back to the Dashboard here. onAutoUnlink passes onUnlinked
                    // a fixed message.
                    Screen.Dashboard, Screen.Pairing, Screen.WelcomeLock -> DashboardScreen(
                        onNavigateToCheckin = { setTempScreen(Screen.Checkin) },
                        onNavigateToPayments = { setTempScreen(Screen.Payments) },
                        onNavigateTo2Fa = { setTempScreen(Screen.Security2Fa) },
                        onNavigateToBilling = { setTempScreen(Screen.Invoices) },
                        onAutoUnlink = { onUnlinked("Tu dispositivo ha sido desvinculado desde el portal web.") }
                    )
                }
            }
        }
    }
}
