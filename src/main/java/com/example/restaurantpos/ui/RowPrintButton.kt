/*
 * Renders a small outlined button that prints one ticket's receipt through printOrderReceipt,
 * using the caller's coroutine scope. After the print it relabels itself from Print to Reprint.
 * The printed flag is kept only in composition state and is never read from the order.
 */
package com.example.restaurantpos.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.Order
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Prints the ticket's receipt; once printed, the button reads Reprint. */
@Composable
fun RowPrintButton(ticket: Order, vm: PosViewModel, scope: CoroutineScope, context: Context, modifier: Modifier = Modifier) {
    // The state is keyed by ticket.id, so a row that is reused for another ticket starts again at
    // Print. The flag is set only after printOrderReceipt returns, so a print that throws leaves
    // it false.
    var printed by remember(ticket.id) { mutableStateOf(false) }
    OutlinedButton(
        onClick = { scope.launch { printOrderReceipt(vm, ticket, context); printed = true } },
        shape = PosRadius.buttonShape,
        border = BorderStroke(1.dp, posHairlineColor()),
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
    ) { Text(if (printed) tr("Reprint") else tr("Print"), style = MaterialTheme.typography.labelSmall) }
}
