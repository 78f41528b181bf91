/*
 * Renders the inner content of the manual pairing button inside a RowScope, reading two
 * caller-owned MutableState holders so that changes to either one recompose it.
 */
package com.welvono.companion.ui.screens.pairing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welvono.companion.ui.theme.brandNavy
import com.welvono.companion.ui.theme.slate400

// Content of the manual pairing button: a spinner while submitting, otherwise the label,
// greyed out while no instance URL has been entered.
@Composable
fun RowScope.PairingButtonLabel(
    isSubmitting: MutableState<Boolean>,
    instanceUrlInput: MutableState<String>
) {
    // Reading value here subscribes this composable, so toggling isSubmitting swaps the spinner
    // and text.
    if (isSubmitting.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = brandNavy
            )
        } else {
            // Only the text colour reacts to the URL: whitespace-only input such as "  " counts as
            // blank and still shows slate400.
            Text(
                text = "Completar Vinculación Manual",
                color = if (instanceUrlInput.value.isNotBlank()) brandNavy else slate400,
                fontWeight = FontWeight.SemiBold
            )
        }
}
