package com.welvono.companion.ui.screens.payments

import androidx.compose.runtime.MutableState
import com.welvono.companion.data.model.PaymentAdminItem

/**
 * Click handler that opens the receipt of [item] in the preview.
 */
private fun SelectReceiptAction(
    item: PaymentAdminItem,
    selectedReceiptUrl: MutableState<String?>
): () -> Unit = {
    selectedReceiptUrl.value = item.payment.receiptUrl
}
