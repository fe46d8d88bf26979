/*
 * Deletes the target timecard by its id, then clears deleteTarget to null.
 */
package com.example.restaurantpos.ui

import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.Timecard

internal suspend fun deleteStaffTimecard(
    model: PosViewModel,
    target: Timecard,
    deleteTarget: MutableState<Timecard?>,
) {
    model.deleteTimecard(target.id)
    // This runs only after the delete returns, so if the delete throws, deleteTarget keeps its
    // value.
    deleteTarget.value = null
}
