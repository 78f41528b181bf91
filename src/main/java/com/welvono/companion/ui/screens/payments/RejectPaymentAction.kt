package com.welvono.companion.ui.screens.payments

import androidx.compose.runtime.MutableState
import com.welvono.companion.data.model.PaymentAdminItem

/**
 * Click handler that marks [item] as the payment being rejected.
 */
private fun RejectPaymentAction(
    item: PaymentAdminItem,
    rejectingPaymentId: MutableState<String?>
): () -> Unit = {
    rejectingPaymentId.value = item.payment.id
}
