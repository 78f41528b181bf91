/*
 * Draws the profile header from values and shared MutableState holders supplied by the dashboard.
 * agencyName, agentGreeting and the two role flags are shown as given, while isLoading and
 * dashboardData are read and written through the holders themselves. The refresh button builds
 * setter lambdas over those holders and hands them to loadDashboard, together with context, prefs,
 * scope and onAutoUnlink. Whatever that call reports therefore lands in the same state the rest of
 * the dashboard reads. The card keeps no state of its own; the caller owns every holder.
 */
package com.welvono.companion.ui.screens.dashboard

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welvono.companion.data.model.DashboardSummaryResponse
import com.welvono.companion.data.storage.PreferencesManager
import com.welvono.companion.ui.theme.brandNavy
import com.welvono.companion.ui.theme.emerald50
import com.welvono.companion.ui.theme.emerald700
import com.welvono.companion.ui.theme.slate100
import com.welvono.companion.ui.theme.slate200
import com.welvono.companion.ui.theme.slate500
import com.welvono.companion.ui.theme.slate900
import com.welvono.companion.ui.theme.successGreen
import kotlinx.coroutines.CoroutineScope

/**
 * Header card for the dashboard: connection dot with agency name, greeting, role badge, and a
 * refresh button that reruns loadDashboard on the same shared state holders.
 */
@Composable
internal fun DashboardScreenProfileCard(
    context: Context, prefs: PreferencesManager, scope: CoroutineScope,
    isLoading: MutableState<Boolean>, dashboardData: MutableState<DashboardSummaryResponse?>,
    agencyName: String, isAgent: Boolean, isGuide: Boolean,
    agentGreeting: String, onAutoUnlink: () -> Unit
) {
    // Same white, 20dp-rounded, bordered and shadowed surface as DashboardSurface, written out
    // here because that helper is private to DashboardCards.kt and cannot be called from this
    // file.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color.White, shadowElevation = 2.dp, border = BorderStroke(1.dp, slate200)) {
        // SpaceBetween has no gap to distribute once the weighted text column fills the free
        // width. The button ends up at the row's end through the weight alone.
        Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all width the refresh button does not use, which
            // keeps the button pinned to the end of the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Centres the status dot vertically against the small label text.
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // The 8dp dot is always drawn in successGreen. Nothing in this card reads
                    // network state.
                    Box(Modifier.size(8.dp).clip(CircleShape).background(successGreen))
                    Spacer(Modifier.width(6.dp))
                    // The agency name is shown exactly as passed, after the status word and a
                    // bullet.
                    Text("En línea • ${agencyName}", color = slate500, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                }
                // Equal 4dp gaps separate the status row, the greeting and the role badge.
                Spacer(Modifier.height(4.dp))
                // agentGreeting is shown after "Hola, " exactly as passed, so the caller decides
                // which name or form appears.
                Text("Hola, ${agentGreeting}", color = slate900, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(4.dp))
                // Guide is checked before agent, so when both flags are true the guide style wins;
                // when neither is set the badge falls back to traveller.
                Surface(shape = RoundedCornerShape(6.dp), color = if (isGuide) emerald50 else if (isAgent) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else brandNavy.copy(alpha = 0.1f)) {
                    // The label uses the same guide-then-agent order as the colours above, so text
                    // and colour always describe the same role. Keep the three branches in step.
                    Text(text = when { isGuide -> "Gu\u00EDa Local"; isAgent -> "Agente Turistico"; else -> "Viajero" }, color = if (isGuide) emerald700 else if (isAgent) MaterialTheme.colorScheme.primary else brandNavy, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
                }
            }
            // Disabled while isLoading is true, so a second tap cannot start another load while
            // one is running. Reading isLoading.value here recomposes the button when the flag
            // changes.
            IconButton(onClick = { loadDashboard(context, prefs, scope, { isLoading.value = it }, onAutoUnlink, { dashboardData.value = it }) }, enabled = !isLoading.value, colors = IconButtonDefaults.iconButtonColors(containerColor = slate100)) {
                // The spinner and the icon share the 18dp size, so the button keeps its size when
                // switching between them.
                if (isLoading.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) else Icon(Icons.Default.Refresh, "Actualizar", tint = slate500, modifier = Modifier.size(18.dp))
            }
        }
    }
}
