package com.welvono.companion.ui.screens.payments

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welvono.companion.data.model.PaymentAdminItem
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler that approves the payment of [item].
 */
private fun ApprovePaymentAction(
    item: PaymentAdminItem,
    context: Context,
    scope: CoroutineScope,
    isProcessingAction: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    payments: MutableState<List<PaymentAdminItem>>
): () -> Unit = {
    approve(
        context,
        scope,
        isProcessingAction,
        isLoading,
        payments,
        item.payment.id
    )
}
