/*
 * Handles the boot broadcast: each background service is started only if its own settings are
 * present, independently of the other, and the POS screen is launched last.
 */
package com.example.restaurantpos.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.restaurantpos.MainActivity
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.net.HostModeService

/**
 * Autostart: on boot, once the settings can be loaded, bring the online-order listener back up if the
 * site is configured, re-enter Host Mode if it is enabled with a PIN, then open the POS screen.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // If loading settings throws, the result is null and the receiver returns at once, so
        // neither service starts and no screen opens.
        val s = runCatching { PosRepository(context).loadSettings() }.getOrNull() ?: return

        if (s.siteUrl.isNotBlank() && s.sitePublishKey.isNotBlank()) OnlineOrderService.start(context)
        if (s.hostModeEnabled && s.hostModePin.isNotBlank()) {
            HostModeService.start(context)
        }
        // Any exception from the launch is swallowed. NEW_TASK is required because a receiver's
        // context has no task to start an activity in.
        runCatching {
            context.startActivity(
                Intent(context, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            )
        }
    }
}
