/*
 * Pushes a state snapshot through the view model, then records the result in Compose state and
 * shows a short toast.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun syncStateToCloud(
    context: Context,
    vm: PosViewModel,
    isSyncing: MutableState<Boolean>,
    syncSuccess: MutableState<Boolean>,
    syncResultMsg: MutableState<String?>,
) {
    val (ok, desc) = vm.pushStateSnapshotToCloud()
    isSyncing.value = false
    syncSuccess.value = ok
    // desc is stored on success and failure alike, and on failure it is also added to the toast.
    syncResultMsg.value = desc
    val toastText = if (ok) {
        tr("State synced to cloud successfully")
    } else {
        "${tr("Sync failed")}: $desc"
    }
    Toast.makeText(
        context,
        toastText,
        Toast.LENGTH_SHORT
    ).show()
}
