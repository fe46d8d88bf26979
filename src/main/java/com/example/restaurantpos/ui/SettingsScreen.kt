/*
 * Renders the settings grid and hosts its dialogs. Nineteen labels fill an adaptive grid whose
 * cells come from SettingsGridItem, which receives five navigation callbacks and fourteen boolean
 * states. The dialog list lines up with the labels after the first five, and each state lines up
 * with the dialog at the same index. When a cell sets a state to true, the last loop composes that
 * dialog, and the dialog's dismiss lambda sets the state back to false.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

private val settingsLabels = listOf(
    "Floor", "Menu", "Users", "Customers", "Order History", "Loyalty & Rewards", "Appearance",
    "Barcode Scanner", "Tax & Tips", "Payment Methods", "Payment Terminal", "POS & Ordering",
    "Setup Receipt", "Printers", "Customer Display", CLOUD_SERVICE_LABEL, "Host Mode",
    "Device Health", "Backup & Restore",
)

@Composable
fun SettingsScreen(vm: PosViewModel, onNavigate: (PosRoute) -> Unit) {
    val settings by vm.settings.collectAsState()
    // The count is fixed, so each remember keeps its slot across recompositions. It must equal the
    // size of the dialogs list, or the indexing at the bottom goes out of range.
    val flags = List(14) { remember { mutableStateOf(false) } }
    val cell = remember {
        SettingsGridItem(
            settingsLabels, { onNavigate(PosRoute.Floor) }, { onNavigate(PosRoute.Menu) },
            { onNavigate(PosRoute.Users) }, { onNavigate(PosRoute.Customers) },
            { onNavigate(PosRoute.OrderHistory) }, flags[0], flags[1], flags[2], flags[3], flags[4],
            flags[5], flags[6], flags[7], flags[8], flags[9], flags[10], flags[11], flags[12], flags[13],
        )
    }
    // The labels go through tr(): a language switch rebuilds the grid.
    key(settings.uiLanguage) {
        LazyVerticalGrid(columns = GridCells.Adaptive(200.dp)) {
            items(settingsLabels.size) { i -> cell(this, i) }
        }
    }
    val dialogs: List<@Composable (PosViewModel, () -> Unit) -> Unit> = listOf(
        { v, d -> LoyaltyDialog(v, d) }, { v, d -> AppearanceDialog(v, d) },
        { v, d -> ScannerDialog(v, d) }, { v, d -> TaxTipsDialog(v, d) },
        { v, d -> PaymentMethodsDialog(v, d) }, { v, d -> PaymentTerminalDialog(v, d) },
        { v, d -> PosOrderingDialog(v, d) }, { v, d -> ReceiptSetupDialog(v, d) },
        { v, d -> PrintersDialog(v, d) }, { v, d -> CustomerDisplayDialog(v, d) },
        { v, d -> CloudServiceDialog(v, d) }, { v, d -> HostModeDialog(v, d) },
        { v, d -> DeviceHealthDialog(v, d) }, { v, d -> BackupRestoreDialog(v, d) },
    )
    // Runs after the grid in index order. A flag left true keeps its dialog composed on every
    // recomposition.
    flags.forEachIndexed { i, f -> if (f.value) dialogs[i](vm) { f.value = false } }
}
