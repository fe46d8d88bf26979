/*
 * Looks up a scanned code and either sets an error message, or clears the scan input and error and
 * stages the item in pendingItem.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.MenuItem

suspend fun lookUpAndAdd(
    vm: PosViewModel,
    code: String,
    scanError: MutableState<String?>,
    scanText: MutableState<String>,
    pendingItem: MutableState<MenuItem?>
) {
    val item = vm.lookupBarcode(code)
    when {
        item == null ->
            scanError.value = "No menu item with barcode \"$code\"."
        // Only a stock of exactly 0 is rejected; any other value goes ahead.
        item.stock == 0 ->
            scanError.value = "\"${item.name}\" is out of stock."
        else -> {
            scanText.value = ""
            scanError.value = null
            pendingItem.value = item
        }
    }
}
