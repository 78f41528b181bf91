/*
 * Draws one passenger row in a check-in trip detail: a tinted badge tile, the passenger's name,
 * document and meeting-point/unit lines, and an action button on the right. The caller supplies
 * the passenger, the trip detail and shared MutableState holders. The row reads operatingPassenger
 * and isBoarded only for display. It passes the other holders, together with detail, context and
 * scope, to a SelectPassengerAction, which becomes the button's click handler. Content reads
 * operatingPassenger.value during composition, so the row recomposes when that value changes, and
 * the button's enabled state tracks whichever passenger is being processed.
 */
package com.welvono.companion.ui.screens.checkin

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvono.companion.data.model.CheckinPassengerItem
import com.welvono.companion.data.model.CheckinTripDetailResponse
import com.welvono.companion.ui.theme.slate100
import com.welvono.companion.ui.theme.slate400
import com.welvono.companion.ui.theme.slate500
import com.welvono.companion.ui.theme.slate900
import com.welvono.companion.ui.theme.successGreen
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState holders belong to the caller and may be shared by many rows. isBoarded is a
 * plain value fixed for each instance, so a new boarding status shows only when the row is built
 * again with the new flag.
 */
class PassengerRowContent(
    private val passenger: CheckinPassengerItem,
    private val detail: CheckinTripDetailResponse,
    private val context: Context,
    private val scope: CoroutineScope,
    private val isBoarded: Boolean,
    private val operatingPassenger: MutableState<String?>,
    private val currentStage: MutableState<CheckinStage>,
    private val selectedTripId: MutableState<String?>,
    private val isLoadingDetail: MutableState<Boolean>,
    private val tripDetail: MutableState<CheckinTripDetailResponse?>
) {

    @Composable
    fun Content() {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text block all the width left after the spacer and button, so a
            // long name is cut with an ellipsis instead of pushing the button out of the row.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    modifier = Modifier.size(42.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = if (isBoarded) successGreen.copy(alpha = 0.15f) else slate100
                ) {
                    PassengerBadge(passenger, isBoarded)
                }
                Spacer(modifier = Modifier.width(10.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = passenger.fullName,
                        color = slate900,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // Unlike the name line and the meeting line, this line sets no maxLines, so a
                    // long document number wraps onto further lines.
                    Text(
                        text = "${passenger.documentKind} ${passenger.documentNumber}",
                        color = slate500,
                        fontSize = 11.sp
                    )
                    Text(
                        text = "📍 ${passenger.meetingPointName} • 🚌 ${passenger.unitName}",
                        color = slate400,
                        fontSize = 10.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The button stays disabled while an operation on this passenger is in progress
            val isOperating = operatingPassenger.value == passenger.id
            // The action is rebuilt only when detail, context, scope or passenger changes. The
            // MutableState holders are not keys, so a remembered action keeps the holder instances
            // it was first built with.
            val onClick = remember(detail, context, scope, passenger) {
                SelectPassengerAction(
                    detail, passenger, context, currentStage, scope,
                    selectedTripId, operatingPassenger, isLoadingDetail, tripDetail
                )
            }
            // The same isBoarded flag sets both this container color and the badge tile color
            // above, so the two always agree.
            Button(
                onClick = onClick,
                enabled = !isOperating,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isBoarded) successGreen else MaterialTheme.colorScheme.primary
                ),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
            ) {
                ButtonLabel(isOperating, isBoarded)
            }
        }
    }
}
