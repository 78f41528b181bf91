/*
 * Renders one active transfer as a rounded, bordered card row inside a lazy list, with a location
 * badge, a text column and a "Go" button. The card surface and the Go button each run the same
 * onCheckIn callback. The text column shows only those optional fields of ActiveTransferSummary
 * that are non-null, so a card can shrink to just its title line. The function is declared on
 * LazyItemScope, so it can only be called from inside a lazy list item block.
 */
package com.welvono.companion.ui.screens.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welvono.companion.data.model.ActiveTransferSummary
import com.welvono.companion.ui.theme.emerald50
import com.welvono.companion.ui.theme.emerald500
import com.welvono.companion.ui.theme.emerald600
import com.welvono.companion.ui.theme.slate200
import com.welvono.companion.ui.theme.slate400
import com.welvono.companion.ui.theme.slate800

@Composable
internal fun LazyItemScope.ActiveTransferCardItem(
    item: ActiveTransferSummary,
    onCheckIn: () -> Unit
) {
    Surface(
        color = Color.White,
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, slate200),
        shadowElevation = 2.dp,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckIn() }
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(color = emerald50, shape = RoundedCornerShape(10.dp), modifier = Modifier.size(42.dp)) {
                Box(contentAlignment = Alignment.Center) {
                    // The icon passes null as its content description, so accessibility services
                    // treat it as decorative; the other icons in this card do the same.
                    Icon(Icons.Default.LocationOn, null, tint = emerald600, modifier = Modifier.size(22.dp))
                }
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column all the width left after the badge, the spacers and
            // the button, which pushes the button to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // The pickup location is the title when it is present; otherwise the confirmation
                // code is shown, and maxLines = 1 keeps the title to a single line.
                Text(item.pickupLocation ?: item.confirmationCode, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold, color = slate800, maxLines = 1)
                // The drop-off line and its spacer appear only when dropoffLocation is non-null.
                item.dropoffLocation?.let {
                    Spacer(Modifier.height(2.dp))
                    Text(it, style = MaterialTheme.typography.bodySmall, color = slate400, maxLines = 1)
                }
                Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    item.pickupDatetime?.let {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.AccessTime, null, tint = slate400, modifier = Modifier.size(12.dp))
                            Spacer(Modifier.width(2.dp))
                            // Only the first ten characters of pickupDatetime are shown; a shorter
                            // string is shown whole.
                            Text(it.take(10), style = MaterialTheme.typography.labelSmall, color = slate400)
                        }
                    }
                    // The vehicle chip appears when either field is set, and vehicleType is
                    // preferred over carClass, so the empty-string fallback is never reached
                    // inside this branch.
                    if (item.vehicleType != null || item.carClass != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.DirectionsCar, null, tint = slate400, modifier = Modifier.size(12.dp))
                            Spacer(Modifier.width(2.dp))
                            Text(item.vehicleType ?: item.carClass ?: "", style = MaterialTheme.typography.labelSmall, color = slate400)
                        }
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            // This clickable gives the button its own tap target with the same onCheckIn action as
            // tapping anywhere else on the card.
            Surface(
                color = emerald500,
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.clickable { onCheckIn() }
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Go", color = Color.White, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(3.dp))
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = Color.White, modifier = Modifier.size(12.dp))
                }
            }
        }
    }
}
