/*
 * Callable that flips an item's online publishing through the view model.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.MenuItem

internal class TogglePublishedAction(
    private val vm: PosViewModel,
    private val item: MenuItem
) : () -> Unit {
    override fun invoke() {
        // The flag comes from the item captured at construction, so repeated calls send the same
        // value.
        vm.togglePublished(item.id, !item.publishOnline)
    }
}
