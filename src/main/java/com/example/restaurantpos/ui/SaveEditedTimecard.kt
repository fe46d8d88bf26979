/*
 * Saves the edited notes onto a copy of the target timecard, then ends editing.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.Timecard

internal suspend fun saveEditedTimecard(
    model: PosViewModel,
    target: Timecard,
    editNotes: MutableState<String>,
    editTarget: MutableState<Timecard?>,
) {
    model.saveTimecard(target.copy(notes = editNotes.value))
    // Cleared only after the save call returns.
    editTarget.value = null
}
