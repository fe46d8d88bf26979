/*
 * Renders the owner's user-management screen. It shows a header with Timecards and Add User
 * buttons, an auto-logout setting row, and a scrolling list of accounts, each with Change PIN and,
 * except for the owner account, Role and Delete. Five local values decide which dialog floats above the
 * screen, and each dialog clears its own flag or selection through the dismiss callback it
 * receives. The user list is not collected as a flow: produceStateFromUsers refetches a snapshot
 * each time the view model's userVersion changes, so changes appear only once that counter moves.
 * Settings are read from vm.settings and written back as a full copy with one field changed.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.AUTO_LOGOUT_MINUTES
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.Role
import com.example.restaurantpos.data.User
import kotlinx.coroutines.launch

@Composable
fun UserManagerScreen(vm: PosViewModel, onBack: () -> Unit) {
    // Dialog visibility is kept here with remember, so it survives recomposition but resets
    // whenever this screen leaves composition.
    var showAddUser by remember { mutableStateOf(false) }
    // A non-null value means the Change PIN dialog is open for that user, and setting it back to
    // null is the only way that dialog closes.
    var selectedUser by remember { mutableStateOf<User?>(null) }
    var showAutoLogout by remember { mutableStateOf(false) }
    var showTimecards by remember { mutableStateOf(false) }
    var roleUser by remember { mutableStateOf<User?>(null) }
    val settings: PosSettings by vm.settings.collectAsState()

    // The value starts as an empty list, so the screen shows no rows until the first snapshot load
    // finishes.
    val users: State<List<User>> = produceStateFromUsers(vm)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BackButton(onBack)
                Text(tr("Users"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(onClick = { showTimecards = true }, shape = PosRadius.buttonShape) {
                    Text("Timecards")
                }
                Button(onClick = { showAddUser = true }, shape = PosRadius.buttonShape) {
                    Text("Add User")
                }
            }
        }

        Text(
            tr("Owner-managed. PINs are hashed; the master account can't be deleted or demoted."),
            modifier = Modifier.padding(vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
        )

        // The whole row is the tap target, but it only opens the picker dialog; the value itself
        // is changed inside that dialog.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showAutoLogout = true }
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(tr("Auto logout"))
            // The stored minute count goes through autoLogoutLabel first and the result is then
            // passed to tr, so the label text is what gets translated, not the number.
            Text(tr(autoLogoutLabel(settings.idleLogoutMinutes)))
        }

        HorizontalDivider()

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // Rows follow the order of the snapshot list, since nothing here sorts or filters it.
            users.value.forEach { user ->
                // The "owner" account is the master account: it cannot be deleted.
                val isOwner = user.username == "owner"
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column {
                        Text(user.displayName, fontWeight = FontWeight.SemiBold)
                        // The master badge uses the same username test as the delete guard, so the
                        // user's role plays no part in it.
                        Text(
                            if (isOwner)
                                "${user.username} · ${user.role.display} · 🔒 Master"
                            else
                                "${user.username} · ${user.role.display}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Change PIN is offered for every account, the owner included.
                        OutlinedButton(
                            onClick = { selectedUser = user },
                            shape = RoundedCornerShape(0.dp),
                        ) {
                            Text("Change PIN")
                        }
                        if (!isOwner) {
                            OutlinedButton(
                                onClick = { roleUser = user },
                                shape = RoundedCornerShape(0.dp),
                            ) {
                                Text(tr("Role"))
                            }
                            // Delete calls the view model immediately with no confirmation step,
                            // and the list refreshes only when userVersion changes afterwards.
                            OutlinedButton(
                                onClick = { vm.deleteUser(user.username) },
                                shape = RoundedCornerShape(0.dp),
                            ) {
                                Text("Delete")
                            }
                        }
                    }
                }
            }
        }
    }

    if (showAddUser) {
        // AddUserDialog keeps its form in remember, so clearing this flag discards any half-typed
        // input and the next opening starts blank.
        AddUserDialog(model = vm, onDismiss = { showAddUser = false })
    }

    // The dialog's form state is tied to its presence in composition, so each new selection starts
    // with an empty PIN.
    selectedUser?.let { user ->
        ChangePinDialog(
            user = user,
            model = vm,
            onDismiss = { selectedUser = null },
        )
    }

    roleUser?.let { user ->
        AlertDialog(
            onDismissRequest = { roleUser = null },
            confirmButton = { TextButton(onClick = { roleUser = null }) { Text("Cancel") } },
            title = { Text("${tr("Role")} — ${user.displayName}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Role.entries.forEach { role ->
                        TextButton(onClick = { vm.updateUserRole(user.username, role); roleUser = null }) {
                            Text(tr(role.display), fontWeight = if (role == user.role) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
            },
        )
    }

    if (showAutoLogout) {
        // The dialog's only button is Cancel, because picking an option both saves it and closes
        // the dialog.
        AlertDialog(
            onDismissRequest = { showAutoLogout = false },
            confirmButton = { TextButton(onClick = { showAutoLogout = false }) { Text("Cancel") } },
            title = { Text("Auto logout") },
            text = {
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(tr("Signs the till out after this many idle minutes. Off = never."))
                    // An option is highlighted when it equals the stored value, so if the stored
                    // value is not in AUTO_LOGOUT_MINUTES, no option is highlighted.
                    AUTO_LOGOUT_MINUTES.forEach { minutes ->
                        val selected = minutes == settings.idleLogoutMinutes
                        // settings.copy keeps every other field of the current settings and
                        // replaces only idleLogoutMinutes, so the save writes back the whole
                        // settings object.
                        TextButton(
                            onClick = {
                                vm.saveSettings(settings.copy(idleLogoutMinutes = minutes))
                                showAutoLogout = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                tr(autoLogoutLabel(minutes)),
                                color = if (selected) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurface,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
            },
        )
    }

    if (showTimecards) {
        // The arguments are positional: the view model, its repo, then the dismiss callback that
        // clears showTimecards.
        StaffTimecardsDialog(
            vm,
            vm.repo,
            { showTimecards = false },
        )
    }
}

/**
 * Collects a username, display name, role and 4-character PIN, and checks them locally before
 * calling model.addUser in a coroutine. The dialog closes only on AuthResult.Success; otherwise
 * the returned message is shown under the form.
 */
@Composable
private fun AddUserDialog(
    model: PosViewModel,
    onDismiss: () -> Unit,
) {
    var username by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    // New users default to WAITER until another role button is tapped.
    var selectedRole by remember { mutableStateOf(Role.WAITER) }
    // Null means no message is shown, and every edit to any field clears it so a stale error never
    // sits beside changed input.
    var error by remember { mutableStateOf<String?>(null) }
    // Coroutines launched from this scope are cancelled when the dialog leaves composition, so
    // dismissing during a request abandons the wait for its result.
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val u = username.trim()
                    val d = displayName.trim().ifBlank { u }
                    val p = pin

                    if (u.isBlank()) {
                        // Only the trimmed username is required. The display name falls back to it
                        // when blank, so with username sam and an empty display name, both become
                        // sam.
                        error = "Username required"
                        return@Button
                    }
                    if (p.length != 4) {
                        // Only the length is checked here, so 123 is rejected and 1234 passes; the
                        // characters themselves come from PinEntryPad.
                        error = "PIN must be exactly 4 digits"
                        return@Button
                    }

                    scope.launch {
                        // The result type decides the outcome. An Error keeps the dialog open with
                        // its message, while Success calls onDismiss so the parent clears
                        // showAddUser.
                        when (val result = if (model.addUser(
                            username = u,
                            displayName = d,
                            role = selectedRole,
                            pin = p,
                        )) AuthResult.Success else AuthResult.Error("Username or PIN already in use")) {
                            is AuthResult.Error -> {
                                error = result.msg
                            }
                            is AuthResult.Success -> {
                                onDismiss()
                            }
                        }
                    }
                },
                shape = RoundedCornerShape(0.dp),
            ) {
                Text("Create")
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
                shape = RoundedCornerShape(0.dp),
            ) {
                Text("Cancel")
            }
        },
        title = { Text("Add User") },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Every keystroke is filtered to letters and digits, so typing sam smith stores
                // samsmith. Non-ASCII letters also pass, since isLetterOrDigit accepts any Unicode
                // letter.
                OutlinedTextField(
                    value = username,
                    onValueChange = {
                        username = it.filter { c -> c.isLetterOrDigit() }
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Username (login, no spaces)") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = displayName,
                    onValueChange = {
                        displayName = it
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Display name") },
                    singleLine = true,
                )
                Text(tr("Role"), style = MaterialTheme.typography.bodyMedium)
                // There is one button per Role entry. The selected one switches to filled primary
                // colors, and the others keep outlined colors.
                Role.entries.forEach { role ->
                    val isSelected = role == selectedRole
                    OutlinedButton(
                        onClick = { selectedRole = role },
                        shape = RoundedCornerShape(0.dp),
                        colors = if (isSelected) ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary
                        ) else ButtonDefaults.outlinedButtonColors(),
                    ) { Text(tr(role.display)) }
                }
                Text(tr("PIN (4 digits)"), style = MaterialTheme.typography.bodyMedium)
                // PinEntryPad receives the current PIN and reports each new value through the
                // lambda, which also clears the error.
                PinEntryPad(
                    pin,
                    {
                        pin = it
                        error = null
                    },
                )
                error?.let {
                    // Both the local messages and those returned by addUser pass through tr before
                    // display.
                    Text(tr(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

/**
 * Sets a new PIN for one existing user. It applies the same length check as AddUserDialog, then
 * calls model.updateUserPin in a coroutine. The dialog closes on Success and otherwise shows the
 * message from the result.
 */
@Composable
private fun ChangePinDialog(
    user: User,
    model: PosViewModel,
    onDismiss: () -> Unit,
) {
    var newPin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val p = newPin
                    if (p.length != 4) {
                        // A 3-digit entry stops here without calling the view model, and the
                        // message stays until the PIN is edited.
                        error = "PIN must be exactly 4 digits"
                        return@Button
                    }
                    scope.launch {
                        val result = model.updateUserPin(user, p)
                        // onDismiss sets selectedUser to null in the parent, which removes this
                        // dialog and its state from composition.
                        if (result is AuthResult.Success) {
                            onDismiss()
                        } else {
                            error = (result as AuthResult.Error).msg
                        }
                    }
                },
                shape = RoundedCornerShape(0.dp),
            ) {
                Text("Save")
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
                shape = RoundedCornerShape(0.dp),
            ) {
                Text("Cancel")
            }
        },
        title = { Text("Change PIN — ${user.displayName}") },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PinEntryPad(
                    newPin,
                    {
                        newPin = it
                        error = null
                    },
                )
                // The message is passed through tr, the same as in AddUserDialog, so local and
                // returned errors are shown the same way.
                error?.let {
                    Text(tr(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

// Reloads the user list whenever the view model's user version changes.
@Composable
private fun produceStateFromUsers(model: PosViewModel): State<List<User>> {
    // collectAsState turns the version into Compose state, so a new value recomposes this function
    // and hands produceState a new key.
    val version by model.userVersion.collectAsState()
    // produceState keeps one state object across key changes and restarts only the producer. The
    // previous list therefore stays visible while the new snapshot loads, and only the very first
    // load starts from the empty list.
    return produceState(
        initialValue = emptyList(),
        key1 = version,
    ) {
        // The producer makes one assignment per key and does not watch for later changes itself,
        // so only a new userVersion triggers another fetch.
        value = model.getUsersSnapshot()
    }
}
