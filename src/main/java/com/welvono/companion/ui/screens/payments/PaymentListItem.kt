/*
 * Builds the per-index content lambda for a lazy list of payments. Each call looks up items[index]
 * and draws that payment inside a full-width card with 16 dp rounded corners, the theme surface
 * color and 2 dp elevation. items[index] throws when the index is out of range, so the lazy list's
 * item count has to come from this same list.
 */
package com.welvono.companion.ui.screens.payments

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welvono.companion.data.model.PaymentAdminItem
import kotlinx.coroutines.CoroutineScope

/**
 * Lazy list item content: a card for the payment at the given index.
 */
@Composable
fun PaymentListItem(
    items: List<PaymentAdminItem>,
    selectedReceiptUrl: MutableState<String?>,
    context: Context,
    scope: CoroutineScope,
    rejectingPaymentId: MutableState<String?>,
    isProcessingAction: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    payments: MutableState<List<PaymentAdminItem>>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // Each state holder is passed through as the same object rather than a copy of its value.
        // Any change made inside this content therefore reaches the screen that owns these states.
        ConciliationItemContent(
            item = item,
            selectedReceiptUrl = selectedReceiptUrl,
            context = context,
            scope = scope,
            rejectingPaymentId = rejectingPaymentId,
            isProcessingAction = isProcessingAction,
            isLoading = isLoading,
            payments = payments
        )
    }
}
