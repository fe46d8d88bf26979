/*
 * Draws one row of a category manager list as a Compose composable that switches between a read
 * view and an inline rename editor. The mode comes from the shared editingCatState: the row shows
 * the editor only while that state equals this row's category name. The read view shows the name,
 * a dish count, and a printer-route chip that writes routingCatState when tapped. Rename and
 * Delete go out through callbacks. Saving runs the suspend onRenameCategory on the given scope and
 * writes the result back into the editing, text and error states.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.restaurantpos.data.KitchenPrinterStation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All UI state lives in the MutableState holders passed in, not in this class, so a new instance
 * per recomposition loses nothing; when several rows share the same holders, only the row whose
 * name matches editingCatState shows an editor.
 */
internal class CategoryManagerRowContent(
    private val cat: String,
    private val scope: CoroutineScope,
    private val onRenameCategory: suspend (old: String, new: String) -> Boolean,
    private val onRequestDeleteCategory: (String) -> Unit,
    private val editingCatState: MutableState<String?>,
    private val editTextState: MutableState<String>,
    private val errState: MutableState<String?>,
    private val itemCounts: Map<String, Int>,
    private val assignedStation: KitchenPrinterStation?,
    private val routingCatState: MutableState<String?>,
    private val stationDisplay: String,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Comparing by name means that if the state holds "Drinks", only the "Drinks" row
                // switches to the text field and every other row keeps its read view.
                if (editingCatState.value == cat) {
                    OutlinedTextField(
                        value = editTextState.value,
                        onValueChange = { editTextState.value = it },
                        label = { Text(tr("Category name")) },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                    )
                    Button(
                        onClick = {
                            scope.launch {
                                // The old error is cleared before the rename runs, so a message
                                // left over from an earlier failed attempt does not stay up during
                                // a retry.
                                errState.value = null
                                // The text is passed exactly as typed, with no trimming or empty
                                // check here, so onRenameCategory decides what is valid; its
                                // Boolean result alone picks between leaving edit mode and showing
                                // an error.
                                if (onRenameCategory(cat, editTextState.value)) {
                                    editingCatState.value = null
                                    editTextState.value = ""
                                } else {
                                    // The failure message goes into errState, which this row never
                                    // reads, and the editor stays open with the typed text so the
                                    // user can correct it.
                                    errState.value = tr("Rename failed")
                                }
                            }
                        },
                        shape = RoundedCornerShape(0.dp),
                    ) { Text(tr("Save"), maxLines = 1) }
                    // Cancel resets the same two states a successful save does and also clears the
                    // error, which puts every row back in read mode.
                    TextButton(
                        onClick = {
                            editingCatState.value = null
                            editTextState.value = ""
                            errState.value = null
                        },
                        shape = RoundedCornerShape(0.dp),
                    ) { Text(tr("Cancel"), maxLines = 1) }
                } else {
                    Column(Modifier.weight(1f)) {
                        Text(cat, fontWeight = FontWeight.SemiBold)
                        // A category missing from itemCounts counts as 0 and gets the
                        // empty-category wording; a count of 3 builds the string "3 dish(es)"
                        // before it goes to tr.
                        val count = itemCounts[cat] ?: 0
                        Text(
                            tr(if (count == 0) "No dishes in this category" else "$count dish(es)"),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(4.dp))
                        // Tapping the chip only records this category in routingCatState and has
                        // no effect of its own here. The chip's fill and its icon and text tints
                        // all change together based on whether assignedStation is null, while the
                        // label text always comes from stationDisplay.
                        Surface(
                            modifier = Modifier.clickable { routingCatState.value = cat },
                            shape = PosRadius.chipShape,
                            color = if (assignedStation != null)
                                MaterialTheme.colorScheme.primaryContainer
                            else
                                MaterialTheme.colorScheme.surfaceVariant,
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Icon(
                                    Icons.Default.Print,
                                    contentDescription = tr("Printer route"),
                                    modifier = Modifier.size(12.dp),
                                    tint = if (assignedStation != null)
                                        MaterialTheme.colorScheme.onPrimaryContainer
                                    else
                                        MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Text(
                                    stationDisplay,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (assignedStation != null)
                                        MaterialTheme.colorScheme.onPrimaryContainer
                                    else
                                        MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                    // Entering edit mode fills the field with the current name, so editing
                    // "Drinks" starts from "Drinks", and it clears any earlier rename error.
                    TextButton(
                        onClick = {
                            editingCatState.value = cat
                            editTextState.value = cat
                            errState.value = null
                        },
                        shape = RoundedCornerShape(0.dp),
                    ) { Text(tr("Rename"), maxLines = 1) }
                    // Delete only passes the name to onRequestDeleteCategory and changes no state
                    // in this row.
                    TextButton(
                        onClick = { onRequestDeleteCategory(cat) },
                        shape = RoundedCornerShape(0.dp),
                    ) { Text(tr("Delete"), maxLines = 1) }
                }
            }
    }
}
