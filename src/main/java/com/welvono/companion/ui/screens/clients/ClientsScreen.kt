/*
 * Keeps the query text and the last result list as remembered state. A tap on the search icon
 * trims the query, calls searchClients in the screen's coroutine scope and replaces the list.
 * Failures only toast and leave the previous results on screen. results starts as null, which
 * separates "not searched yet" from "searched, nothing found".
 */
package com.welvono.companion.ui.screens.clients

import android.widget.Toast
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welvono.companion.data.api.NetworkModule
import com.welvono.companion.data.model.ClientSummary
import com.welvono.companion.ui.theme.slate50
import com.welvono.companion.ui.theme.slate500
import com.welvono.companion.ui.theme.slate900
import kotlinx.coroutines.launch

/** Client search: the text typed is sent to searchClients and the matches are listed. */
@Composable
fun ClientsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<ClientSummary>?>(null) }

    // As a local function it reads the current query at call time. Each tap launches a new request
    // and none cancels an earlier one, so the response that arrives last sets the list.
    fun search() {
        // With no API service the search is skipped without any message.
        val api = NetworkModule.getApiService(context) ?: return
        scope.launch {
            try {
                // Only the trimmed text is sent, so a blank query goes out as an empty string.
                val response = api.searchClients(query.trim())
                // A successful response with no body is treated as an empty list, so it shows "Sin
                // resultados" instead of an empty screen.
                if (response.isSuccessful) results = response.body().orEmpty()
                else Toast.makeText(context, "No se pudo buscar (${response.code()})", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "Fallo de conexión: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    Column(Modifier.fillMaxSize().background(slate50).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = slate900) }
            Text("Clientes", color = slate900, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("Buscar cliente") },
            singleLine = true,
            trailingIcon = { IconButton(onClick = { search() }) { Icon(Icons.Default.Search, "Buscar") } },
            modifier = Modifier.fillMaxWidth()
        )
        // The message appears only after a search that returned nothing. Before any search results
        // is null, and the comparison with true is false.
        if (results?.isEmpty() == true) Text("Sin resultados", color = slate500)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by client id so rows keep their identity when a new search reorders them.
            // LazyColumn rejects duplicate keys, so ids must be unique within one response.
            items(results.orEmpty(), key = { it.id }) { client ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(client.fullName, color = slate900, fontWeight = FontWeight.Bold)
                        Text("${client.documentNumber} · ${client.phone}", color = slate500, style = MaterialTheme.typography.bodySmall)
                        Text(client.email, color = slate500, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
