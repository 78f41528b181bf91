/*
 * Renders one pending payment as a card inside a column: amount and currency, a pending-approval
 * badge, client and method/reference lines, an optional receipt link, and reject and approve
 * buttons. All state lives in MutableState holders owned by the caller, and the card only writes
 * to them. Tapping the receipt link sets selectedReceiptUrl and Reject sets rejectingPaymentId,
 * leaving the preview and the rejection flow to whoever reads those holders. Approve sets
 * isProcessingAction, calls approvePayment and then markInvoiceAsPaid on the repository, and when
 * approval succeeds removes the item from payments by its id.
 */
package com.welvono.companion.ui.screens.payments

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welvono.companion.R
import com.welvono.companion.data.model.PaymentAdminItem
import com.welvono.companion.data.repository.PaymentsRepository
import com.welvono.companion.ui.theme.amber50
import com.welvono.companion.ui.theme.emerald700
import com.welvono.companion.ui.theme.red500
import com.welvono.companion.ui.theme.slate500
import com.welvono.companion.ui.theme.slate700
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The context must be an Activity for approval to run. With any other context the approve
 * coroutine only clears isProcessingAction, so the press has no visible effect.
 */
@Composable
fun ColumnScope.ConciliationItemContent(
    item: PaymentAdminItem,
    selectedReceiptUrl: MutableState<String?>,
    context: Context,
    scope: CoroutineScope,
    rejectingPaymentId: MutableState<String?>,
    isProcessingAction: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    payments: MutableState<List<PaymentAdminItem>>,
) {
    Column(Modifier.padding(16.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Amount and currency are joined with one space. An amount of 150 with currency USD
            // shows as "150 USD".
            Text(
                "${item.payment.amount} ${item.payment.currency}",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.titleLarge,
            )
            // The badge text is fixed and does not read any status from the payment, so every card
            // drawn here shows as pending.
            Surface(shape = RoundedCornerShape(8.dp), color = amber50) {
                Text(
                    stringResource(R.string.pend_aprob),
                    Modifier.padding(4.dp),
                    color = slate500,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // A null contactName falls back to the fixed "Sin nombre" placeholder.
        Text(
            "Cliente: " + (item.contactName ?: "Sin nombre"),
            color = slate700,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        // A null method falls back to "Transferencia" and a null reference to "S/R". The middle
        // dot separates the two parts on one line.
        Text(
            "M\u00e9todo: " + (item.method?.name ?: "Transferencia") + " \u00b7 Ref: " + (item.payment.reference ?: "S/R"),
            color = slate500,
            style = MaterialTheme.typography.labelSmall,
        )
        val receiptUrl = item.payment.receiptUrl
        // The link appears only for a non-null, non-blank URL. The click handler re-reads
        // item.payment.receiptUrl, which is the same value checked here.
        if (!receiptUrl.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            // Tapping the attachment opens the receipt preview
            Row(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.05f))
                    .clickable { selectedReceiptUrl.value = item.payment.receiptUrl }
                    .padding(10.dp, 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Image, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(6.dp))
                Text(
                    "Ver Comprobante Adjunto",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Reject only records which payment id is being rejected. No repository call is made
            // from this card.
            OutlinedButton(
                onClick = { rejectingPaymentId.value = item.payment.id },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = red500),
            ) {
                Text("Rechazar")
            }
            // isProcessingAction is set to true synchronously in the click handler, before the
            // coroutine starts. The caller therefore sees the busy state at once.
            Button(
                onClick = {
                    isProcessingAction.value = true
                    scope.launch(Dispatchers.Main) {
                        // The safe cast means a context that is not an Activity skips both
                        // repository calls entirely.
                        val activity = context as? Activity
                        if (activity != null) {
                            val result = PaymentsRepository.approvePayment(activity, item.payment.id)
                            // If approvePayment fails, nothing is reported, the item stays in the
                            // list, and only the processing flag is cleared.
                            if (result.isSuccess) {
                                // The invoice is marked paid only after the approval call reports
                                // success. The payment is approved either way, so the item is
                                // removed; an invoice left unpaid is reported.
                                PaymentsRepository.markInvoiceAsPaid(activity, item.payment.invoiceId).onFailure {
                                    activity.runOnUiThread {
                                        Toast.makeText(context, "Pago aprobado, pero la factura no se marcó como pagada: ${it.message}", Toast.LENGTH_LONG).show()
                                    }
                                }
                                // isLoading is raised and lowered around the list update in the
                                // same main-thread block, with no suspension point between the two
                                // writes.
                                isLoading.value = true
                                // Filtering by id drops every entry with this payment's id,
                                // including duplicates. Assigning the new list to payments.value
                                // is what notifies observers of the change.
                                payments.value = payments.value.filter { it.payment.id != item.payment.id }
                                isLoading.value = false
                            }
                        }
                        // Runs after both the success and the failure branch, and also when the
                        // context was not an Activity. The flag is therefore cleared on every path
                        // that completes normally.
                        isProcessingAction.value = false
                    }
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = emerald700),
            ) {
                Text("Aprobar")
            }
        }
    }
}
