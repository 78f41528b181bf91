/*
 * Shows a small spinner or a refresh icon depending on the shared loadingTrips flag, both drawn in
 * the theme's primary color.
 */
package com.welvono.companion.ui.screens.checkin

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class TripRefreshIcon(
    private val loadingTrips: MutableState<Boolean>
) {

    @Composable
    fun Content() {
        // Reading loadingTrips.value here makes the composable recompose whenever the flag flips,
        // so the spinner and the icon swap without any other call.
        if (loadingTrips.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.primary,
                strokeWidth = 2.dp
            )
        } else {
            // Only this branch carries an accessibility label; the spinner branch sets none.
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "Actualizar",
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}
