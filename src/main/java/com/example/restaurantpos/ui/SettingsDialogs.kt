/*
 * Compose dialogs for editing the POS settings. Each dialog copies the current settings into
 * remembered local states when it first appears and edits them through the shared SettingField,
 * SettingSwitch and SettingChoice controls. On Save it writes the states back through
 * PosViewModel.saveSettings as a copy of the settings, keeping the old value for any number that
 * doesn't parse. SettingsDialog supplies the AlertDialog frame and an optional refusal check that
 * runs before any save. Longer tasks such as tests, scans, enrollment, sync and updates run in the
 * dialog's coroutine scope; a busy flag is set before each launch so its button disables at once.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.restaurantpos.data.DeviceTokenStore
import com.example.restaurantpos.data.HealthLevel
import com.example.restaurantpos.data.HealthMonitor
import com.example.restaurantpos.data.KitchenPrinterStation
import com.example.restaurantpos.data.Latest
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.net.HostModeService
import com.example.restaurantpos.net.TerminalType
import com.example.restaurantpos.service.OnlineOrderService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

/** A settings form: [onSave] null makes it a plain Close dialog. */
@Composable
internal fun SettingsDialog(
    title: String,
    onDismiss: () -> Unit,
    onSave: (() -> Unit)?,
    refusal: () -> String? = { null },
    content: @Composable ColumnScope.() -> Unit,
) {
    // Holds the message from the last failed refusal check. Null means the form passed or Save
    // hasn't been pressed yet.
    val refused = field<String?>(null)
    // Save runs refusal first. Only a null result calls onSave and then onDismiss. A message keeps
    // the dialog open and shows the translated text below the content. Cancel or Close only
    // dismisses and never calls onSave.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr(title)) },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { content(); refused.value?.let { Text(tr(it)) } } },
        confirmButton = {
            if (onSave != null) Button(onClick = { refused.value = refusal(); if (refused.value == null) { onSave(); onDismiss() } }) { Text(tr("Save")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr(if (onSave != null) "Cancel" else "Close")) } },
    )
}

/**
 * Every keystroke is written straight into state without validation. Parsing and trimming happen
 * in each dialog's save block.
 */
@Composable
internal fun SettingField(label: String, state: MutableState<String>) =
    OutlinedTextField(state.value, { state.value = it }, label = { Text(tr(label)) }, singleLine = true)

@Composable
internal fun SettingSwitch(label: String, state: MutableState<Boolean>) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label takes all the spare width, so the switch sits at the right end of the row.
        Text(tr(label), Modifier.weight(1f))
        Switch(state.value, { state.value = it })
    }

/** One chip per option (id to label); the chosen id goes into [state]. */
@Composable
internal fun SettingChoice(label: String, options: List<Pair<String, String>>, state: MutableState<String>) {
    // No chip is selected when state holds an id that isn't among the options. The value stays as
    // it is until a chip is tapped.
    Text(tr(label))
    // The row scrolls sideways, so long option lists such as theme presets stay reachable.
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        // Each option is a Pair(id, label). Only the id is stored, and the label passes through
        // tr.
        options.forEach { (id, text) ->
            FilterChip(selected = state.value == id, onClick = { state.value = id }, label = { Text(tr(text)) })
        }
    }
}

/**
 * remember has no keys, so value is read only on first composition. A dialog's fields snapshot the
 * settings when it opens and ignore later settings changes.
 */
@Composable
private fun <T> field(value: T) = remember { mutableStateOf(value) }

/**
 * Stores value.toString() so numbers can be edited as text. For example, a tax rate of 0.08 starts
 * as "0.08".
 */
@Composable
private fun text(value: Any) = remember { mutableStateOf(value.toString()) }

/**
 * Applies change to the current settings.value, so every property the lambda doesn't copy keeps
 * its stored value. The result goes to saveSettings.
 */
private fun PosViewModel.save(change: PosSettings.() -> PosSettings) = saveSettings(settings.value.change())

@Composable
internal fun LoyaltyDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val s = vm.settings.value
    val on = field(s.loyaltyEnabled)
    val perDollar = text(s.loyaltyPointsPerDollar)
    val redeemPts = text(s.loyaltyRedeemPoints)
    val redeemOff = text(s.loyaltyRedeemDiscount)
    // Each number falls back to the stored value when its text doesn't parse. For example, "abc"
    // in points per dollar leaves loyaltyPointsPerDollar unchanged. Inside copy, the bare names on
    // the right are the current settings' properties.
    SettingsDialog("Loyalty & Rewards", onDismiss, {
        vm.save {
            copy(
                loyaltyEnabled = on.value,
                loyaltyPointsPerDollar = perDollar.value.toDoubleOrNull() ?: loyaltyPointsPerDollar,
                loyaltyRedeemPoints = redeemPts.value.toIntOrNull() ?: loyaltyRedeemPoints,
                loyaltyRedeemDiscount = redeemOff.value.toDoubleOrNull() ?: loyaltyRedeemDiscount,
            )
        }
    }) {
        SettingSwitch("Loyalty & Rewards", on)
        SettingField("Points per dollar", perDollar)
        SettingField("Points to redeem", redeemPts)
        SettingField("Redeem discount ($)", redeemOff)
    }
}

@Composable
internal fun AppearanceDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val s = vm.settings.value
    val mode = field(s.themeMode)
    val preset = field(s.themePreset)
    val style = field(s.designStyle)
    val layout = field(s.layoutMode)
    val lang = field(s.uiLanguage)
    val idle = text(s.idleLogoutMinutes)
    SettingsDialog("Appearance", onDismiss, {
        // The chosen language goes to T.setLanguage before the settings are saved. Both receive
        // the same lang id.
        T.setLanguage(lang.value)
        vm.save {
            copy(
                themeMode = mode.value, themePreset = preset.value, designStyle = style.value,
                layoutMode = layout.value, uiLanguage = lang.value,
                idleLogoutMinutes = idle.value.toIntOrNull() ?: idleLogoutMinutes,
            )
        }
    }) {
        SettingChoice("Theme", listOf(THEME_SYSTEM to "System", THEME_LIGHT to "Light", THEME_DARK to "Dark"), mode)
        SettingChoice("Color", ThemePresets.map { it.id to it.name }, preset)
        SettingChoice("Design Style", PosDesignStyle.entries.map { it.id to it.displayName }, style)
        SettingChoice("Layout", PosLayoutPreference.entries.map { it.id to it.displayName }, layout)
        // The ids "auto", "en" and "zh" are what is stored in uiLanguage. The labels are only
        // shown.
        SettingChoice("Language", listOf("auto" to "System", "en" to "English", "zh" to "中文"), lang)
        SettingField("Auto logout (minutes)", idle)
    }
}

@Composable
internal fun ScannerDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val on = field(vm.settings.value.barcodeScannerEnabled)
    SettingsDialog("Barcode Scanner", onDismiss, { vm.save { copy(barcodeScannerEnabled = on.value) } }) {
        SettingSwitch("Barcode Scanner", on)
    }
}

@Composable
internal fun TaxTipsDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val s = vm.settings.value
    val tax = text(s.taxRate)
    val grat = text(s.autoGratuityPct)
    val guests = text(s.autoGratuityMinGuests)
    // The list is edited as one comma-separated string. For example, [15.0, 18.0] becomes "15.0,
    // 18.0".
    val tips = text(s.suggestedTips.joinToString(", "))
    SettingsDialog("Tax & Tips", onDismiss, {
        vm.save {
            // Unlike the other numbers, tips have no fallback. Entries that don't parse are
            // dropped, so "15, x, 20" saves [15.0, 20.0]. An empty field saves an empty list.
            copy(
                taxRate = tax.value.toDoubleOrNull() ?: taxRate,
                autoGratuityPct = grat.value.toDoubleOrNull() ?: autoGratuityPct,
                autoGratuityMinGuests = guests.value.toIntOrNull() ?: autoGratuityMinGuests,
                suggestedTips = tips.value.split(',').mapNotNull { it.trim().toDoubleOrNull() },
            )
        }
    }) {
        SettingField("Tax rate", tax)
        SettingField("Auto gratuity", grat)
        SettingField("Auto gratuity min guests", guests)
        SettingField("Suggested tips", tips)
    }
}

@Composable
internal fun PaymentMethodsDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val methods = text(vm.settings.value.paymentMethods.joinToString(", "))
    SettingsDialog("Payment Methods", onDismiss, {
        // Blank entries are removed after trimming. For example, "Cash, , Card" saves [Cash,
        // Card], and an empty field saves an empty list.
        vm.save { copy(paymentMethods = methods.value.split(',').map { it.trim() }.filter { it.isNotEmpty() }) }
    }) {
        SettingField("Payment Methods", methods)
    }
}

@Composable
internal fun PaymentTerminalDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val s = vm.settings.value
    val scope = rememberCoroutineScope()
    val on = field(s.paymentTerminalEnabled)
    val type = field(s.paymentTerminalType)
    val ip = text(s.paymentTerminalIp)
    val port = text(s.paymentTerminalPort)
    val timeout = text(s.paymentTerminalTimeoutSec)
    val authKey = text(s.paymentTerminalAuthKey)
    val registerId = text(s.paymentTerminalRegisterId)
    // The result of the last connection test. Only its text (second) is shown.
    val testResult = field<Pair<Boolean, String>?>(null)
    val isTesting = field(false)
    SettingsDialog("Payment Terminal", onDismiss, {
        vm.save {
            // The IP is trimmed before saving. The auth key and register ID are saved exactly as
            // typed.
            copy(
                paymentTerminalEnabled = on.value, paymentTerminalType = type.value, paymentTerminalIp = ip.value.trim(),
                paymentTerminalPort = port.value.toIntOrNull() ?: paymentTerminalPort,
                paymentTerminalTimeoutSec = timeout.value.toIntOrNull() ?: paymentTerminalTimeoutSec,
                paymentTerminalAuthKey = authKey.value, paymentTerminalRegisterId = registerId.value,
            )
        }
    }) {
        SettingSwitch("Payment Terminal", on)
        SettingChoice("Type", TerminalType.entries.map { it.id to it.title }, type)
        SettingField("IP Address", ip)
        SettingField("Port", port)
        SettingField("Timeout (seconds)", timeout)
        SettingField("Auth Key", authKey)
        SettingField("Register ID", registerId)
        // isTesting is set before the launch so a second tap can't start another test. Nothing in
        // this dialog clears it; testPaymentTerminal gets the state for that. The test reads the
        // unsaved form values of type, ip and port, not the stored settings.
        Button(enabled = !isTesting.value, onClick = {
            isTesting.value = true
            scope.launch { testPaymentTerminal(type, port, ip, testResult, isTesting) }
        }) { Text(tr("Test Connection")) }
        testResult.value?.let { Text(it.second) }
    }
}

@Composable
internal fun PosOrderingDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val s = vm.settings.value
    val waiter = text(s.waiterMaxDiscountPct)
    val cashier = text(s.cashierMaxDiscountPct)
    val manager = text(s.managerMaxDiscountPct)
    val lowStock = text(s.defaultLowStockThreshold)
    val alerts = field(s.inventoryAlertsEnabled)
    val seats = field(s.seatOrderingEnabled)
    val courses = field(s.coursePacingEnabled)
    // Trimmed on save, so " 3 " is stored as "3".
    val tablet = text(s.tabletNo)
    SettingsDialog("POS & Ordering", onDismiss, {
        vm.save {
            copy(
                waiterMaxDiscountPct = waiter.value.toDoubleOrNull() ?: waiterMaxDiscountPct,
                cashierMaxDiscountPct = cashier.value.toDoubleOrNull() ?: cashierMaxDiscountPct,
                managerMaxDiscountPct = manager.value.toDoubleOrNull() ?: managerMaxDiscountPct,
                defaultLowStockThreshold = lowStock.value.toIntOrNull() ?: defaultLowStockThreshold,
                inventoryAlertsEnabled = alerts.value, seatOrderingEnabled = seats.value,
                coursePacingEnabled = courses.value, tabletNo = tablet.value.trim(),
            )
        }
    }) {
        SettingField("Waiter max discount %", waiter)
        SettingField("Cashier max discount %", cashier)
        SettingField("Manager max discount %", manager)
        SettingField("Low stock threshold", lowStock)
        SettingSwitch("Inventory alerts", alerts)
        SettingSwitch("Seat ordering", seats)
        SettingSwitch("Course pacing", courses)
        SettingField("Tablet No.", tablet)
    }
}

@Composable
internal fun ReceiptSetupDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val s = vm.settings.value
    val name = text(s.companyName)
    val addr = text(s.companyAddress)
    val addr2 = text(s.companyAddress2)
    val phone = text(s.companyPhone)
    val extra = text(s.companyExtra)
    val notice = text(s.shopNotice)
    // Footer lines are edited one per text line. On save the text is split back into lines and
    // blank ones are dropped, so empty lines never reach footerLines.
    val footer = text(s.footerLines.joinToString("\n"))
    SettingsDialog("Setup Receipt", onDismiss, {
        vm.save {
            copy(
                companyName = name.value, companyAddress = addr.value, companyAddress2 = addr2.value,
                companyPhone = phone.value, companyExtra = extra.value, shopNotice = notice.value,
                footerLines = footer.value.lines().filter { it.isNotBlank() },
            )
        }
    }) {
        SettingField("Company Name", name)
        SettingField("Address", addr)
        SettingField("City / Zip", addr2)
        SettingField("Phone", phone)
        SettingField("Extra", extra)
        SettingField("Shop Notice", notice)
        // A multi-line field, unlike SettingField, so line breaks can be typed into the footer.
        OutlinedTextField(footer.value, { footer.value = it }, label = { Text(tr("Footer")) })
    }
}

@Composable
internal fun PrintersDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val s = vm.settings.value
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val printerKey = field(s.selectedPrinter)
    val width = text(s.paperWidthMm)
    val language = field(s.printerLanguage)
    val printerNo = text(s.printerNo)
    // Filled by scanPrinters. It starts empty each time the dialog opens, because it is a plain
    // remembered state.
    val found = field(emptyList<DiscoveredPrinter>())
    val isScanning = field(false)
    SettingsDialog("Printers", onDismiss, {
        vm.save {
            copy(
                selectedPrinter = printerKey.value, paperWidthMm = width.value.toIntOrNull() ?: paperWidthMm,
                printerLanguage = language.value, printerNo = printerNo.value.trim(),
            )
        }
    }) {
        // isScanning disables the button and switches its label to "Scanning…". Resetting it is
        // left to scanPrinters.
        Button(enabled = !isScanning.value, onClick = {
            isScanning.value = true
            scope.launch { scanPrinters(found, isScanning) }
        }) { Text(tr(if (isScanning.value) "Scanning…" else "Scan")) }
        found.value.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The chip is selected when printerKey holds this printer's key. Its click handler
                // is a PrinterSelectAction built from the printer and the printerKey state.
                FilterChip(printerKey.value == p.key, PrinterSelectAction(p, printerKey), label = { Text("${p.name} ${p.address}") })
                // The test page uses vm.settings.value at tap time, that is the saved settings,
                // not the unsaved form values in this dialog.
                TextButton(onClick = { scope.launch { printTestPage(vm.settings.value, context, p) } }) { Text(tr("Test Print")) }
            }
        }
        // The same printerKey state the chips use, so a key can also be typed by hand.
        SettingField("Printer", printerKey)
        SettingChoice("Paper width", listOf("58" to "58 mm", "80" to "80 mm"), width)
        // Each model's id serves as both id and label, so the chips show the raw model ids.
        SettingChoice(
            "Printer model",
            listOf(ESC_POS, ESC_POS_CN, STAR_LINE, STAR_RASTER).map { PrinterModelOption(it.id, it.id, "") }.map { it.id to it.label },
            language,
        )
        SettingField("Printer No.", printerNo)
        // The station editor saves each change immediately, whatever happens to this dialog's Save
        // or Cancel.
        KitchenStationsEditor(vm)
    }
}

/** Kitchen Stations of the Printers dialog: each edit is saved at once through saveKitchenStations. */
@Composable
private fun KitchenStationsEditor(vm: PosViewModel) {
    // Collected as state so the list recomposes after each saveKitchenStations call updates the
    // settings.
    val stations = vm.settings.collectAsState().value.kitchenStations
    val editing = field<KitchenPrinterStation?>(null)
    Text(tr("Kitchen Stations"))
    if (stations.isEmpty()) Text(tr("No kitchen stations configured yet."))
    stations.forEach { st ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${st.name} · ${st.printerKey}" + if (st.enabled) "" else " · ${tr("Disabled")}", Modifier.weight(1f))
            TextButton(onClick = { editing.value = st }) { Text(tr("Edit")) }
            // Removes this station from the current list by equality and saves the shorter list at
            // once.
            TextButton(onClick = { vm.saveKitchenStations(stations - st) }) { Text(tr("Del")) }
        }
    }
    // A new station gets a random UUID id and an empty name and printer key. Its other properties
    // take the constructor's defaults.
    TextButton(onClick = { editing.value = KitchenPrinterStation(UUID.randomUUID().toString(), "", "") }) { Text(tr("Add Kitchen Station")) }
    // With no station being edited, the composable returns here and no edit dialog is shown.
    val st = editing.value ?: return
    // Keyed on st, so opening a different station, or a new one, refills every field from that
    // station.
    val name = remember(st) { mutableStateOf(st.name) }
    val printer = remember(st) { mutableStateOf(st.printerKey) }
    // Width is only ever the stored paperWidthMm as text or a chip id, "58" or "80". That is what
    // the toInt at save parses.
    val width = remember(st) { mutableStateOf(st.paperWidthMm.toString()) }
    val language = remember(st) { mutableStateOf(st.printerLanguage) }
    val on = remember(st) { mutableStateOf(st.enabled) }
    // A station counts as new when no listed station shares its id. A fresh UUID never does.
    val isNew = stations.none { it.id == st.id }
    // The dismiss action clears editing. SettingsDialog calls it after onSave too, so Save also
    // closes the editor.
    SettingsDialog(if (isNew) "Add Kitchen Station" else "Edit Kitchen Station", { editing.value = null }, {
        // copy keeps the id, so the edited station replaces the original by id.
        val edited = st.copy(
            name = name.value, printerKey = printer.value, paperWidthMm = width.value.toInt(),
            printerLanguage = language.value, enabled = on.value,
        )
        // A new station is appended. An existing one is replaced in place, keeping the list order,
        // and the whole list is saved.
        vm.saveKitchenStations(if (isNew) stations + edited else stations.map { if (it.id == st.id) edited else it })
    }) {
        OutlinedTextField(name.value, { name.value = it }, label = { Text(tr("Station Name")) }, placeholder = { Text(tr("e.g. Hot Kitchen, Bar, Cold")) }, singleLine = true)
        SettingField("Station Printer", printer)
        SettingChoice("Paper width", listOf("58" to "58 mm", "80" to "80 mm"), width)
        // Here the model ids are both value and label, as in the Printers dialog.
        SettingChoice("Printer model", listOf(ESC_POS, ESC_POS_CN, STAR_LINE, STAR_RASTER).map { it.id to it.id }, language)
        SettingSwitch("Enabled", on)
    }
}

@Composable
internal fun CustomerDisplayDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val s = vm.settings.value
    val on = field(s.customerDisplayEnabled)
    val welcome = text(s.customerDisplayWelcomeText)
    val tips = field(s.customerDisplayShowTips)
    SettingsDialog("Customer Display", onDismiss, {
        // All three values are saved together. The welcome text is stored untrimmed.
        vm.save { copy(customerDisplayEnabled = on.value, customerDisplayWelcomeText = welcome.value, customerDisplayShowTips = tips.value) }
    }) {
        SettingSwitch("Customer Display", on)
        SettingField("Welcome text", welcome)
        SettingSwitch("Show tips", tips)
    }
}

@Composable
internal fun CloudServiceDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val code = field("")
    val enrollMsg = field<String?>(null)
    val enrollBusy = field(false)
    // A blank tenant name becomes null, so no tenant line is shown until a device is bound.
    val boundTenant = field<String?>(DeviceTokenStore.tenantName(context).ifBlank { null })
    val isSyncing = field(false)
    val syncSuccess = field(false)
    val syncResultMsg = field<String?>(null)
    // A null onSave makes this a Close-only dialog. The buttons below do all the work.
    SettingsDialog(CLOUD_SERVICE_LABEL, onDismiss, null) {
        boundTenant.value?.let { Text(it) }
        SettingField("Enrollment code", code)
        // activateDevice receives the code, a message state, the busy flag and boundTenant, so the
        // binding result can show without reopening the dialog.
        Button(enabled = !enrollBusy.value, onClick = {
            enrollBusy.value = true
            scope.launch { activateDevice(context, vm, enrollMsg, enrollBusy, code, boundTenant) }
        }) { Text(tr("Bind Device")) }
        enrollMsg.value?.let { Text(it) }
        // isSyncing disables the button until syncStateToCloud clears it. The outcome appears
        // through syncResultMsg.
        Button(enabled = !isSyncing.value, onClick = {
            isSyncing.value = true
            scope.launch { syncStateToCloud(context, vm, isSyncing, syncSuccess, syncResultMsg) }
        }) { Text(tr("Sync State Now")) }
        syncResultMsg.value?.let { Text(it) }
    }
}

@Composable
internal fun HostModeDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val s = vm.settings.value
    val on = field(s.hostModeEnabled)
    val pin = text(s.hostModePin)
    // Passed as State, not a value, so host discovery can read the settings as they change.
    val settingsState = vm.settings.collectAsState()
    val isTakingOver = field(false)
    val takeoverError = field<String?>(null)
    SettingsDialog("Host Mode", onDismiss, {
        // The PIN is trimmed before saving. The refusal check has already run on the same trimmed
        // text.
        vm.save { copy(hostModeEnabled = on.value, hostModePin = pin.value.trim()) }
        // Started when host mode is on with a PIN (as at app start), stopped when it is switched off.
        val saved = vm.settings.value
        // With host mode on and a blank PIN, neither branch runs. The refusal check blocks that
        // case whenever the switch is on at save.
        if (saved.hostModeEnabled && saved.hostModePin.isNotBlank()) HostModeService.start(context)
        else if (!saved.hostModeEnabled) HostModeService.stop(context)
    }, {
        // The PIN is checked only when the switch is on. For example, "12a4" or "123" is refused,
        // " 1234 " passes after trimming, and any PIN passes while host mode is off.
        val p = pin.value.trim()
        if (on.value && (p.length !in 4..20 || !p.all { it.isDigit() })) "Enter a 4-20 digit PIN before enabling Host Mode." else null
    }) {
        SettingSwitch("Host Mode", on)
        SettingField("Host PIN", pin)
        Button(onClick = { scope.launch { runHostDiscoveryBackup(context, settingsState) } }) { Text(tr("Find Host")) }
        // On takeover the callback copies hostModeEnabled from the result into the switch, so a
        // later Save keeps the new host state.
        Button(enabled = !isTakingOver.value, onClick = {
            isTakingOver.value = true
            scope.launch { takeOverHost(context, isTakingOver, takeoverError, vm) { on.value = it.hostModeEnabled } }
        }) { Text(tr("Take Over as Host")) }
        takeoverError.value?.let { Text(it) }
        // This button has no busy flag, so each tap launches its own flush.
        Button(onClick = { scope.launch { flushOfflineOutbox(context) } }) { Text(tr("Sync Queued Orders")) }
    }
}

/** Menu › Site Settings: the online ordering site; saving starts the order link when the site is set. */
@Composable
internal fun SiteSettingsDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val s = vm.settings.value
    val url = text(s.siteUrl)
    val key = text(s.sitePublishKey)
    val autoPublish = field(s.autoPublishMenu)
    val listen = field(s.onlineOrdersEnabled)
    // Both statuses are collected, so the dialog shows live updates from the view model and the
    // service.
    val onlineStatus = vm.onlineStatus.collectAsState().value
    val serviceStatus = OnlineOrderService.status.collectAsState().value
    SettingsDialog("Online ordering site", onDismiss, {
        vm.save { copy(siteUrl = url.value.trim(), sitePublishKey = key.value.trim(), autoPublishMenu = autoPublish.value, onlineOrdersEnabled = listen.value) }
        // The service starts only when both the URL and the key are non-blank after saving. This
        // block never checks onlineOrdersEnabled and never stops the service.
        if (vm.settings.value.let { it.siteUrl.isNotBlank() && it.sitePublishKey.isNotBlank() }) OnlineOrderService.start(context)
    }) {
        SettingField("Site URL", url)
        SettingField("Publish key", key)
        SettingSwitch("Auto-publish after menu changes", autoPublish)
        SettingSwitch("Listen for online orders", listen)
        onlineStatus?.let { Text(it) }
        if (serviceStatus.isNotEmpty()) Text(serviceStatus)
    }
}

/**
 * Display names for health levels. The Device Health dialog looks them up with getValue, which
 * throws for any level missing from this map.
 */
private val HEALTH_LEVEL_LABELS = mapOf(
    HealthLevel.OK to "Healthy", HealthLevel.WARN to "Warning", HealthLevel.CRIT to "Critical", HealthLevel.UNKNOWN to "Unknown",
)

@Composable
internal fun DeviceHealthDialog(vm: PosViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isSubmitting = field(false)
    val diagStatus = field<String?>(null)
    val diagFailed = field(false)
    val update = field<Latest?>(null)
    val updateStatus = field<String?>(null)
    val isChecking = field(false)
    val apk = field<File?>(null)
    // Collected so signals and incidents refresh while the dialog is open.
    val health = HealthMonitor.snapshot.collectAsState().value
    SettingsDialog("Device Health", onDismiss, null) {
        // worst is shown first as the overall level, followed by one line per signal.
        Text(tr(HEALTH_LEVEL_LABELS.getValue(health.worst)))
        health.signals.forEach { Text("${tr(it.key)}: ${tr(HEALTH_LEVEL_LABELS.getValue(it.level))} · ${it.detail}") }
        // A checkedAtMs of 0 or less means no check time is known, so the line is hidden.
        if (health.checkedAtMs > 0) Text("${tr("Last checked")}: ${vm.formatTime(health.checkedAtMs)}")
        Text(tr("Open Incidents"))
        if (health.openIncidents.isEmpty()) Text(tr("No open incidents"))
        health.openIncidents.forEach { Text("${tr(it.signalKey)} · ${vm.formatTime(it.openedAtMs)} · ${it.detail}") }
        // Diagnostics send once per tap. isSubmitting stays true until sendDiagnostics clears it,
        // and the result text goes to diagStatus.
        Button(enabled = !isSubmitting.value, onClick = {
            isSubmitting.value = true
            scope.launch { sendDiagnostics(context, vm, isSubmitting, diagStatus, diagFailed) }
        }) { Text(tr("Send Diagnostics")) }
        diagStatus.value?.let { Text(it) }
        CrashLogButton()
        // checkForAppUpdate fills update when one is found and reports through updateStatus. It
        // also receives the apk state.
        Button(enabled = !isChecking.value, onClick = {
            isChecking.value = true
            scope.launch { checkForAppUpdate(context, vm, update, updateStatus, isChecking, apk) }
        }) { Text(tr("Check for Updates")) }
        updateStatus.value?.let { Text(it) }
        // The Install button appears only after a check has produced a Latest. Installation runs
        // on the IO dispatcher with the application context.
        update.value?.let { latest ->
            Button(onClick = { scope.launch(Dispatchers.IO) { installLatestUpdate(context.applicationContext, latest) } }) { Text(tr("Install")) }
        }
    }
}
