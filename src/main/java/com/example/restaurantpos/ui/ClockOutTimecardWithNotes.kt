/*
 * Clocks out the target timecard's user with the edited notes, then clears the edit target.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.Timecard

internal suspend fun clockOutWithNotes(
    model: PosViewModel,
    target: Timecard,
    editNotes: MutableState<String>,
    editTarget: MutableState<Timecard?>,
) {
    model.clockOutUser(
        userId = target.userId,
        notes = editNotes.value.ifBlank { null },
    )
    editTarget.value = null
}
