/*
 * Clocks out the current user with optional notes. Only when the view model reports success does
 * it show a short toast and call onDismiss.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun clockOutWithNotes(
    model: PosViewModel,
    context: Context,
    onDismiss: () -> Unit,
    notes: MutableState<String>,
) {
    // Empty or whitespace-only notes are passed as null, not as the text.
    val success = model.clockOutCurrentUser(notes.value.ifBlank { null })
    if (success) {
        Toast.makeText(context, tr("Clocked out successfully"), Toast.LENGTH_SHORT).show()
        onDismiss()
    }
}
