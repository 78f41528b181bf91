/*
 * Shows the payments waiting for conciliation and lets the user approve or reject them. A launched
 * effect loads the list once from the API into remembered state, and the list, the rejection card
 * and the receipt view all read that state. Approving goes through PaymentsRepository and
 * rejecting calls the API directly. Both run on coroutines from the screen's scope, hold
 * isProcessingAction while they run, and on success remove the payment from the local list instead
 * of reloading it. While selectedReceiptUrl holds a URL, the receipt takes the screen in place of
 * the list.
 */
package com.welvono.companion.ui.screens.payments

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welvono.companion.data.api.NetworkModule
import com.welvono.companion.data.model.PaymentAdminItem
import com.welvono.companion.data.model.RejectPaymentRequest
import com.welvono.companion.data.repository.PaymentsRepository
import com.welvono.companion.ui.theme.slate50
import com.welvono.companion.ui.theme.slate500
import com.welvono.companion.ui.theme.slate900
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Payment conciliation: the pending payments, one card each, with their receipt, approval and
 * rejection. A receipt, when chosen, takes the whole screen until closed.
 */
@Composable
fun PaymentsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The shown list starts empty. The load replaces it, and approve and reject shrink it.
    val payments = remember { mutableStateOf<List<PaymentAdminItem>>(emptyList()) }
    // Starts true, so the empty-list message cannot appear before the first load has answered.
    val isLoading = remember { mutableStateOf(true) }
    // True while an approval or rejection is in flight; the confirm button is disabled on it.
    val isProcessingAction = remember { mutableStateOf(false) }
    val selectedReceiptUrl = remember { mutableStateOf<String?>(null) }
    // Id of the payment whose rejection card is open; null hides the card. rejectReason holds the
    // text typed into it.
    val rejectingPaymentId = remember { mutableStateOf<String?>(null) }
    val rejectReason = remember { mutableStateOf("") }

    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadPendingPayments(context, isLoading, payments) }

    // The early return skips the header and the list entirely, so only setting the URL back to
    // null brings them back.
    if (selectedReceiptUrl.value != null) {
        Card(Modifier.fillMaxSize().padding(16.dp), content = ReceiptPreview(selectedReceiptUrl))
        return
    }

    Column(Modifier.fillMaxSize().background(slate50).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = slate900) }
            Text("Conciliación de Pagos", color = slate900, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // Read once into a local, so the null check and the card use the same value.
        val rejectingId = rejectingPaymentId.value
        if (rejectingId != null) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Motivo del rechazo", fontWeight = FontWeight.Bold)
                    OutlinedTextField(value = rejectReason.value, onValueChange = { rejectReason.value = it }, modifier = Modifier.fillMaxWidth())
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // Cancel clears both the id and the text, so the next card opens blank.
                        TextButton(onClick = { rejectingPaymentId.value = null; rejectReason.value = "" }) { Text("Cancelar") }
                        // Disabled while the reason is blank or an action runs. reject checks the
                        // trimmed reason again, so a reason made only of spaces is never sent.
                        Button(
                            onClick = { reject(context, scope, isProcessingAction, payments, rejectingPaymentId, rejectReason) },
                            enabled = rejectReason.value.isNotBlank() && !isProcessingAction.value
                        ) { Text("Confirmar Rechazo") }
                    }
                }
            }
        }
        val items = payments.value
        // The message waits for the load to end; during the load an empty list shows nothing.
        if (items.isEmpty() && !isLoading.value) {
            Text("No hay pagos pendientes de aprobación", color = slate500)
        }
        // The count, keys and content types below are all built from the same items snapshot, so
        // they stay aligned.
        val itemContent = PaymentListItem(items, selectedReceiptUrl, context, scope, rejectingPaymentId, isProcessingAction, isLoading, payments)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(
                count = items.size,
                key = ItemKeyAt({ it.payment.id }, items),
                contentType = ItemContentTypeAt(NullContentType(), items),
                itemContent = itemContent
            )
        }
    }
}

/**
 * Returns at once when NetworkModule gives no API service.
 */
private suspend fun loadPendingPayments(context: Context, isLoading: MutableState<Boolean>, payments: MutableState<List<PaymentAdminItem>>) {
    val api = NetworkModule.getApiService(context) ?: return
    // finally resets the flag after a success, an HTTP error or an exception alike.
    isLoading.value = true
    try {
        val response = api.getPendingPayments()
        // A successful response with no body becomes an empty list. A failed status keeps the old
        // list and shows its code; for example, a 500 gives "No se pudieron cargar los pagos
        // (500)".
        if (response.isSuccessful) payments.value = response.body().orEmpty()
        else Toast.makeText(context, "No se pudieron cargar los pagos (${response.code()})", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Fallo de conexión: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        isLoading.value = false
    }
}

/**
 * Approves [paymentId] through PaymentsRepository, marks its invoice paid and drops it from the
 * list; a refused approval keeps it and says so, and an invoice left unpaid is reported.
 */
fun approve(
    context: Context,
    scope: CoroutineScope,
    isProcessingAction: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    payments: MutableState<List<PaymentAdminItem>>,
    paymentId: String
) {
    // The repository calls take an Activity. With any other context nothing happens, and
    // isProcessingAction is never set.
    val activity = context as? Activity ?: return
    isProcessingAction.value = true
    // Runs on the main dispatcher, so the state writes and toasts happen on the UI thread.
    scope.launch(Dispatchers.Main) {
        val result = PaymentsRepository.approvePayment(activity, paymentId)
        if (result.isSuccess) {
            // The invoice id is looked up before the filter below removes the payment; after that
            // it could not be found.
            val invoiceId = payments.value.firstOrNull { it.payment.id == paymentId }?.payment?.invoiceId
            // A failure here is only reported. The approval stands, and the payment still leaves
            // the list.
            PaymentsRepository.markInvoiceAsPaid(activity, invoiceId).onFailure {
                Toast.makeText(context, "Pago aprobado, pero la factura no se marcó como pagada: ${it.message}", Toast.LENGTH_LONG).show()
            }
            isLoading.value = true
            payments.value = payments.value.filter { it.payment.id != paymentId }
            isLoading.value = false
        } else {
            // A refused approval leaves the list unchanged.
            Toast.makeText(context, "No se pudo aprobar: ${result.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
        }
        // Reached on both branches, so the buttons unlock whatever the outcome.
        isProcessingAction.value = false
    }
}

/** Sends the rejection with its reason; on success the payment leaves the list. A blank reason is not sent. */
private fun reject(
    context: Context,
    scope: CoroutineScope,
    isProcessingAction: MutableState<Boolean>,
    payments: MutableState<List<PaymentAdminItem>>,
    rejectingPaymentId: MutableState<String?>,
    rejectReason: MutableState<String>
) {
    val paymentId = rejectingPaymentId.value ?: return
    // Trimmed, so "  tarde  " is sent as "tarde".
    val reason = rejectReason.value.trim()
    if (reason.isBlank()) return
    // These early returns all happen before isProcessingAction is set, so nothing stays locked
    // when they exit.
    val api = NetworkModule.getApiService(context) ?: return
    isProcessingAction.value = true
    scope.launch {
        try {
            val response = api.rejectPayment(paymentId, RejectPaymentRequest(reason))
            if (response.isSuccessful) {
                // Only on success are the card closed and the reason cleared. On failure both
                // stay, so the user can retry without retyping.
                payments.value = payments.value.filter { it.payment.id != paymentId }
                rejectingPaymentId.value = null
                rejectReason.value = ""
                Toast.makeText(context, "Pago rechazado", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "No se pudo rechazar (${response.code()})", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Fallo de conexión: ${e.message}", Toast.LENGTH_SHORT).show()
        } finally {
            // Unlocks after a success, an HTTP error or an exception alike.
            isProcessingAction.value = false
        }
    }
}
