/*
 * Returns column content that fills its space with the selected receipt image and overlays a close
 * button on it. Both parts share the selectedReceiptUrl state. The image loads from the state's
 * current value, and the button clears it by setting it to null.
 */
package com.welvono.companion.ui.screens.payments

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.welvono.companion.ui.theme.slate900

/**
 * Card content showing the selected receipt full size, with a button that closes the preview.
 */
@Composable
fun ReceiptPreview(
    selectedReceiptUrl: MutableState<String?>
): @Composable ColumnScope.() -> Unit = {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Fit scales the receipt to fit inside the box while keeping its aspect ratio, so no part
        // of it is cropped.
        AsyncImage(
            model = selectedReceiptUrl.value,
            contentDescription = "Comprobante",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        // remember keeps a single lambda instance across recompositions. The lambda captures only
        // the state holder, so it always writes to the current state.
        val onClick = remember { { selectedReceiptUrl.value = null } }
        // The button is declared after the image inside the Box, so it is drawn on top of the
        // image.
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .clip(CircleShape)
                .background(slate900.copy(alpha = 0.6f)),
            content = {
                Icon(Icons.Default.Close, contentDescription = null)
            },
        )
    }
}
