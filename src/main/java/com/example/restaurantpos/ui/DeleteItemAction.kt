/*
 * Callable that only records its captured item in a shared Compose state and removes nothing
 * itself; a later call replaces any earlier pending item.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

import com.example.restaurantpos.data.MenuItem

private class DeleteItemAction(
    private val item: MenuItem,
    private val pendingDeleteItemState: MutableState<MenuItem?>
) : () -> Unit {
    override fun invoke() {
        // Marks the item for deletion pending confirmation
        pendingDeleteItemState.value = item
    }
}
