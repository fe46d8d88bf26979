/*
 * Renders one table row with the table name on the left and a status mark on the right, then a
 * divider. Tapping the row passes that table to onSelect. The mark is a check for the table whose
 * name equals current; any other table gets the occupied or free label returned by tr.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.RestaurantTable

/** LazyColumn item content for the tables list. [items] is the list of tables of the selected section. */
internal class TablePickerTableItem(
        private val items: List<RestaurantTable>,
        private val onSelect: (RestaurantTable) -> Unit,
        private val current: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within the bounds of items, or items[index] throws.
        val t = items[index]
        // Only the exact status string "occupied" counts as occupied. Any other value, including a
        // different letter case, is treated as free.
        val occupied = t.status == "occupied"
        Row(
                modifier =
                        Modifier.fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .clickable { onSelect(t) }
                                .padding(horizontal = 8.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
        ) {
            Text(t.name)
            // The check takes priority over the status text, but the colour still follows
            // occupancy. So an occupied current table shows "✓" in onSurfaceVariant, while a free
            // one shows it in primary.
            Text(
                    text =
                            if (t.name == current) "✓"
                            else if (occupied) tr("occupied") else tr("free"),
                    color =
                            if (occupied) MaterialTheme.colorScheme.onSurfaceVariant
                            else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
            )
        }
        HorizontalDivider()
    }
}
