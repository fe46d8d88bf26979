/*
 * The sign-in gate: the first-run owner setup while no user exists, otherwise the PIN pad. The
 * licence check (CloudAuth.isLoginBlocked on the stored entitlement) is consulted before a login.
 * The staff clock in/out dialog opens from here as well as from the navigation rail.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.CloudAuth
import com.example.restaurantpos.data.DeviceTokenStore
import com.example.restaurantpos.data.TenantEntitlement
import com.example.restaurantpos.data.Timecard
import com.example.restaurantpos.data.User
import kotlinx.coroutines.launch

/** The message a blocked login shows, from the entitlement's status and reason. */
internal fun loginBlockedMessage(ent: TenantEntitlement): String = when {
    CloudAuth.isHardBlocked(ent.status) -> tr("Service suspended — please contact your provider.")
    ent.reason == "trial_expired" -> tr("Trial ended — contact your provider to continue.")
    else -> tr("Subscription inactive — please contact your provider.")
}

@Composable
fun LoginScreen(vm: PosViewModel, onLoggedIn: () -> Unit = {}) {
    val usersExist by vm.usersExist.collectAsState()
    var showClock by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        if (usersExist == false) FirstOwnerSetup(vm, onLoggedIn) else {
            PinLogin(vm, onLoggedIn)
            TextButton(onClick = { showClock = true }) { Text(tr("Staff Clock In / Out")) }
        }
    }
    if (showClock) ClockInOutDialog(vm, onDismiss = { showClock = false })
}

@Composable
private fun FirstOwnerSetup(vm: PosViewModel, onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    val setupPin = remember { mutableStateOf("") }
    val setupError = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Text(tr("Initial Setup: Create Owner PIN"), style = MaterialTheme.typography.headlineSmall)
    Text(tr("Enter 4-8 digits. Default PINs (1234/2345/3456/4567) are not allowed."))
    OutlinedTextField(
        value = setupPin.value, onValueChange = { setupPin.value = it.filter(Char::isDigit).take(8) },
        label = { Text(tr("PIN")) }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
    OutlinedTextField(
        value = confirm, onValueChange = { confirm = it.filter(Char::isDigit).take(8) },
        label = { Text(tr("Confirm PIN")) }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
    if (setupError.value.isNotEmpty()) Text(setupError.value, color = MaterialTheme.colorScheme.error)
    Button(enabled = !busy.value, onClick = {
        val ent = DeviceTokenStore.snapshot(context)
        if (confirm != setupPin.value) {
            setupError.value = tr("PINs do not match")
        } else if (CloudAuth.isLoginBlocked(ent)) {
            setupError.value = loginBlockedMessage(ent)
        } else {
            busy.value = true
            scope.launch { submitFirstOwnerSetup(vm, onLoggedIn, setupPin, setupError, busy) }
        }
    }) { Text(tr("Set Owner PIN")) }
}

@Composable
private fun PinLogin(vm: PosViewModel, onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Text(tr("Enter your PIN to sign in"), style = MaterialTheme.typography.headlineSmall)
    PinEntryPad(pin, { pin = it; error = null })
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Button(enabled = pin.isNotEmpty(), onClick = {
        val ent = DeviceTokenStore.snapshot(context)
        when {
            CloudAuth.isLoginBlocked(ent) -> error = loginBlockedMessage(ent)
            vm.pinLocked -> error = tr("The PIN pad is temporarily locked. Restart the app to try again.")
            else -> scope.launch {
                if (vm.login(pin)) onLoggedIn()
                else error = tr(if (vm.pinLocked) "Too many attempts" else "Invalid PIN")
                pin = ""
            }
        }
    }) { Text(tr("Sign In")) }
}

/** Digits 0-9 with clear and backspace; the entered PIN shows as dots. */
@Composable
fun PinEntryPad(pin: String, onPinChange: (String) -> Unit, maxLength: Int = 20) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(if (pin.isEmpty()) "—" else "●".repeat(pin.length), style = MaterialTheme.typography.titleLarge)
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("C", "0", "⌫")).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { key ->
                    OutlinedButton(modifier = Modifier.size(width = 72.dp, height = 48.dp), onClick = {
                        onPinChange(
                            when (key) {
                                "C" -> ""
                                "⌫" -> pin.dropLast(1)
                                else -> if (pin.length < maxLength) pin + key else pin
                            },
                        )
                    }) { Text(key) }
                }
            }
        }
    }
}

/**
 * Clock in/out in one dialog: the signed-in user with notes, or any staff member picked from the
 * list with that member's PIN.
 */
@Composable
fun ClockInOutDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val me by vm.currentUser.collectAsState()
    val myTimecard by vm.currentTimecard.collectAsState()
    val notes = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    var users by remember { mutableStateOf(emptyList<User>()) }
    var picked by remember { mutableStateOf<User?>(null) }
    var pickedCard by remember { mutableStateOf<Timecard?>(null) }
    LaunchedEffect(Unit) { users = clockInOutAllUsers(vm) }
    LaunchedEffect(picked) { pickedCard = picked?.let { clockInOutActiveTimecard(vm, it) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Staff Clock In / Out")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(notes.value, { notes.value = it }, label = { Text(tr("Notes")) }, singleLine = true)
                if (me != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (myTimecard == null) Button(onClick = { scope.launch { clockInWithNotes(vm, context, onDismiss, notes) } }) { Text(tr("Clock In")) }
                        else Button(onClick = { scope.launch { clockOutWithNotes(vm, context, onDismiss, notes) } }) { Text(tr("Clock Out")) }
                    }
                    Text(tr("Or PIN for other staff"))
                } else Text(tr("Enter PIN to Clock In / Out"))
                LazyColumn(Modifier.padding(vertical = 4.dp).size(width = 320.dp, height = 96.dp)) {
                    items(users, key = { it.username }) { u ->
                        FilterChip(selected = picked?.username == u.username, onClick = { picked = u; pin.value = "" }, label = { Text(u.displayName) })
                    }
                }
                picked?.let { u ->
                    PinEntryPad(pin.value, { pin.value = it })
                    if (pickedCard == null) Button(onClick = { scope.launch { clockInByPin(vm, context, u, onDismiss, pin, notes) } }) { Text(tr("Clock In")) }
                    else Button(onClick = { scope.launch { clockOutByPin(vm, context, u, onDismiss, pin, notes) } }) { Text(tr("Clock Out")) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("Close")) } },
    )
}
