package com.example.restaurantpos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.Order

/**
 * A single open-ticket row's content: selectable summary, status chip,
 * charge/recall action and the ticket actions row.
 */
internal class TicketRowContent(
    private val order: Order,
    private val isOnline: Boolean,
    private val model: PosViewModel,
    private val onRecall: (Order) -> Unit,
    private val selected: MutableState<Set<String>>,
    private val isDarkSurface: Boolean,
    private val waitMins: Long,
    private val cashDialogOrder: MutableState<Order?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val transferTarget: MutableState<Order?>,
    private val voidPin: MutableState<String>,
    private val voidTarget: MutableState<Order?>
) {
    /**
     * Composes the row from the constructor values on every recomposition and keeps no state of
     * its own. Every user action either calls the model or writes into one of the caller-owned
     * MutableState holders (selected, cashDialogOrder, transferTarget, voidPin, voidTarget). What
     * happens after a holder changes is left to whoever reads it.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = PosSpace.md, vertical = PosSpace.sm)
        ) {
            // The top line puts the selectable summary on the left, where it takes all spare width
            // through weight. The total and status chip come next, then a single primary action
            // chosen by isOnline.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(PosSpace.sm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Selection is tracked by order id in a shared immutable Set, and each toggle
                    // assigns a new set so observers of selected.value see a change. Adding an id
                    // that is already present or removing one that is absent leaves the set
                    // unchanged, e.g. {"a"} + "a" is still {"a"}.
                    Checkbox(
                        checked = order.id in selected.value,
                        onCheckedChange = { checked ->
                            selected.value = if (checked) selected.value + order.id
                                            else selected.value - order.id
                        }
                    )
                    // The weight here lets this text column absorb any shortage of width, so its
                    // ellipsized lines shrink before the total, the chip or the action button lose
                    // room.
                    Column(modifier = Modifier.weight(1f)) {
                        // The heading is the table alone when splitGroup is blank or only
                        // whitespace. Otherwise the localized split group follows a middle dot,
                        // e.g. table "T4" with a non-blank group shows "T4 · " plus that group's
                        // text.
                        Text(
                            if (order.splitGroup.isNotBlank()) "${order.table} · ${localizedSplitGroup(order.splitGroup)}" else order.table,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // Customer details are shown for online orders only.
                        if (isOnline) {
                            // The phone part is appended only when it is not blank, so an order
                            // without a phone shows just the customer label and name, with no
                            // dangling separator.
                            Text(
                                "${tr("Customer")} ${order.customerName}" +
                                    if (order.customerPhone.isNotBlank()) " · ${tr("Phone")} ${order.customerPhone}" else "",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        // The party segment appears only for more than one guest, so a count of 0
                        // or 1 adds nothing, while 4 adds " · " plus tr("Party of 4"). The count
                        // is interpolated before tr is called, so tr receives a different string
                        // for each count.
                        val partyLine = if (order.guests > 1) " · ${tr("Party of ${order.guests}")}" else ""
                        // Joins order type, optional party size, time elapsed since createdAt and
                        // the formatted creation time with middle dots, then clips the result to
                        // one ellipsized line.
                        Text(
                            "${tr(order.orderType)}$partyLine · ${tr("Open for")} ${elapsed(order.createdAt)} · ${model.formatTime(order.createdAt)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // End alignment keeps the total and the chip flush right, whatever their widths.
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        money.format(order.total),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = PosTypography.moneyMedium
                    )
                    Spacer(Modifier.height(PosSpace.xs))
                    // The first matching branch wins, so an online ticket always shows "Online"
                    // whatever its wait. For an in-house ticket, waitMins of 50 gives "Long wait",
                    // 20 gives "In progress" and 14 gives "New", because 45 and 15 are inclusive
                    // lower bounds.
                    val (chipBg, chipFg, chipLabel) = when {
                        // The fixed-colour branches pair a translucent background with a
                        // foreground that switches on isDarkSurface. The other two branches take
                        // theme colours, which already follow the colour scheme.
                        isOnline -> Triple(Color(0xFF2E7D32).copy(alpha = 0.16f), if (isDarkSurface) Color(0xFF81C784) else Color(0xFF2E7D32), tr("Online"))
                        waitMins >= 45 -> Triple(MaterialTheme.colorScheme.errorContainer, MaterialTheme.colorScheme.onErrorContainer, tr("Long wait"))
                        waitMins >= 15 -> Triple(Color(0xFFFFA000).copy(alpha = 0.18f), if (isDarkSurface) Color(0xFFFFB74D) else Color(0xFF9C4D00), tr("In progress"))
                        else -> Triple(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.onSurfaceVariant, tr("New"))
                    }
                    // The chip background comes from the Surface colour, so the label Text only
                    // needs its foreground and padding.
                    Surface(shape = PosRadius.chipShape, color = chipBg) {
                        Text(chipLabel, modifier = Modifier.padding(horizontal = PosSpace.sm, vertical = PosSpace.xs), style = PosTypography.chipLabel, color = chipFg)
                    }
                }
                Spacer(Modifier.width(PosSpace.sm))
                // Online tickets get a charge action instead of Recall. It only stores the order
                // in cashDialogOrder, and it is disabled unless model.canCharge is true.
                if (isOnline) {
                    Button(
                        onClick = { cashDialogOrder.value = order },
                        modifier = Modifier.height(38.dp),
                        enabled = model.canCharge,
                        shape = PosRadius.buttonShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary
                        ),
                        contentPadding = PaddingValues(horizontal = PosSpace.md, vertical = 0.dp)
                    ) { Text(tr("Charge Now")) }
                } else {
                    // Recall has no permission gate in this row and hands the order straight to
                    // onRecall.
                    Button(
                        onClick = { onRecall(order) },
                        modifier = Modifier.height(38.dp),
                        shape = PosRadius.buttonShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary
                        ),
                        contentPadding = PaddingValues(horizontal = PosSpace.md, vertical = 0.dp)
                    ) { Text(tr("Recall")) }
                }
            }
            // The opener line appears only when savedBy has non-whitespace text, so rows without
            // it stay one line shorter.
            if (order.savedBy.isNotBlank()) {
                Text(
                    "${tr("Opened by")} ${order.savedBy}",
                    modifier = Modifier.padding(top = PosSpace.xs),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The action row is right-aligned under the summary, with Void / Refund always last,
            // so it sits in the same place on online and in-house rows.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = PosSpace.xs),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Reserve, cancel and move are offered for non-online tickets only.
                if (!isOnline) {
                    // Reserve addresses the table by its name, not by the order id, and this row
                    // applies no permission check to it.
                    OutlinedButton(
                        onClick = { model.setTableStatus(order.table, com.example.restaurantpos.data.TableStatus.RESERVED) },
                        modifier = Modifier.height(36.dp),
                        contentPadding = PaddingValues(horizontal = PosSpace.md, vertical = 0.dp),
                        shape = PosRadius.buttonShape,
                        border = BorderStroke(1.dp, posHairlineColor())
                    ) { Text(tr("Reserve")) }
                    Spacer(Modifier.width(PosSpace.sm))
                    // Cancel passes the row's coroutine scope and Android context to the model,
                    // and no enabled condition is applied here.
                    OutlinedButton(
                        onClick = { model.cancelOrder(order, scope = scope, context = context) },
                        modifier = Modifier.height(36.dp),
                        contentPadding = PaddingValues(horizontal = PosSpace.md, vertical = 0.dp),
                        shape = PosRadius.buttonShape,
                        border = BorderStroke(1.dp, posHairlineColor())
                    ) { Text(tr("Cancel")) }
                    Spacer(Modifier.width(PosSpace.sm))
                    // Move is available to anyone who can manage the floor
                    // or take payment.
                    OutlinedButton(
                        onClick = { transferTarget.value = order },
                        modifier = Modifier.height(36.dp),
                        enabled = model.canManageFloor || model.canCharge,
                        contentPadding = PaddingValues(horizontal = PosSpace.md, vertical = 0.dp),
                        shape = PosRadius.buttonShape,
                        border = BorderStroke(1.dp, posHairlineColor())
                    ) { Text(tr("Move")) }
                    // This trailing spacer sits inside the non-online branch, so online rows show
                    // Void / Refund alone, without a leading gap.
                    Spacer(Modifier.width(PosSpace.sm))
                }
                // voidPin is cleared before voidTarget is set, so a PIN typed for an earlier void
                // is not carried over to this order. The button is enabled when the user can
                // refund or can manage users.
                OutlinedButton(
                    onClick = {
                        voidPin.value = ""
                        voidTarget.value = order
                    },
                    modifier = Modifier.height(36.dp),
                    enabled = model.canRefund || model.canManageUsers,
                    contentPadding = PaddingValues(horizontal = PosSpace.md, vertical = 0.dp),
                    shape = PosRadius.buttonShape,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    border = BorderStroke(1.dp, posHairlineColor())
                ) {
                    Text(tr("Void / Refund"))
                }
            }
        }
    }
}
