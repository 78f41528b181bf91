/*
 * Shows a dashboard whose cards change with the user's role and loads its data through
 * loadDashboard, a helper that first checks the device's pairing status and then fetches the
 * summary. DashboardScreen keeps the summary, loading flag and rate-sync flag as Compose state.
 * loadDashboard sees that state only through the setLoading and setData callbacks. On the first
 * composition, LaunchedEffect starts a load. After that, the header's refresh action and a
 * successful rate sync each start another load. loadDashboard also stores the agent name, role and
 * push token in PreferencesManager. Later compositions read those stored values back.
 */
package com.welvono.companion.ui.screens.dashboard

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.firebase.messaging.FirebaseMessaging
import com.welvono.companion.data.api.NetworkModule
import com.welvono.companion.data.model.DashboardSummaryResponse
import com.welvono.companion.data.storage.PreferencesManager
import com.welvono.companion.ui.theme.slate300
import com.welvono.companion.ui.theme.slate400
import com.welvono.companion.ui.theme.slate50
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DashboardScreen(
    onNavigateToCheckin: () -> Unit,
    onNavigateToPayments: () -> Unit,
    onNavigateTo2Fa: () -> Unit,
    onNavigateToBilling: (() -> Unit)? = null,
    onAutoUnlink: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val preferencesManager = remember { PreferencesManager(context) }
    val coroutineScope = rememberCoroutineScope()
    
    var dashboardData by remember { mutableStateOf<DashboardSummaryResponse?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var isSyncingRates by remember { mutableStateOf(false) }
    
    val userRole = preferencesManager.userRole
    // The role from the summary wins when it is non-blank, and the stored preference is used
    // otherwise. The value is recomputed only when the stored role or the summary's role changes
    // between compositions.
    val role = remember(userRole, dashboardData?.userRole) {
        dashboardData?.userRole?.takeIf { it.isNotBlank() } ?: preferencesManager.userRole
    }
    // The comparisons ignore case, so "admin" also sets isAdmin. Any other role leaves all three
    // flags false. That user then sees only the shared cards and the "TRASLADOS ACTIVOS" header.
    val isAdmin = role.equals("Admin", ignoreCase = true)
    val isAgent = role.equals("Agent", ignoreCase = true)
    val isGuide = role.equals("Guide", ignoreCase = true)
    
    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition. loadDashboard launches its work in the remembered screen scope and returns at
    // once.
    LaunchedEffect(Unit) {
        loadDashboard(context, preferencesManager, coroutineScope, { isLoading = it }, onAutoUnlink, { dashboardData = it })
    }
    
    // The name is chosen in this order: a non-blank stored name, then the email's local part (for
    // example "ana@host" becomes "ana"), then "Usuario". If the email has no "@", substringBefore
    // returns the whole email.
    val agentDisplayName = remember(preferencesManager.agentName, preferencesManager.agentEmail) {
        val name = preferencesManager.agentName
        val email = preferencesManager.agentEmail
        when {
            !name.isNullOrBlank() -> name
            email != null -> email.substringBefore("@")
            else -> "Usuario"
        }
    }
    
    // The stored agency name is shown only when the preferences report a configured setup and the
    // name is non-blank. Otherwise the label "TravelApp" is shown.
    val agencyName = remember(preferencesManager.agencyName) {
        val stored = preferencesManager.agencyName
        if (preferencesManager.isConfigured && !stored.isNullOrBlank()) {
            stored
        } else {
            "TravelApp"
        }
    }
    
    // Seat totals across active transfers
    val activeTransfers = dashboardData?.activeTransfers ?: emptyList()
    // Sums soldSeats over all active transfers. For example, transfers with 12 and 8 seats sold
    // give 20. An empty list gives 0.
    val totalPassengers = remember(activeTransfers) {
        activeTransfers.fold(0) { acc, transferSummary -> acc + transferSummary.soldSeats }
    }
    // Sums capacity the same way. For example, transfers of 15 and 10 seats give 25.
    val totalUnits = remember(activeTransfers) {
        activeTransfers.fold(0) { acc, transferSummary -> acc + transferSummary.totalSeats }
    }
    
    // Only admins can trigger a rate sync
    fun syncRates() {
        // This guard repeats the admin check, so the sync cannot run even if the card calls it for
        // another role.
        if (!isAdmin) return
        // If no API service is available, nothing happens and isSyncingRates stays false.
        val apiService = NetworkModule.getApiService(context) ?: return
        // The flag is set before launching so the card reflects the sync at once. The finally
        // block clears it on success, on an error response and on an exception.
        isSyncingRates = true
        coroutineScope.launch {
            try {
                val response = apiService.syncRates()
                if (response.isSuccessful) {
                    Toast.makeText(context, "Tasas actualizadas desde el BCV", Toast.LENGTH_SHORT).show()
                    // Reload dashboard to get new rate
                    loadDashboard(context, preferencesManager, coroutineScope, { isLoading = it }, onAutoUnlink, { dashboardData = it })
                } else {
                    Toast.makeText(context, "Error al sincronizar con BCV", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Fallo al sincronizar: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                isSyncingRates = false
            }
        }
    }
    
    // Items are added in this order: header, 2FA card, billing banner, role cards, list header,
    // then the transfers. Each conditional block adds nothing when its condition is false.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(slate50)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Header
        item {
            // bcvRate falls back to 0.0 while no summary has loaded.
            HeaderCard(
                agentName = agentDisplayName,
                agencyName = agencyName,
                isGuide = isGuide,
                isAgent = isAgent,
                isLoading = isLoading,
                bcvRate = dashboardData?.rates?.usd ?: 0.0,
                onRefresh = {
                    loadDashboard(context, preferencesManager, coroutineScope, { isLoading = it }, onAutoUnlink, { dashboardData = it })
                }
            )
        }
        
        item {
            DashboardScreenActionCard("Código de Seguridad 2FA", "Código temporal para el portal", Icons.Default.Security, MaterialTheme.colorScheme.primary, onNavigateTo2Fa)
        }

        // Billing blocked warning banner
        val summary = dashboardData
        // The banner appears only once a summary has loaded and reports billing as blocked.
        if (summary != null && summary.isBillingBlocked) {
            item {
                // Only admins receive the billing navigation callback. Other roles get the banner
                // without a way to navigate.
                BillingBlockedBanner(
                    summary = summary,
                    isAdmin = isAdmin,
                    onNavigateToBilling = if (isAdmin) onNavigateToBilling else null
                )
            }
        }
        
        // Guide-specific cards
        if (isGuide) {
            item {
                GuideCheckInCard(
                    onClick = onNavigateToCheckin,
                    totalPassengers = totalPassengers
                )
            }
        }
        
        // Agent-specific cards
        if (isAgent) {
            item {
                // The company of the first active transfer labels the card. "Compañía" is used
                // when there are no transfers.
                AgentCashFlipsCard(
                    agencyName = activeTransfers.firstOrNull()?.company ?: "Compañía",
                    passengers = totalPassengers,
                    units = totalUnits
                )
            }
        }
        
        // Admin actions
        if (isAdmin) {
            item {
                AdminActionCard(
                    title = "Validación de Pagos",
                    subtitle = "${dashboardData?.pendingPaymentsCount ?: 0} pagos pendientes",
                    icon = Icons.Default.Verified,
                    onClick = onNavigateToPayments
                )
            }
            
            // Admin Billing/Payments card
            if (onNavigateToBilling != null) {
                // The smart cast to non-null works here because onNavigateToBilling is a parameter
                // and cannot change.
                item {
                    AdminActionCard(
                        title = "Pagos y Facturación",
                        subtitle = "Comprobantes de pago del agregador",
                        icon = Icons.Default.CreditCard,
                        onClick = onNavigateToBilling
                    )
                }
            }
            
            item {
                // isBillingBlocked uses "== true" so that a missing summary counts as not blocked.
                AdminSyncCard(
                    expiryDate = dashboardData?.expiryDate,
                    daysRemaining = dashboardData?.daysRemaining,
                    isBillingBlocked = dashboardData?.isBillingBlocked == true,
                    isAdmin = isAdmin,
                    isSyncingRates = isSyncingRates,
                    onSyncRates = { syncRates() }
                )
            }
        }
        
        // List Header
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = when {
                        // Guide is checked before agent, so the first matching role picks the
                        // header text.
                        isGuide -> "TUS TRASLADOS"
                        isAgent -> "RENDICIÓN DESDE"
                        else -> "TRASLADOS ACTIVOS"
                    },
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = slate400
                )
                
                Icon(
                    imageVector = Icons.Default.Schedule,
                    contentDescription = null,
                    tint = slate300
                )
            }
        }
        
        // Transfers
        if (activeTransfers.isEmpty()) {
            item {
                EmptyState(isGuide = isGuide)
            }
        } else {
            // Keys are built from transfer ids. The ids must be unique within the list, because
            // LazyColumn rejects duplicate keys.
            items(activeTransfers, key = { "transfer-${it.id}" }) { transfer ->
                ActiveTransferCardItem(
                    item = transfer,
                    onCheckIn = onNavigateToCheckin
                )
            }
        }
    }
}

/**
 * The status check, the summary fetch and the push-token registration run in order inside one
 * coroutine. An unlink result stops the sequence before the summary fetch.
 */
internal fun loadDashboard(
    context: Context,
    preferencesManager: PreferencesManager,
    coroutineScope: CoroutineScope,
    setLoading: (Boolean) -> Unit,
    onAutoUnlink: (() -> Unit)?,
    setData: (DashboardSummaryResponse?) -> Unit
) {
    // Without an API service, the function returns before setLoading. The loading flag is never
    // touched in that case.
    val api = NetworkModule.getApiService(context) ?: return
    val deviceId = preferencesManager.deviceId
    
    // Loading is set synchronously, before the coroutine starts. The finally block below clears it
    // on every exit path.
    setLoading(true)
    
    coroutineScope.launch {
        try {
            // Verify the device is still active and paired
            if (!deviceId.isNullOrBlank()) {
                // The status check runs only when a device id is stored. Without one, the code
                // goes straight to the summary fetch.
                val statusResponse = api.getDeviceStatus(deviceId)
                if (statusResponse.isSuccessful) {
                    val status = statusResponse.body()
                    // A successful response with no body skips the active and paired checks, and
                    // loading continues.
                    if (status != null) {
                        // Inactive or unpaired devices are unlinked
                        if (!status.isActive || !status.isPaired) {
                            // Unlinking returns early, so the summary is not fetched and the push
                            // token is not registered. The finally block still clears loading.
                            onAutoUnlink?.invoke()
                            return@launch
                        }
                        // Store the role when the backend provides it
                        status.userRole?.let { role ->
                            if (role.isNotBlank()) {
                                // Only a non-blank role is stored. A role from the summary later
                                // in this coroutine overwrites this value.
                                preferencesManager.userRole = role
                            }
                        }
                    }
                } else if (statusResponse.code() == 401 || statusResponse.code() == 404) {
                    // Device unknown to the backend
                    onAutoUnlink?.invoke()
                    // Only 401 and 404 trigger unlinking. Any other error code, such as 500, falls
                    // through to the summary fetch.
                    return@launch
                }
            }
            
            // Load dashboard with deviceId
            val response = api.getDashboard(deviceId)
            // A failed or empty response leaves the current summary in place, and no message is
            // shown.
            if (response.isSuccessful && response.body() != null) {
                setData(response.body())
                // Save user info
                response.body()?.let { body ->
                    if (!body.agentName.isNullOrBlank()) {
                        // Only a non-blank name is stored, so an empty value does not erase a
                        // known name.
                        preferencesManager.agentName = body.agentName
                    }
                    if (!body.userRole.isNullOrBlank()) {
                        preferencesManager.userRole = body.userRole
                    }
                }
            }
            
            // Register FCM token for push notifications
            if (!deviceId.isNullOrBlank()) {
                try {
                    // The token arrives through an asynchronous Task listener. The listener runs
                    // after this coroutine has finished and cleared loading.
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val fcmToken = task.result
                            if (!fcmToken.isNullOrBlank()) {
                                preferencesManager.fcmToken = fcmToken
                                // Send token to backend
                                coroutineScope.launch {
                                    // The send is launched in the same screen scope because the
                                    // listener callback is not a suspending context.
                                    sendFcmToken(api, deviceId, fcmToken)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Push registration failures are ignored
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that ending the screen's scope does not show an error
            // message. The finally block still runs.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a network exception from the status or summary call, is
            // reported with its message.
            Toast.makeText(context, "No se pudo actualizar el resumen: ${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            setLoading(false)
        }
    }
}
