/*
 * Draws one settings grid cell for a given index and routes its click. The label is read from
 * items by index and passed to SettingsRow, whose click lambda compares the label against fixed
 * strings. Five labels run navigation callbacks, and every other known label sets its own
 * caller-owned MutableState flag to true. This class only ever sets flags to true, so resetting
 * them is left to whoever owns the state.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Label of the cloud service cell, matched by the click router below. */
internal const val CLOUD_SERVICE_LABEL = "Aivi POS Cloud"

@Composable
internal fun SettingsRow(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(4.dp)) { Text(tr(label)) }
}

internal class SettingsGridItem(
    private val items: kotlin.collections.List<kotlin.String>,
    private val onFloor: () -> kotlin.Unit,
    private val onMenu: () -> kotlin.Unit,
    private val onUsers: () -> kotlin.Unit,
    private val onCustomers: () -> kotlin.Unit,
    private val onOrderHistory: () -> kotlin.Unit,
    private val showLoyalty: MutableState<Boolean>,
    private val showTheme: MutableState<Boolean>,
    private val showScannerSettings: MutableState<Boolean>,
    private val showTaxTips: MutableState<Boolean>,
    private val showMethods: MutableState<Boolean>,
    private val showPaymentTerminal: MutableState<Boolean>,
    private val showPosOrdering: MutableState<Boolean>,
    private val showCompany: MutableState<Boolean>,
    private val showPrinters: MutableState<Boolean>,
    private val showCustomerDisplay: MutableState<Boolean>,
    private val showCloudService: MutableState<Boolean>,
    private val showHostMode: MutableState<Boolean>,
    private val showDeviceHealth: MutableState<Boolean>,
    private val showBackupRestore: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Column stacks its content from the top and aligns it to the start edge, so the row sits
        // at the cell's top-left.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // An index outside items throws IndexOutOfBoundsException here.
            val label = items[index]
            SettingsRow(label) {
                // Matching is exact and case-sensitive, so a label that is not listed here or is
                // spelled differently does nothing on click. For example, "Printers" sets
                // showPrinters to true, while "printers" matches no branch.
                when (label) {
                    "Floor" -> onFloor()
                    "Menu" -> onMenu()
                    "Users" -> onUsers()
                    "Customers" -> onCustomers()
                    "Order History" -> onOrderHistory()
                    "Loyalty & Rewards" -> showLoyalty.value = true

                    "Appearance" -> showTheme.value = true
                    "Barcode Scanner" -> showScannerSettings.value = true
                    "Tax & Tips" -> showTaxTips.value = true
                    "Payment Methods" -> showMethods.value = true
                    "Payment Terminal" -> showPaymentTerminal.value = true
                    "POS & Ordering" -> showPosOrdering.value = true
                    "Setup Receipt" -> showCompany.value = true
                    "Printers" -> showPrinters.value = true
                    "Customer Display" -> showCustomerDisplay.value = true
                    CLOUD_SERVICE_LABEL -> showCloudService.value = true
                    "Host Mode" -> showHostMode.value = true
                    "Device Health" -> showDeviceHealth.value = true
                    "Backup & Restore" -> showBackupRestore.value = true
                }
            }
        }
    }
}
