/*
 * Posts a single low-stock notification that summarises a list of alert items, creating its
 * channel first. The title and collapsed text depend on whether one item or several are given,
 * while the expanded inbox view lists every item. Every failure, including disabled notifications
 * or a missing permission, ends silently without posting.
 */
package com.example.restaurantpos.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object InventoryNotificationHelper {
    const val CHANNEL_ID = "inventory_alerts"
    private const val CHANNEL_NAME = "Inventory Stock Alerts"
    /**
     * Because the id is fixed, each post replaces the previous low-stock notification instead of
     * adding another.
     */
    private const val NOTIFICATION_ID = 2001

    fun createChannel(context: Context) {
        try {
            // Channels exist only from API 26, and earlier versions post without one; creating a
            // channel id that already exists does not duplicate it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "Alerts when inventory stock reaches or drops below threshold"
                }
                manager?.createNotificationChannel(channel)
            }
        } catch (e: Throwable) {
            // Safe fail
        }
    }

    fun notifyLowStock(context: Context, items: List<LowStockAlertItem>) {
        // An empty list returns before the channel is even created.
        if (items.isEmpty()) return

        try {
            // Makes sure the channel exists before posting, since on API 26 and later a
            // notification sent to a missing channel is not shown.
            createChannel(context)
            val notificationManager = NotificationManagerCompat.from(context)

            if (!notificationManager.areNotificationsEnabled()) {
                // Notifications are disabled: do a safe no-op
                return
            }

            // A single item is named in the title, while several items show only the count, for
            // example Low Stock Alert (4 items).
            val contentTitle = if (items.size == 1) {
                val item = items.first()
                if (item.isOutOfStock) {
                    "Out of Stock Alert: ${item.name}"
                } else {
                    "Low Stock Alert: ${item.name}"
                }
            } else {
                "Low Stock Alert (${items.size} items)"
            }

            val contentText = if (items.size == 1) {
                val item = items.first()
                if (item.isOutOfStock) {
                    "${item.name} is now out of stock (0 left)."
                } else {
                    "${item.name} has ${item.currentStock} left (threshold: ${item.threshold})."
                }
            } else {
                val itemSummaries = items.take(3).joinToString("; ") {
                    if (it.isOutOfStock) "${it.name}: OUT" else "${it.name}: ${it.currentStock} left"
                }
                // For five items, the text shows the first three joined by semicolons, followed by
                // +2 more.
                val remaining = if (items.size > 3) " +${items.size - 3} more" else ""
                "$itemSummaries$remaining"
            }

            // Launch MainActivity on tap
            val intent = Intent().setClassName(context, "com.example.restaurantpos.MainActivity").apply {
                // Brings an existing MainActivity to the top instead of stacking a new copy on the
                // back stack.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras; an explicit mutability flag is required when targeting API 31 and later.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val inboxStyle = NotificationCompat.InboxStyle()
                .setBigContentTitle(contentTitle)
            // Unlike the collapsed text, every item gets a line here, although the system may
            // still cut long inbox lists short.
            for (item in items) {
                val line = if (item.isOutOfStock) {
                    "${item.name} — OUT OF STOCK (0 left)"
                } else {
                    "${item.name} — ${item.currentStock} left (threshold: ${item.threshold})"
                }
                inboxStyle.addLine(line)
            }

            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setStyle(inboxStyle)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

            notificationManager.notify(NOTIFICATION_ID, builder.build())

        } catch (e: Throwable) {
            // Safe fail: do nothing on failure (e.g. SecurityException if permission denied)
        }
    }
}
