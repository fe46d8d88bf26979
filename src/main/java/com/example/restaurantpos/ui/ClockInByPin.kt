/*
 * Clocks in whichever user the entered PIN identifies, with notes. matched is used only for the
 * display name in the toast shown on a successful Result.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.User

internal suspend fun clockInByPin(
    model: PosViewModel,
    context: Context,
    matched: User,
    onDismiss: () -> Unit,
    pin: MutableState<String>,
    notes: MutableState<String>,
) {
    val result = model.clockInByPin(
        pin.value,
        notes.value,
    )
    // On failure, nothing is shown and onDismiss is not called.
    if (result.isSuccess) {
        Toast.makeText(context, "${matched.displayName}: ${tr("Clocked in successfully")}", Toast.LENGTH_SHORT).show()
        onDismiss()
    }
}
