/*
 * Submits a diagnostics report built from the current settings and turns the outcome into status
 * text, clearing isSubmittingDiag on both paths.
 */
package com.example.restaurantpos.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.restaurantpos.data.DiagReport

internal suspend fun sendDiagnostics(
    context: Context,
    vm: PosViewModel,
    isSubmittingDiag: MutableState<Boolean>,
    diagStatusText: MutableState<String?>,
    diagFailed: MutableState<Boolean>,
) {
    DiagReport.submit(context, vm.settings.value)
        .onSuccess { ref ->
            isSubmittingDiag.value = false
            diagStatusText.value = "${tr("Diagnostics sent")}: $ref"
        }
        .onFailure { e ->
            isSubmittingDiag.value = false
            // This function only ever sets diagFailed and never clears it. A null exception
            // message shows as "?".
            diagFailed.value = true
            diagStatusText.value = "${tr("Send failed, please check the network and retry")} (${e.message ?: "?"})"
        }
}
