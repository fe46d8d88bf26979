/*
 * Draws one category chip in a lazy list. It looks up the row by index and compares the row's key
 * with the shared selection. A selected chip gets filled primary colours and no border, and an
 * unselected one gets surface-variant colours with a hairline border. Tapping the chip writes that
 * row's category name into the shared state, which recomposes every chip against the new
 * selection.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class CategoryItemContentA(
    private val items: List<CategoryRow>,
    private val selectedCat: MutableState<String?>,
    private val itemCounts: Map<String, Int>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index]
        val selected = selectedCat.value
        // Group rows are keyed by their group's name, and any other row must be a leaf row, or the
        // cast throws.
        val rowKey =
            when (row) {
                is CategoryGroupRow -> row.group.name
                else -> (row as CategoryLeafRow).leaf
            }
        // Example: with selectedCat holding "Drinks", only the row whose key equals "Drinks" is
        // drawn as selected.
        val isSelected = selected == rowKey
        val shape = PosRadius.chipShape
        val containerColor =
            if (isSelected) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            }
        val contentColor =
            if (isSelected) {
                MaterialTheme.colorScheme.onPrimary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            }
        val modifier =
            Modifier
                .fillMaxWidth()
                .height(56.dp)
        // Click lambda is recreated only when the state or the row changes.
        val chipClick =
            remember(selectedCat, row) {
                { selectedCat.value = selectedCategoryNameForRow(row) }
            }
        // Selected chips drop the border because the filled colour already marks them.
        Surface(
            modifier = modifier.clickable(onClick = chipClick),
            shape = shape,
            color = containerColor,
            contentColor = contentColor,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border =
                if (isSelected) {
                    null
                } else {
                    BorderStroke(1.dp, posHairlineColor())
                },
            content = CategoryChipContent(row, isSelected, itemCounts),
        )
    }
}

private fun selectedCategoryNameForRow(row: CategoryRow) = if (row is CategoryGroupRow) row.group.name else (row as CategoryLeafRow).leaf

private fun CategoryChipContent(row: CategoryRow, isSelected: Boolean, itemCounts: Map<String, Int>): @Composable () -> Unit = {
    val name = selectedCategoryNameForRow(row)
    Row(Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(name, Modifier.weight(1f), maxLines = 1, fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal)
        Text("${itemCounts[name] ?: 0}", style = MaterialTheme.typography.labelSmall)
    }
}
