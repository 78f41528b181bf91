/*
 * Renders the field dashboard as one scrolling list: a profile card, a section label, three action
 * cards and, for non-guides, a summary grid. The caller owns the loading flag and the summary data
 * as shared `MutableState` holders. The profile card receives both holders, and the stats grid
 * reads the summary from the same holder. Each action card only invokes the navigation callback it
 * is given.
 */
package com.welvono.companion.ui.screens.dashboard

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welvono.companion.data.model.DashboardSummaryResponse
import com.welvono.companion.data.storage.PreferencesManager
import com.welvono.companion.ui.theme.brandNavy
import com.welvono.companion.ui.theme.brandOrange
import com.welvono.companion.ui.theme.slate500
import com.welvono.companion.ui.theme.successGreen
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun DashboardScreenContent(
    paddingValues: PaddingValues, context: Context, prefs: PreferencesManager,
    scope: CoroutineScope, isLoading: MutableState<Boolean>,
    dashboardData: MutableState<DashboardSummaryResponse?>, agentGreeting: String,
    agencyName: String, isAgent: Boolean, isGuide: Boolean,
    onAutoUnlink: () -> Unit,
    onNavigateToCheckin: () -> Unit,
    onNavigateCheckout: () -> Unit,
    onNavigateHistory: () -> Unit
) {
    // The caller's `paddingValues` (typically scaffold insets) is applied first and the 20dp side
    // margin inside it, while `contentPadding` pads the scrolled content, so the first and last
    // items can scroll past the top and bottom gaps.
    LazyColumn(
        modifier = Modifier.padding(paddingValues).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        contentPadding = PaddingValues(top = 24.dp, bottom = 32.dp)
    ) {
        // The profile card gets the same `isLoading` and `dashboardData` holders as the stats
        // grid, so any value it writes there reaches the grid on recomposition.
        item { DashboardScreenProfileCard(context, prefs, scope, isLoading, dashboardData, agencyName, isAgent, isGuide, agentGreeting, onAutoUnlink) }
        item {
            Text("Panel de control de campo", color = slate500, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Medium)
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                DashboardScreenActionCard("Asignar Nueva Llave", "Vincular una llave física vacía a un viajero.", Icons.Default.Key, brandOrange, { onNavigateToCheckin() })
                DashboardScreenActionCard("Recibir Llaves Devueltas", "Desvincular y liberar llaves devueltas con PIN.", Icons.Default.Undo, successGreen, onNavigateCheckout)
                DashboardScreenActionCard("Log de Transacciones", "Ver registro de actividades recientes.", Icons.Default.History, brandNavy, onNavigateHistory)
            }
        }
        // Guides get only the profile and action cards; `isGuide` is a plain parameter, so the
        // caller must pass a new value to change this.
        if (!isGuide) {
            item {
                Text("Resumen", color = slate500, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(12.dp))
                // Reading `.value` here makes this item recompose when the summary changes; a null
                // summary is passed to the grid unchanged.
                DashboardScreenStatsGrid(dashboardData.value)
            }
        }
    }
}
