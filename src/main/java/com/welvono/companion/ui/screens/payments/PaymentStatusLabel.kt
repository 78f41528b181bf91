/*
 * Shows a payment's status string as a small, padded amber label.
 */
package com.welvono.companion.ui.screens.payments

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welvono.companion.data.model.PaymentAdminItem
import com.welvono.companion.ui.theme.amber700

@Composable
private fun PaymentStatusLabel(item: PaymentAdminItem) {
    // The status is shown exactly as stored on the payment, with no mapping, so its wording comes
    // from the data.
    Text(
        text = item.payment.status,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = amber700,
        style = MaterialTheme.typography.labelSmall,
    )
}
