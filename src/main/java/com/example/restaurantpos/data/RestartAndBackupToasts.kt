/*
 * Restarts the app by scheduling its own launcher activity and then ending the process. It also
 * shows toasts reporting backup and restore results, with every fixed phrase and the reason passed
 * through tr for translation.
 */
package com.example.restaurantpos.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.example.restaurantpos.ui.tr
import kotlin.system.exitProcess

fun restartApp(context: Context) {
    val pm = context.packageManager
    // Clearing the old task and starting a new one makes the relaunched activity open as a fresh
    // root instead of on top of the old stack.
    val launcherIntent = pm.getLaunchIntentForPackage(context.packageName)?.apply {
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    if (launcherIntent != null) {
        val pendingIntent = PendingIntent.getActivity(
            context, 0, launcherIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // The alarm fires the launch 300 ms later, so the app comes back after exitProcess ends
        // this process; FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code
        // 0.
        alarmManager?.set(AlarmManager.RTC, System.currentTimeMillis() + 300, pendingIntent)

        try {
            // Any throwable here is swallowed so that exitProcess is still reached.
            context.startActivity(launcherIntent)
        } catch (e: Throwable) { /* silently ignore */ }
    }

    // The process exits even when no launcher intent was found, and then nothing brings the app
    // back.
    exitProcess(0)
}

// ── Toast helpers ─────────────────────────────────────────────────────────────

fun backupSuccessToast(context: Context, bytes: Long) {
    // Rounds up to whole kilobytes: 1 byte shows 1 KB and 1025 bytes show 2 KB; zero or negative
    // sizes drop the size suffix.
    val kb = if (bytes > 0L) (bytes + 1023L) / 1024L else 0L
    Toast.makeText(
        context,
        "${tr("Backup saved")}${if (kb > 0L) "：$kb KB" else ""}",
        Toast.LENGTH_SHORT,
    ).show()
}

fun backupFailedToast(context: Context, reason: String) {
    Toast.makeText(context, "${tr("Backup failed")}：${tr(reason)}", Toast.LENGTH_LONG).show()
}

fun restoreSuccessToast(context: Context, ordersCount: Int, itemsCount: Int) {
    // A negative count means unknown. With orders at -1 no counts are shown, and items appear only
    // when orders is also known.
    val info = if (ordersCount >= 0)
        "：$ordersCount ${tr("orders")}${if (itemsCount >= 0) ", $itemsCount ${tr("items")}" else ""}"
    else ""
    Toast.makeText(
        context,
        "${tr("Restore completed")}$info (${tr("restarting…")})",
        Toast.LENGTH_LONG,
    ).show()
}

fun restoreFailedToast(context: Context, reason: String) {
    Toast.makeText(context, "${tr("Restore failed")}：${tr(reason)}", Toast.LENGTH_LONG).show()
}
