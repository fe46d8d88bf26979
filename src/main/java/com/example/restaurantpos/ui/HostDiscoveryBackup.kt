/*
 * Wraps one suspending call that hands the current settings value to the host discovery and backup
 * routine, passing true as the third argument.
 */
package com.example.restaurantpos.ui

import android.content.Context
import androidx.compose.runtime.State
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.net.HostBackup

/**
 * Runs a forced host discovery and backup pass with the current settings.
 */
internal suspend fun runHostDiscoveryBackup(
    context: Context,
    settings: State<PosSettings>,
) {
    // The state's value is read once here, when the call starts.
    HostBackup.runDiscoveryAndBackup(
        context,
        settings.value,
        true,
    )
}
