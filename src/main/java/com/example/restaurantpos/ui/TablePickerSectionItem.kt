/*
 * Renders one row of the section list: the section name on the left and the number of tables in it
 * on the right, then a divider. Tapping the row writes the section name into the shared
 * selectedSection state, so any code reading that state sees the new choice.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.RestaurantTable

/** LazyColumn item content for the sections list. [items] is the list of section names. */
internal class TablePickerSectionItem(
        private val items: List<String>,
        private val tables: List<RestaurantTable>,
        private val selectedSection: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within the bounds of items, or items[index] throws
        // IndexOutOfBoundsException.
        val s = items[index]
        // Counts across all tables on every recomposition by exact string equality. For example,
        // tables in sections "Patio", "Patio" and "Bar" give 2 for "Patio", and a section with no
        // tables shows 0.
        val count = tables.count { it.section == s }
        // The 48dp minimum height comes before the padding, and clickable comes before padding
        // too, so the padded area stays inside a touch target at least 48dp tall.
        Row(
                modifier =
                        Modifier.fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .clickable { selectedSection.value = s }
                                .padding(horizontal = 8.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
        ) {
            Text(s, style = MaterialTheme.typography.titleMedium)
            Text(
                    "$count tables",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
            )
        }
        HorizontalDivider()
    }
}
