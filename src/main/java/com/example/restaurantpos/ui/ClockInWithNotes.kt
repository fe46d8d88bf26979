/*
 * Clocks in the current user with the typed notes. A non-null result counts as success and leads
 * to a toast and onDismiss.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun clockInWithNotes(
    model: PosViewModel,
    context: Context,
    onDismiss: () -> Unit,
    notes: MutableState<String>,
) {
    // Unlike clock-out, notes are passed as they are, so blank text is not turned into null.
    val timecard = model.clockInCurrentUser(notes.value)
    if (timecard != null) {
        Toast.makeText(context, tr("Clocked in successfully"), Toast.LENGTH_SHORT).show()
        onDismiss()
    }
}
