/*
 * Shows a dialog where staff enter an online payment amount for an order. The typed text is kept
 * as local state and passed back as a number through onConfirm. Edits are filtered so only digits
 * and one decimal point reach the state. Cancel and dismissing from outside both call onDismiss.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The dialog keeps no visibility state, so the caller must close it after onConfirm or onDismiss.
 */
@Composable
fun OnlineCashDialog(
    orderNo: String,
    initial: String,
    onDismiss: () -> Unit,
    onConfirm: (Double) -> Unit
) {
    // Keyed on initial: a new initial from the caller resets the field and drops any edit in
    // progress.
    var value by remember(initial) { mutableStateOf(initial) }

    AlertDialog(
        onDismissRequest = onDismiss,
        shape = PosRadius.cardShape,
        title = { PosDialogTitle("Online / Zeller Amount") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // The order number is shown only as a caption and is not passed to onConfirm.
                Text(orderNo, style = MaterialTheme.typography.bodySmall)

                OutlinedTextField(
                    value = value,
                    onValueChange = {
                        // Accept only digits with at most one decimal point
                        if (it.all { ch -> ch.isDigit() || ch == '.' } && it.count { ch -> ch == '.' } <= 1) {
                            // Rejected edits leave value unchanged, so "1.2.3" or "1a" never
                            // appear. An empty field or a lone "." still passes, and Save then
                            // sends 0.0.
                            value = it
                        }
                    },
                    label = { Text("Amount") },
                    singleLine = true,
                    shape = PosRadius.buttonShape
                                    )
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(value.toDoubleOrNull() ?: 0.0) },
                shape = PosRadius.buttonShape,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
            ) {
                Text("Save")
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
                shape = PosRadius.buttonShape,
                border = BorderStroke(1.dp, posHairlineColor())
            ) { Text("Cancel", color = MaterialTheme.colorScheme.primary) }
        },
    )
}

/** A dialog's title line. */
@Composable
fun PosDialogTitle(text: String) {
    Text(tr(text), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
}
