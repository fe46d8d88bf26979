/*
 * Renders one menu item as a row: a text column with the name, a category, price and stock line
 * and an optional description, then four flat text buttons. Two buttons pass the view model and
 * item to onToggleAvailableClick and onTogglePublishedClick. The other two only store the item in
 * the caller-owned editing and pendingDeleteItem states, so the caller decides what those values
 * lead to.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.restaurantpos.data.MenuItem

/**
 * As an extension on ColumnScope, this can be called only inside a Column's content lambda. The
 * caller owns both MutableState holders and reads their values.
 */
@Composable
internal fun ColumnScope.MenuItemCardContent(
    model: PosViewModel,
    item: MenuItem,
    editing: MutableState<MenuItem?>,
    pendingDeleteItem: MutableState<MenuItem?>,
    onToggleAvailableClick: (PosViewModel, MenuItem) -> Unit,
    onTogglePublishedClick: (PosViewModel, MenuItem) -> Unit,
    availabilityLabel: @Composable RowScope.(MenuItem) -> Unit,
    publishedLabel: @Composable RowScope.(MenuItem) -> Unit,
) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text column all the width left after the four buttons
                    // take their natural size, so long names wrap instead of pushing the buttons
                    // off the row.
                    Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                        Text(item.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                        Text(
                            text = when {
                                item.stock < 0 -> "${item.category}  •  ${money.format(item.price)}"
                                item.stock == 0 -> "${item.category}  •  ${money.format(item.price)}  •  Out of stock"
                                item.lowStock > 0 && item.stock <= item.lowStock -> "${item.category}  •  ${money.format(item.price)}  •  ${item.stock} left (low)"
                                else -> "${item.category}  •  ${money.format(item.price)}  •  ${item.stock} left"
                            },
                            color = if (item.stock == 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // A blank description adds no Text at all, so no empty line appears. A
                        // longer one is cut to two lines.
                        if (item.description.isNotBlank()) {
                            Text(
                                item.description,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 2,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    TextButton(
                        onClick = { onToggleAvailableClick(model, item) },
                        shape = RoundedCornerShape(0.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                    ) { availabilityLabel(item) }
                    TextButton(
                        onClick = { onTogglePublishedClick(model, item) },
                        shape = RoundedCornerShape(0.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                    ) { publishedLabel(item) }
                    // Only writes this item into the shared editing state; the write itself
                    // changes nothing else.
                    TextButton(
                        onClick = { editing.value = item },
                        shape = RoundedCornerShape(0.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                    ) { Text("Edit") }
                    // Only marks the item as pending deletion; this button removes nothing by
                    // itself.
                    TextButton(
                        onClick = { pendingDeleteItem.value = item },
                        shape = RoundedCornerShape(0.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                    ) { Text("Delete", color = MaterialTheme.colorScheme.error) }
                }
}
