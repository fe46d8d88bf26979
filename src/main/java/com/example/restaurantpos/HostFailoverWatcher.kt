/*
 * Runs a per-device background loop from Compose that switches between host and client behaviour
 * based on the saved settings. While the screen is resumed, a host uploads its database to the
 * cloud every minute. A non-host instead discovers the host, backs up and applies an eligible host
 * snapshot every minute.
 */
package com.example.restaurantpos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.example.restaurantpos.data.CloudDbBackup
import com.example.restaurantpos.net.HostBackup
import com.example.restaurantpos.ui.PosViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Restarts whenever the host-mode settings change. A Host announces itself and
 * keeps uploading to the cloud; any other device keeps discovering the host,
 * backing up and applying host snapshots.
 */
@Composable
internal fun HostFailoverWatcher(model: PosViewModel) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val settings by model.settings.collectAsState()

    // Keyed only on these three settings and the lifecycle owner, so other settings changes do not
    // cancel and restart the loop; a change to any key cancels the running loop before the new
    // branch starts.
    LaunchedEffect(lifecycleOwner, settings.hostModeEnabled, settings.hostModePin, settings.hostTerm) {
        if (settings.hostModeEnabled) {
            // This device IS the host: announce it, but don't run the discovery
            // / snapshot-restore loop.
            HostBackup.updateHostingStatus(true)
            // Still try a cloud upload of the live database once a minute while
            // hosting locally.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // The loop ends when repeatOnLifecycle or a key change cancels the coroutine; the
                // first pass runs as soon as RESUMED is reached, with no initial wait.
                while (isActive) {
                    CloudDbBackup.maybeUpload(context, model.repo)
                    delay(60_000)
                }
            }
        } else {
            // Set immediately, before repeatOnLifecycle suspends waiting for RESUMED, so leaving
            // host mode clears the status even while paused.
            HostBackup.updateHostingStatus(false)
            // repeatOnLifecycle cancels its block on pause and restarts it on
            // resume — never on a recomposition.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (isActive) {
                    HostBackup.runDiscoveryAndBackup(context, settings)
                    // Runs after discovery and backup in the same pass, so any snapshot applied
                    // comes after that pass's backup.
                    model.applyHostSnapshotIfEligible(context)
                    delay(60_000)
                }
            }
        }
    }
}
