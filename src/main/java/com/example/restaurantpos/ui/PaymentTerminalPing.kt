/*
 * Runs a terminal ping from the settings form state and writes its outcome into testResult.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

import com.example.restaurantpos.net.PaymentTerminalClient
import com.example.restaurantpos.net.TerminalType

/**
 * Ping the payment terminal at the entered IP and port (the type's default
 * port if none is entered). The result is stored as Pair(success, message).
 */
suspend fun testPaymentTerminal(
    terminalType: MutableState<String>,
    port: MutableState<String>,
    ip: MutableState<String>,
    testResult: MutableState<Pair<Boolean, String>?>,
    isTesting: MutableState<Boolean>,
) {
    val type = TerminalType.fromId(terminalType.value)
    // A non-numeric port such as "abc" falls back to the terminal type's default port.
    val p = port.value.toIntOrNull() ?: type.defaultPort
    testResult.value = PaymentTerminalClient.ping(ip.value, p, type)
    // isTesting is cleared only after the ping has returned and its result is stored.
    isTesting.value = false
}
