/*
 * Clocks out whichever user the entered PIN identifies, with optional notes. The view model gets
 * only the PIN; matched supplies just the display name shown in the success toast.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.User

internal suspend fun clockOutByPin(
    model: PosViewModel,
    context: Context,
    matched: User,
    onDismiss: () -> Unit,
    pin: MutableState<String>,
    notes: MutableState<String>,
) {
    val result = model.clockOutByPin(
        pin.value,
        notes.value.ifBlank { null },
    )
    // On a failed Result, no toast is shown and onDismiss is not called.
    if (result.isSuccess) {
        Toast.makeText(context, "${matched.displayName}: ${tr("Clocked out successfully")}", Toast.LENGTH_SHORT).show()
        onDismiss()
    }
}
