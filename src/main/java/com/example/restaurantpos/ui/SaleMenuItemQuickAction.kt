/*
 * Stores its menu item in the shared quick-action state, and observers of that state react to the
 * change.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.MenuItem

private class SaleMenuItemQuickAction(
    private val item: MenuItem,
    private val quickActionItem: MutableState<MenuItem?>
) : () -> Unit {
    override fun invoke() {
        quickActionItem.value = item
    }
}
