/*
 * Callable that writes its captured item into a shared Compose state; anything reading that state
 * recomposes with the item to edit.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

import com.example.restaurantpos.data.MenuItem

private class EditItemAction(
    private val item: MenuItem,
    private val editingState: MutableState<MenuItem?>
) : () -> Unit {
    override fun invoke() {
        // Opens the editor for this item
        editingState.value = item
    }
}
