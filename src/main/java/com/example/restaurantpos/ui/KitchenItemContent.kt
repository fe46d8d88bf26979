/*
 * Draws one chip of the all-day list for each index. All chips share one MutableState for the
 * selection, and each chip reads it to choose its colors. A click runs ChipSelectAction, which is
 * built from that same state.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.AllDayItemSummary

/**
 * Item content for the all-day chip list: a clickable [Surface] chip that is
 * highlighted when its (itemName, course) pair is the selected one.
 */
class KitchenItemContent(
    private val items: List<AllDayItemSummary>,
    private val selectedItemState: MutableState<Pair<String, Int>?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val chip = items[index]
        // `to` binds tighter than `==`, so this compares the state against the (name, course)
        // pair. The same item in two courses gives two distinct chips, and a null state selects
        // none.
        val isSelected = selectedItemState.value == chip.itemName to chip.course
        val chipShape = PosRadius.chipShape

        // These are declared unset and assigned once in each branch, so the compiler checks that
        // both cases set all three.
        val containerColor: Color
        val contentColor: Color
        val border: BorderStroke?
        if (isSelected) {
            containerColor = MaterialTheme.colorScheme.primary
            contentColor   = MaterialTheme.colorScheme.onPrimary
            border         = null
        } else {
            containerColor = MaterialTheme.colorScheme.secondaryContainer
            contentColor   = MaterialTheme.colorScheme.onSecondaryContainer
            border         = BorderStroke(1.dp, posHairlineColor())
        }
        // Keyed on selection and chip, so the remembered handler is rebuilt when either changes
        // rather than keeping old values.
        val onClick = remember(isSelected, chip) { ChipSelectAction(isSelected, chip, selectedItemState) }
        Surface(

            modifier = Modifier.clickable(onClick = onClick),
            shape           = chipShape,
            color           = containerColor,
            contentColor    = contentColor,
            border          = border,
            tonalElevation  = 0.dp,
            shadowElevation = 0.dp
        ) {
            ChipContent(chip, isSelected)
        }
    }
}
