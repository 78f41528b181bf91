/*
 * Stateless building blocks for the dashboard screen. Every card draws inside DashboardSurface, so
 * all share the full width, the corner radius, the shadow and the border. Each takes plain values
 * or callbacks from its caller and holds no state of its own. The caller decides which cards
 * appear, yet BillingBlockedBanner and AdminSyncCard still check the admin flag themselves before
 * offering billing or rate-sync actions. GuideCheckInCard and AdminActionCard are thin wrappers
 * over DashboardScreenActionCard that only fix the accent colour.
 */
package com.welvono.companion.ui.screens.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welvono.companion.data.model.DashboardSummaryResponse
import com.welvono.companion.ui.theme.amber50
import com.welvono.companion.ui.theme.amber700
import com.welvono.companion.ui.theme.brandRed
import com.welvono.companion.ui.theme.emerald50
import com.welvono.companion.ui.theme.emerald700
import com.welvono.companion.ui.theme.slate200
import com.welvono.companion.ui.theme.slate400
import com.welvono.companion.ui.theme.slate500
import com.welvono.companion.ui.theme.slate900

/** White rounded card shared by the dashboard's cards. */
@Composable
private fun DashboardSurface(onClick: (() -> Unit)? = null, color: Color = Color.White, content: @Composable () -> Unit) {
    // clickable is added only when onClick is given, so cards without an action get no ripple and
    // no click semantics.
    val modifier = Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }
    // content is passed straight through, so each caller sets its own padding inside the surface.
    Surface(modifier = modifier, shape = RoundedCornerShape(20.dp), color = color, shadowElevation = 2.dp, border = BorderStroke(1.dp, slate200), content = content)
}

/** Greeting, agency, role and today's BCV rate, with the refresh button. */
@Composable
internal fun HeaderCard(
    agentName: String, agencyName: String, isGuide: Boolean, isAgent: Boolean,
    isLoading: Boolean, bcvRate: Double, onRefresh: () -> Unit
) {
    DashboardSurface {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(agencyName, color = slate500, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                Text("Hola, $agentName", color = slate900, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
                // The role is chosen guide first, then agent. With neither flag the label falls
                // back to administrator, and with both the guide label wins.
                Text(when { isGuide -> "Guía Local"; isAgent -> "Agente Turístico"; else -> "Administrador" }, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                // %.2f formats with the device's default locale, so a rate of 36.5 prints as 36.50
                // or 36,50 depending on the device.
                Text("Tasa BCV: ${"%.2f".format(bcvRate)} Bs/USD", color = slate500, style = MaterialTheme.typography.bodySmall)
            }
            // Disabled while loading so a refresh cannot be started twice. The spinner takes the
            // icon's place inside the same button.
            IconButton(onClick = onRefresh, enabled = !isLoading) {
                if (isLoading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Icon(Icons.Default.Refresh, "Actualizar", tint = slate500)
            }
        }
    }
}

/** Shown while the agency's account is blocked for unpaid invoices; admins get the way to them. */
@Composable
internal fun BillingBlockedBanner(summary: DashboardSummaryResponse, isAdmin: Boolean, onNavigateToBilling: (() -> Unit)?) {
    DashboardSurface(color = amber50) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Warning, null, tint = brandRed)
                Spacer(Modifier.width(8.dp))
                Text("Cuenta bloqueada por facturación", color = amber700, fontWeight = FontWeight.Bold)
            }
            // A null billingMessage falls back to a generic overdue notice.
            Text(summary.billingMessage ?: "Hay facturas vencidas pendientes de pago.", color = slate900, style = MaterialTheme.typography.bodySmall)
            Text("${summary.overdueInvoicesCount} facturas vencidas · ${"%.2f".format(summary.overdueTotalAmount)} USD", color = slate500, style = MaterialTheme.typography.labelSmall)
            // Needs both the admin flag and a navigation callback. A non-admin, or a caller that
            // passes null, sees the banner without the button.
            if (isAdmin && onNavigateToBilling != null) {
                TextButton(onClick = onNavigateToBilling) { Text("Ver facturas") }
            }
        }
    }
}

/**
 * The check-in entry for guides, drawn with the emerald accent. totalPassengers only feeds the
 * subtitle text.
 */
@Composable
internal fun GuideCheckInCard(onClick: () -> Unit, totalPassengers: Int) {
    DashboardScreenActionCard("Check-in de Pasajeros", "$totalPassengers pasajeros en tus traslados", Icons.Default.DirectionsBus, emerald700, onClick)
}

/** The agent's cash summary: company, passengers and units of the active transfers. */
@Composable
internal fun AgentCashFlipsCard(agencyName: String, passengers: Int, units: Int) {
    DashboardSurface {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Payments, null, tint = emerald700, modifier = Modifier.size(28.dp))
            Spacer(Modifier.width(12.dp))
            Column {
                Text(agencyName, color = slate900, fontWeight = FontWeight.Bold)
                Text("$passengers pasajeros · $units unidades", color = slate500, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Admin entries use the theme's primary colour as their accent. Everything else comes from
 * DashboardScreenActionCard.
 */
@Composable
internal fun AdminActionCard(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    DashboardScreenActionCard(title, subtitle, icon, MaterialTheme.colorScheme.primary, onClick)
}

/** The plan's expiry and the BCV rate sync, which only admins may start. */
@Composable
internal fun AdminSyncCard(
    expiryDate: String?, daysRemaining: Int?, isBillingBlocked: Boolean,
    isAdmin: Boolean, isSyncingRates: Boolean, onSyncRates: () -> Unit
) {
    DashboardSurface {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Plan y Tasas", color = slate900, fontWeight = FontWeight.Bold)
                // A missing expiry shows a dash, and a missing day count drops the parenthesis.
                // With daysRemaining 12 the suffix reads " (12 días)"; with null it is "". The
                // line turns red while billing is blocked.
                Text("Vence: ${expiryDate ?: "—"}" + (daysRemaining?.let { " ($it días)" } ?: ""), color = if (isBillingBlocked) brandRed else slate500, style = MaterialTheme.typography.bodySmall)
            }
            // Non-admins see only the expiry line, with no sync button.
            if (isAdmin) {
                // Disabled during a sync, so onSyncRates cannot fire again until isSyncingRates
                // clears.
                TextButton(onClick = onSyncRates, enabled = !isSyncingRates) {
                    if (isSyncingRates) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Icon(Icons.Default.Sync, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Sincronizar BCV")
                }
            }
        }
    }
}

/**
 * The message depends on the role: guides read that they have no assigned transfers, and everyone
 * else reads that none are active.
 */
@Composable
internal fun EmptyState(isGuide: Boolean) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Default.Inbox, null, tint = slate400, modifier = Modifier.size(36.dp))
        Text(if (isGuide) "No tienes traslados asignados" else "No hay traslados activos", color = slate500)
    }
}

@Composable
internal fun DashboardScreenActionCard(title: String, subtitle: String, icon: ImageVector, color: Color, onClick: () -> Unit) {
    DashboardSurface(onClick = onClick) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon sits on a 44dp tile tinted with the same colour at 12% alpha, so one colour
            // drives both the tile and the icon.
            Surface(shape = RoundedCornerShape(12.dp), color = color.copy(alpha = 0.12f), modifier = Modifier.size(44.dp)) {
                Box(contentAlignment = Alignment.Center) { Icon(icon, null, tint = color) }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the titles take the remaining width, which keeps the arrow at the
            // row's end.
            Column(Modifier.weight(1f)) {
                Text(title, color = slate900, fontWeight = FontWeight.Bold)
                Text(subtitle, color = slate500, style = MaterialTheme.typography.bodySmall)
            }
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = slate400)
        }
    }
}

/** Pending payments and active items of the summary, in two rows; empty until it loads. */
@Composable
internal fun DashboardScreenStatsGrid(data: DashboardSummaryResponse?) {
    // With data null every value falls back to zero, so the grid is drawn at once with zeros
    // rather than left out. A pending total of 12.5 reads "12.50 USD".
    val stats = listOf(
        "Pagos pendientes" to "${data?.pendingPaymentsCount ?: 0}",
        "Total pendiente" to "${"%.2f".format(data?.pendingPaymentsTotalUsd ?: 0.0)} USD",
        "Experiencias" to "${data?.activeExperiences?.size ?: 0}",
        "Traslados" to "${data?.activeTransfers?.size ?: 0}"
    )
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // chunked(2) splits the four stats into two rows of two. An odd count would leave a last
        // row with one tile at full width, because weight(1f) shares the row only among the tiles
        // present.
        stats.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { (label, value) ->
                    Surface(Modifier.weight(1f), shape = RoundedCornerShape(16.dp), color = emerald50) {
                        Column(Modifier.padding(12.dp)) {
                            Text(value, color = slate900, fontWeight = FontWeight.ExtraBold)
                            Text(label, color = slate500, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}
