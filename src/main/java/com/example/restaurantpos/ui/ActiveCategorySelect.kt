/*
 * Click action that marks this row as active, storing a group row's group name or a leaf row's
 * leaf.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState

class ActiveCategorySelect(
    private val row: CategoryRow,
    private val activeCat: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        activeCat.value = if (row is CategoryGroupRow) row.group.name else (row as CategoryLeafRow).leaf
    }
}
