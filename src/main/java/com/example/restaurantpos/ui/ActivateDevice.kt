/*
 * Binds this device to a tenant with the entered enrollment code. If a token already exists, it
 * first uploads a backup of the current data, and a failed backup stops it before enrolling.
 */
package com.example.restaurantpos.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.CloudDbBackup
import com.example.restaurantpos.data.DeviceTokenStore
import com.example.restaurantpos.data.enrollDevice

internal suspend fun activateDevice(
    context: Context,
    vm: PosViewModel,
    enrollMsg: MutableState<String?>,
    enrollBusy: MutableState<Boolean>,
    enrollCode: MutableState<String>,
    boundTenant: MutableState<String?>,
) {
    try {
        val oldToken = DeviceTokenStore.token(context)
        // A blank token means no earlier binding, so there is nothing to back up.
        if (oldToken.isNotBlank()) {
            enrollMsg.value = tr("Backing up current store data to its original tenant before switching…")
            val bak = CloudDbBackup
                .uploadNow(context, vm.repo)
            if (bak.isFailure) {
                enrollMsg.value = tr("Backup failed — activation cancelled.") +
                    " " + (bak.exceptionOrNull()?.message ?: "").take(120)
                enrollBusy.value = false
                return
            }
        }
        val tenant = enrollDevice(
            context,
            enrollCode.value,
        )
        boundTenant.value = tenant
        enrollMsg.value = tr("Bound successfully.")
        // The code is cleared only after enrollment returns a tenant.
        enrollCode.value = ""
    } catch (e: Exception) {
        // A failure in the backup or in enrollment shows its message here, cut to 200 characters.
        enrollMsg.value = (e.message ?: "failed").take(200)
    }
    // Both success and caught exceptions reach this line, while the backup-failure path clears the
    // flag itself before returning.
    enrollBusy.value = false
}
