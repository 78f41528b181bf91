/*
 * Loads the invoice list once when the screen enters composition, sending the device id stored by
 * PreferencesManager, and keeps the list in remembered state. null means not loaded yet or failed,
 * and an empty list means the server returned none. Each row with a non-blank invoiceUrl becomes
 * clickable and opens that link with an ACTION_VIEW intent.
 */
package com.welvono.companion.ui.screens.invoices

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welvono.companion.data.api.NetworkModule
import com.welvono.companion.data.model.MobileAgencyInvoiceDto
import com.welvono.companion.data.storage.PreferencesManager
import com.welvono.companion.ui.theme.slate50
import com.welvono.companion.ui.theme.slate500
import com.welvono.companion.ui.theme.slate900

/** The agency's invoices; one with a document link opens it in the browser. */
@Composable
fun InvoicesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var invoices by remember { mutableStateOf<List<MobileAgencyInvoiceDto>?>(null) }

    // Keyed on Unit, so the request runs once per entry into composition, not on every
    // recomposition. Leaving the screen cancels it together with the effect.
    LaunchedEffect(Unit) {
        // Without an API service the effect ends quietly and the list stays null, so neither rows
        // nor the empty message appear.
        val api = NetworkModule.getApiService(context) ?: return@LaunchedEffect
        try {
            val response = api.getInvoices(PreferencesManager(context).getDeviceId())
            // A successful response with no body becomes an empty list, which shows "No hay
            // facturas".
            if (response.isSuccessful) invoices = response.body().orEmpty()
            else Toast.makeText(context, "No se pudieron cargar las facturas (${response.code()})", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Fallo de conexión: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    Column(Modifier.fillMaxSize().background(slate50).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = slate900) }
            Text("Facturas", color = slate900, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // Only an empty list shows the message. While invoices is null, during loading or after an
        // error, the screen shows just the header.
        if (invoices?.isEmpty() == true) Text("No hay facturas", color = slate500)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // No key is given, so rows are identified by their position in the list.
            items(invoices.orEmpty()) { invoice ->
                val modifier = if (invoice.invoiceUrl.isBlank()) Modifier.fillMaxWidth() else Modifier.fillMaxWidth().clickable {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(invoice.invoiceUrl)))
                }
                Card(modifier) {
                    Column(Modifier.padding(12.dp)) {
                        Text("${invoice.invoiceNumber} · ${invoice.status}", color = slate900, fontWeight = FontWeight.Bold)
                        // A missing issue or due date shows a dash.
                        Text("Emitida ${invoice.issueDate ?: "—"} · Vence ${invoice.dueDate ?: "—"}", color = slate500, style = MaterialTheme.typography.bodySmall)
                        // Both amounts use %.2f with the default locale, so 1234.5 shows as
                        // 1234.50 or 1234,50 depending on the device.
                        Text("Total ${"%.2f".format(invoice.totalAmount)} · Pendiente ${"%.2f".format(invoice.residualAmount)}", color = slate500, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
