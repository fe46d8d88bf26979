/*
 * Shows a dialog that reverses an earlier card payment on a payment terminal, either as a void or
 * as a refund, and reports the outcome. Three pieces of state (processing flag, last terminal
 * response, error text) decide which panel is drawn: the simulator buttons, a spinner, the
 * approved view, and an error card with a retry button. Every attempt goes through executeReverse,
 * which updates that state through callbacks and calls PaymentTerminalClient in a coroutine.
 * Physical terminals start a reversal as soon as the dialog opens. The simulator waits for a
 * button press.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.net.PaymentTerminalClient
import com.example.restaurantpos.net.TerminalRefundRequest
import com.example.restaurantpos.net.TerminalTransactionResponse
import com.example.restaurantpos.net.TerminalType
import com.example.restaurantpos.net.TerminalVoidRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * isVoid picks which PaymentTerminalClient call is made. onApproved runs only after an approved
 * response and a short pause, and onDismiss runs only from the Close button or from a dismiss
 * request while nothing is in flight.
 */
@Composable
fun TerminalRefundDialog(
    amount: Double,
    invoiceNo: String,
    authCode: String = "",
    refNum: String = "",
    isVoid: Boolean = true, // True for void, false for refund
    settings: PosSettings,
    onApproved: (TerminalTransactionResponse) -> Unit,
    onDismiss: () -> Unit
) {
    // Looked up again on every recomposition from the id stored in settings. It decides whether
    // the dialog starts automatically or shows the simulator buttons.
    val terminalType = TerminalType.fromId(settings.paymentTerminalType)
    // Terminal calls are launched in this scope. Compose cancels it when the dialog leaves
    // composition, which also cancels any call still running.
    val scope = rememberCoroutineScope()

    // Starts as true for physical terminals so the spinner is drawn on the first frame, before
    // LaunchedEffect has started the call. The simulator starts as false so its buttons are shown.
    var isProcessing by remember { mutableStateOf(terminalType != TerminalType.SIMULATOR) }
    // Holds the last result, whether approved or declined. Null means no attempt has finished yet.
    var terminalResponse by remember { mutableStateOf<TerminalTransactionResponse?>(null) }
    // Set from a declined response's text or by the simulator's decline button. executeReverse
    // clears it at the start of each attempt.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Auto-start processing on launch for physical terminals
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once when the dialog enters composition. Later
        // changes to the parameters do not start a second reversal.
        if (terminalType != TerminalType.SIMULATOR) {
            // Launches in the remembered scope rather than in the effect's own coroutine, so this
            // block returns at once. The call then follows the same path as the retry button.
            executeReverse(
                scope = scope,
                setProcessing = { isProcessing = it },
                setError = { errorMessage = it },
                isVoid = isVoid,
                settings = settings,
                terminalType = terminalType,
                invoiceNo = invoiceNo,
                authCode = authCode,
                refNum = refNum,
                amount = amount,
                onApproved = onApproved,
                setResponse = { terminalResponse = it }
            )
        }
    }

    // The title follows isVoid, and so does the approved view below.
    val titleText = tr(if (isVoid) "Terminal Void" else "Terminal Refund")

    // Dismiss requests are ignored while a call is in flight, so neither the back button nor a tap
    // outside can close the dialog mid-transaction.
    AlertDialog(
        onDismissRequest = { if (!isProcessing) onDismiss() },
        title = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                Text(titleText)
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The simulator panel shows whenever the simulator is selected, nothing is
                // processing and no approved response exists. After a decline it therefore comes
                // back with the error card under it.
                if (terminalType == TerminalType.SIMULATOR && !isProcessing && (terminalResponse == null || !terminalResponse!!.approved)) {
                    // Virtual Simulator POS Screen
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B)),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                tr("VIRTUAL POS TERMINAL"),
                                style = MaterialTheme.typography.labelSmall,
                                color = Color(0xFF94A3B8),
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                            // Formats with two decimals, so an amount of 12.5 shows as $12.50.
                            Text("\$${"%.2f".format(amount)}", style = MaterialTheme.typography.displaySmall, color = Color(0xFFF87171), fontWeight = FontWeight.Black)
                            Text(tr("Reverse original transaction on card reader"), style = MaterialTheme.typography.bodySmall, color = Color(0xFFCBD5E1), textAlign = TextAlign.Center)
                            // The reference line appears only if at least one value is present. A
                            // blank value is shown as N/A, so an auth code of A1 with no reference
                            // reads "Auth: A1 · Ref: N/A".
                            if (authCode.isNotBlank() || refNum.isNotBlank()) {
                                Text(
                                    text = "Auth: ${authCode.ifBlank { "N/A" }} · Ref: ${refNum.ifBlank { "N/A" }}",
                                    color = Color(0xFF94A3B8),
                                    fontFamily = FontFamily.Monospace,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }

                            // The approve button sends a real executeReverse call with the
                            // simulator terminal type. The decline button only sets local error
                            // text and never contacts PaymentTerminalClient.
                            Spacer(modifier = Modifier.height(4.dp))

                            // Success
                            Button(
                                onClick = {
                                    executeReverse(scope, { isProcessing = it }, { errorMessage = it }, isVoid, settings, terminalType, invoiceNo, authCode, refNum, amount, onApproved) { terminalResponse = it }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error, contentColor = MaterialTheme.colorScheme.onError)
                            ) {
                                Text("Simulate Approved")
                            }

                            // Fail / Declined
                            OutlinedButton(
                                onClick = {
                                    errorMessage = "Terminal Void Declined: Batch already settled (批次已结，需发起退款)"
                                },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFF87171))
                            ) {
                                // After a simulated decline, isProcessing stays false, so both the
                                // simulator panel and the error card with Retry are visible.
                                Text("Simulate Declined / Error")
                            }
                        }
                    }
                } else if (isProcessing) {
                    // Processing state
                    Column(
                        modifier = Modifier.padding(vertical = 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // Spinner panel, drawn between the start of executeReverse and the arrival
                        // of the result.
                        Box(
                            modifier = Modifier
                                .size(72.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.4f)),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(48.dp),
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                        Text("\$${"%.2f".format(amount)}", style = MaterialTheme.typography.headlineLarge, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                        Text(tr("Communicating with payment terminal to reverse charge…"), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                        // Shows the terminal's title and the ip:port from settings that the call
                        // is sent to.
                        Text("${terminalType.title} · ${settings.paymentTerminalIp}:${settings.paymentTerminalPort}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                } else if (terminalResponse != null && terminalResponse!!.approved) {
                    // Success state
                    Column(
                        modifier = Modifier.padding(vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Visible during executeReverse's 800 ms pause, before onApproved runs.
                        Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(56.dp), tint = Color(0xFF10B981))
                        Text(tr(if (isVoid) "Void Approved!" else "Refund Approved!"), style = MaterialTheme.typography.titleLarge, color = Color(0xFF10B981), fontWeight = FontWeight.Bold)
                        // The whole string is run through format, so a blank auth code and an
                        // amount of 8.0 give "Auth: OK · $8.00".
                        Text("Auth: ${terminalResponse!!.authCode.ifBlank { "OK" }} · \$%.2f".format(amount), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                    }
                }

                // Error view
                if (errorMessage != null && !isProcessing) {
                    // Drawn under whichever panel is current, but only when a call is not in
                    // flight. It therefore disappears as soon as Retry sets processing back to
                    // true.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.5f))
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.Error, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                            Text(errorMessage!!, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                        }
                    }
                    // Repeats the reversal with exactly the same invoice, codes and amount.
                    // executeReverse clears the error before the new attempt starts.
                    Button(
                        onClick = {
                            executeReverse(scope, { isProcessing = it }, { errorMessage = it }, isVoid, settings, terminalType, invoiceNo, authCode, refNum, amount, onApproved) { terminalResponse = it }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(0.dp)
                    ) {
                        Text("Retry")
                    }
                }
            }
        },
        confirmButton = {
            if (!isProcessing) {
                // Hidden while processing, which together with the dismiss guard keeps the dialog
                // open until the terminal answers.
                OutlinedButton(
                    onClick = onDismiss,
                    shape = RoundedCornerShape(0.dp)
                ) {
                    Text("Close")
                }
            }
        }
    )
}

/**
 * Runs one void or refund attempt and reports its progress through the setter callbacks, so the
 * caller's state stays the only source of truth. Each press of a button starts a new coroutine,
 * and nothing here stops two attempts overlapping if they are started together.
 */
private fun executeReverse(
    scope: CoroutineScope,
    setProcessing: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    isVoid: Boolean,
    settings: PosSettings,
    terminalType: TerminalType,
    invoiceNo: String,
    authCode: String,
    refNum: String,
    amount: Double,
    onApproved: (TerminalTransactionResponse) -> Unit,
    setResponse: (TerminalTransactionResponse) -> Unit
) {
    // Both flags are set before launching, so the spinner replaces the current panel and the old
    // error disappears right away rather than after the coroutine starts.
    setProcessing(true)
    setError(null)

    scope.launch {
        // A refund request gets refNum before authCode, while the void request below gets authCode
        // before refNum. That order must match each request type's constructor.
        val result = if (!isVoid) {
            PaymentTerminalClient.processRefund(
                settings.paymentTerminalIp,
                settings.paymentTerminalPort,
                terminalType,
                TerminalRefundRequest(
                    invoiceNo,
                    refNum,
                    authCode,
                    amount
                ),
                settings.paymentTerminalTimeoutSec,
                settings.paymentTerminalAuthKey,
                settings.paymentTerminalRegisterId
            )
        } else {
            // Both branches pass the same connection settings from PosSettings: ip, port, timeout
            // in seconds, auth key and register id.
            PaymentTerminalClient.processVoid(
                settings.paymentTerminalIp,
                settings.paymentTerminalPort,
                terminalType,
                TerminalVoidRequest(
                    invoiceNo,
                    authCode,
                    refNum,
                    amount
                ),
                settings.paymentTerminalTimeoutSec,
                settings.paymentTerminalAuthKey,
                settings.paymentTerminalRegisterId
            )
        }

        // Processing is cleared before the response is stored. An approved result then goes
        // straight from the spinner to the approved view, and a declined one falls back to the
        // simulator panel or to the error card alone.
        setProcessing(false)
        setResponse(result)

        // Only an approved result reaches onApproved. Any other result leaves the dialog open for
        // a retry or for Close.
        if (result.approved) {
            // The delay keeps the approved view on screen for 800 ms. If the scope is cancelled
            // during the pause, onApproved is never called.
            delay(800) // show the approved state briefly before completing
            onApproved(result)
        } else {
            // The terminal's response text becomes the message in the error card, and the Retry
            // button is shown under it.
            setError(result.responseText)
        }
    }
}
