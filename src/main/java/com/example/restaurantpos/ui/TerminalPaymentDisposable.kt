/*
 * Runs a card charge on the configured payment terminal inside a dialog and keeps the customer
 * display in step with it. When the dialog enters composition the display switches to PAYING, and
 * the TerminalPaymentDisposable returned from that effect switches it back to ORDERING on leaving,
 * unless the shared response state holds an approved result. The charge lambda launches
 * PaymentTerminalClient.processSale, stores its result in that state, and then calls onApproved
 * after a short pause, shows the decline text, or leaves an indeterminate result for the clerk to
 * settle. Physical terminals charge at once, while the simulator waits for a button.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.CustomerDisplayHub
import com.example.restaurantpos.data.CustomerDisplayMode
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.net.PaymentTerminalClient
import com.example.restaurantpos.net.TerminalTransactionRequest
import com.example.restaurantpos.net.TerminalTransactionResponse
import com.example.restaurantpos.net.TerminalType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reads the same MutableState the dialog writes, so dispose sees the latest result rather than one
 * captured when the effect started.
 */
private class TerminalPaymentDisposable(
    private val response: MutableState<TerminalTransactionResponse?>,
) : DisposableEffectResult {
    // Unless the terminal approved the payment, the customer display returns to ordering.
    override fun dispose() {
        // A null response (never charged), a decline and an indeterminate result all fall through,
        // so only an approved response keeps the display as it is.
        if (response.value?.approved == true) return
        // copy changes only the mode and keeps every other field of the current display state.
        CustomerDisplayHub.update(CustomerDisplayHub.current().copy(mode = CustomerDisplayMode.ORDERING))
    }
}

/**
 * Charges amount (plus tip) on the payment terminal from settings. Physical terminals start at
 * once; the simulator waits for a button. onApproved gets the approved response, whose
 * displayDescription is the payment-method text; a decline shows its message and leaves the
 * order unpaid.
 */
@Composable
fun TerminalPaymentDialog(
    amount: Double,
    invoiceNo: String,
    tip: Double = 0.0,
    clerkId: String = "",
    settings: PosSettings,
    onApproved: (TerminalTransactionResponse) -> Unit,
    onDismiss: () -> Unit
) {
    val terminalType = TerminalType.fromId(settings.paymentTerminalType)
    val scope = rememberCoroutineScope()
    // Kept as a plain MutableState instead of a delegated var so it can be handed to
    // TerminalPaymentDisposable.
    val response = remember { mutableStateOf<TerminalTransactionResponse?>(null) }
    // Starts true for physical terminals, so the spinner shows and dismissal is blocked even
    // before LaunchedEffect has started the charge.
    var isProcessing by remember { mutableStateOf(terminalType != TerminalType.SIMULATOR) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // The Unit key makes this run once each time the dialog enters composition.
    DisposableEffect(Unit) {
        CustomerDisplayHub.update(CustomerDisplayHub.current().copy(mode = CustomerDisplayMode.PAYING))
        TerminalPaymentDisposable(response)
    }

    // Each call, whether the first or a retry, clears the error and launches a new coroutine in
    // the dialog's scope.
    val charge = {
        isProcessing = true
        errorMessage = null
        scope.launch {
            val r = PaymentTerminalClient.processSale(
                settings.paymentTerminalIp, settings.paymentTerminalPort, terminalType,
                TerminalTransactionRequest(invoiceNo, amount, tip, clerkId),
                settings.paymentTerminalTimeoutSec, settings.paymentTerminalAuthKey, settings.paymentTerminalRegisterId
            )
            // Cleared before the response is stored, so the when below moves from the spinner
            // straight to the result branch.
            isProcessing = false
            response.value = r
            if (r.approved) {
                // This runs in a scope tied to the composition, so if the dialog leaves
                // composition during the pause, onApproved is not called.
                delay(800) // show the approved state briefly before completing
                onApproved(r)
            } else if (!r.indeterminate) {
                errorMessage = r.displayDescription
            }
        }
    }
    // Keyed on Unit, so the automatic charge starts only once per composition.
    LaunchedEffect(Unit) { if (terminalType != TerminalType.SIMULATOR) charge() }

    val r = response.value
    // onDismissRequest is ignored while a charge is in flight.
    AlertDialog(
        onDismissRequest = { if (!isProcessing) onDismiss() },
        title = { Text(tr("Terminal Charge")) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Shows the sum, for example 20.0 plus a 3.5 tip is shown as $23.50.
                Text("\$${"%.2f".format(amount + tip)}", style = MaterialTheme.typography.headlineLarge)
                // Branch order matters: processing wins over any old response, then approved, then
                // indeterminate. A declined physical charge matches no branch and shows only the
                // error and Retry below.
                when {
                    isProcessing -> {
                        CircularProgressIndicator()
                        Text(tr("Waiting for card presentation on terminal…"))
                    }
                    r != null && r.approved -> {
                        Text(tr("Approved!"), style = MaterialTheme.typography.titleLarge)
                        Text(r.displayDescription)
                        // Shown only when the terminal reports more tip than was requested.
                        if (r.tipAmount > tip) Text(tr("Tip added on terminal: ") + "\$${"%.2f".format(r.tipAmount)}")
                    }
                    r != null && r.indeterminate -> {
                        Text(tr("Result unknown — the terminal may have already charged the card."), color = MaterialTheme.colorScheme.error)
                        Text(tr("Check the terminal (balance or last transaction), then choose:"))
                        Button(onClick = { charge() }, modifier = Modifier.fillMaxWidth()) { Text(tr("No charge on terminal — retry")) }
                        // Records the requested amounts, not the terminal's, and marks the
                        // response approved.
                        OutlinedButton(
                            onClick = { onApproved(r.copy(approved = true, baseAmount = amount, tipAmount = tip, totalAmount = amount + tip)) },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(tr("Accept and record the requested amount")) }
                    }
                    terminalType == TerminalType.SIMULATOR -> {
                        Text(tr("VIRTUAL POS TERMINAL"))
                        Text(tr("Please tap, insert or swipe card on reader"))
                        Button(onClick = { charge() }, modifier = Modifier.fillMaxWidth()) { Text(tr("Simulate Tap (No Tip)")) }
                        // The decline is produced locally with code "05" and no terminal call.
                        // Simulate Tap stays visible, so no Retry button is needed.
                        OutlinedButton(
                            onClick = { errorMessage = TerminalTransactionResponse(false, "05", "").displayDescription },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(tr("Simulate Card Decline")) }
                    }
                }
                // Hidden while a charge is running, so a retry's spinner replaces the old message.
                if (errorMessage != null && !isProcessing) {
                    Text(errorMessage!!, color = MaterialTheme.colorScheme.error)
                    if (terminalType != TerminalType.SIMULATOR) {
                        Button(onClick = { charge() }, modifier = Modifier.fillMaxWidth()) { Text(tr("Retry")) }
                    }
                }
            }
        },
        confirmButton = {
            if (!isProcessing && r?.approved != true) {
                // Hidden while processing and after approval.
                OutlinedButton(onClick = onDismiss) { Text(tr("Cancel / Fallback to Manual")) }
            }
        }
    )
}
