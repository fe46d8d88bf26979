/*
 * Handles a tap on a sale menu item: an orderable item goes into the shared pending state,
 * otherwise a short sold-out toast appears.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.MenuItem

private class SaleMenuItemTap(
    private val item: MenuItem,
    private val context: Context,
    private val pendingItem: MutableState<MenuItem?>
) : () -> Unit {
    override fun invoke() {
        // Only a stock of exactly zero blocks the tap, so any other count passes while the item is
        // available.
        if (item.available && item.stock != 0) {
            pendingItem.value = item
        } else {
            Toast.makeText(context, tr("Item is 86'd / sold out. Long-press to change."), Toast.LENGTH_SHORT).show()
        }
    }
}
