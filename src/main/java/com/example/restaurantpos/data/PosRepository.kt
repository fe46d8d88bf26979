/*
 * Runs the point-of-sale SQLite queries and updates on Dispatchers.IO, and maps cursor rows into
 * MenuItem, Timecard, OrderItem and BestSeller values. Reads go through db and writes through wdb.
 * The kitchen "fire" methods read first, close the cursor, and only then write. A line is released
 * by rewriting its modifiers text without the hold marker, as decided by KitchenModifiers.
 */
package com.example.restaurantpos.data

import android.content.ContentValues
import android.database.Cursor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PosRepository {

    /**
     * Both are getters, so every access re-reads PosDatabase instead of keeping a reference
     * captured when the repository was built.
     */
    val db get() = PosDatabase.db
    val wdb get() = PosDatabase.writable

    /** Reads a money column as a double. */
    fun money(c: Cursor, col: Int): Double = c.getDouble(col)

    // ---------- MENU ----------

    /** First menu item with exactly this name, or null. Blank image/color become null. */
    suspend fun findMenuItemByName(name: String): MenuItem? = withContext(Dispatchers.IO) {
        // The getters below read columns by position, so any change to this SELECT list must also
        // change the indexes in the MenuItem mapping.
        val c = db.rawQuery(
            "SELECT id, name, price, category, available, image, color, barcode, stock, low_stock, publish_online, description FROM menu_items WHERE name = ? LIMIT 1",
            arrayOf(name)
        )
        // With no matching row, moveToFirst is false and the result is null. A stored "" for image
        // or color becomes null, a null barcode or description becomes "", and only 1 counts as
        // true for available and publish_online.
        val item = if (c.moveToFirst()) MenuItem(
            c.getString(0),
            c.getString(1),
            money(c, 2),
            c.getString(3),
            c.getInt(4) == 1,
            c.getString(5)?.takeIf { it.isNotEmpty() },
            c.getString(6)?.takeIf { it.isNotEmpty() },
            c.getString(7) ?: "",
            c.getInt(8),
            c.getInt(9),
            c.getInt(10) == 1,
            c.getString(11) ?: ""
        ) else null
        c.close()
        item
    }

    // ---------- KITCHEN ----------

    /** Releases every held line of an order: held modifiers are rewritten without the hold marker. */
    suspend fun fireAllKitchenLines(orderId: String): Unit = withContext(Dispatchers.IO) {
        // Updates are gathered into a list while the cursor is open and applied after it is
        // closed, so no row is rewritten while it is still being read.
        val c = db.rawQuery("SELECT line_id, modifiers FROM order_items WHERE order_id = ?", arrayOf(orderId))
        val updates = mutableListOf<Pair<Long, String>>()
        while (c.moveToNext()) {
            val lineId = c.getLong(0)
            val mods = c.getString(1) ?: ""
            // Only lines that KitchenModifiers reports as held are collected. Lines that are not
            // held are never written.
            if (KitchenModifiers.isHold(mods)) updates.add(lineId to KitchenModifiers.stripHold(mods))
        }
        c.close()
        for ((lineId, mods) in updates) {
            val values = ContentValues()
            values.put("modifiers", mods)
            // Each held line gets its own update, matched by line_id. An order with no held lines
            // causes no writes.
            wdb.update("order_items", values, "line_id = ?", arrayOf(lineId.toString()))
        }
    }

    /** Releases the held lines of one course of an order. */
    suspend fun fireCourse(orderId: String, course: Int): Unit = withContext(Dispatchers.IO) {
        // This works like fireAllKitchenLines but also filters by course_number. The course is
        // bound as a string, so course 2 is sent as "2".
        val c = db.rawQuery(
            "SELECT line_id, modifiers FROM order_items WHERE order_id = ? AND course_number = ?",
            arrayOf(orderId, course.toString())
        )
        val updates = mutableListOf<Pair<Long, String>>()
        while (c.moveToNext()) {
            val lineId = c.getLong(0)
            val mods = c.getString(1) ?: ""
            if (KitchenModifiers.isHold(mods)) updates.add(lineId to KitchenModifiers.stripHold(mods))
        }
        c.close()
        for ((lineId, mods) in updates) {
            val values = ContentValues()
            values.put("modifiers", mods)
            wdb.update("order_items", values, "line_id = ?", arrayOf(lineId.toString()))
        }
    }

    /** Releases a single held line; lines that are not on hold are left untouched. */
    suspend fun fireKitchenLine(lineId: Long): Unit = withContext(Dispatchers.IO) {
        val c = db.rawQuery("SELECT modifiers FROM order_items WHERE line_id = ?", arrayOf(lineId.toString()))
        // If the line does not exist or is not held, stripped stays null and the update below is
        // skipped.
        val stripped = if (c.moveToFirst()) {
            val mods = c.getString(0) ?: ""
            if (KitchenModifiers.isHold(mods)) KitchenModifiers.stripHold(mods) else null
        } else null
        c.close()
        if (stripped != null) {
            val values = ContentValues()
            values.put("modifiers", stripped)
            wdb.update("order_items", values, "line_id = ?", arrayOf(lineId.toString()))
        }
    }

    // ---------- TIMECARDS ----------

    /** The user's latest open timecard (clock_out = 0), or null. */
    suspend fun getActiveTimecard(userId: String): Timecard? = withContext(Dispatchers.IO) {
        // A clock_out of 0 marks an open timecard. If a user has several open ones, clock_in DESC
        // with LIMIT 1 returns the newest.
        val c = db.rawQuery(
            "SELECT id, user_id, user_name, clock_in, clock_out, notes FROM timecards WHERE user_id = ? AND clock_out = 0 ORDER BY clock_in DESC LIMIT 1",
            arrayOf(userId)
        )
        val timecard = if (c.moveToFirst())
            Timecard(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getLong(3), c.getLong(4), c.getString(5) ?: "")
        else null
        c.close()
        timecard
    }

    /**
     * Returns every open timecard with the earliest clock_in first, or an empty list when no one
     * is clocked in.
     */
    suspend fun getAllActiveTimecards(): List<Timecard> = withContext(Dispatchers.IO) {
        val result = mutableListOf<Timecard>()
        val c = db.rawQuery(
            "SELECT id, user_id, user_name, clock_in, clock_out, notes FROM timecards WHERE clock_out = 0 ORDER BY clock_in ASC",
            null
        )
        while (c.moveToNext()) {
            result += Timecard(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getLong(3), c.getLong(4), c.getString(5) ?: "")
        }
        c.close()
        result
    }

    // ---------- REPORTS ----------

    /** Every order line of orders created in the window, in creation order. */
    suspend fun getAllItemsBetween(startMillis: Long, endMillis: Long): List<OrderItem> = withContext(Dispatchers.IO) {
        val result = mutableListOf<OrderItem>()
        // BETWEEN includes both endpoints. COALESCE fills in missing values: seat becomes 0,
        // course becomes 1 and comp reason becomes ''. Lines keep their line_id order within each
        // order.
        val c = db.rawQuery(
            "SELECT oi.order_id, oi.item_name, oi.price, oi.qty, oi.discount_pct, oi.comped, oi.modifiers, COALESCE(oi.seat_number, 0), COALESCE(oi.course_number, 1), COALESCE(oi.comp_reason, '')\n               FROM order_items oi\n               JOIN orders o ON o.id = oi.order_id\n               WHERE o.created_at BETWEEN ? AND ?\n               ORDER BY o.created_at, oi.line_id",
            arrayOf(startMillis.toString(), endMillis.toString())
        )
        while (c.moveToNext()) {
            result += OrderItem(
                c.getString(0),
                c.getString(1),
                money(c, 2),
                c.getInt(3),
                c.getDouble(4),
                c.getInt(5) == 1,
                c.getString(6) ?: "",
                seatNumber = c.getInt(7),
                courseNumber = c.getInt(8),
                compReason = (if (c.columnCount > 9) c.getString(9) else null) ?: ""
            )
        }
        c.close()
        result
    }

    /** Top items by quantity (then revenue) over paid, non-refunded, non-voided orders in the window. */
    suspend fun getBestSellers(startMillis: Long, endMillis: Long, limit: Int): List<BestSeller> = withContext(Dispatchers.IO) {
        val result = mutableListOf<BestSeller>()
        // ORDER BY 2, 3 means quantity first and then revenue. For example, A with qty 5 and
        // revenue 50 ranks below B with qty 5 and revenue 60. Revenue is price × qty and does not
        // use discount_pct or comped.
        val c = db.rawQuery(
            "SELECT oi.item_name, SUM(oi.qty), SUM(oi.price * oi.qty)\n               FROM order_items oi\n               JOIN orders o ON o.id = oi.order_id\n               WHERE o.paid = 1 AND o.refunded = 0 AND o.voided = 0 AND o.created_at BETWEEN ? AND ?\n               GROUP BY oi.item_name ORDER BY 2 DESC, 3 DESC LIMIT ?",
            arrayOf(startMillis.toString(), endMillis.toString(), limit.toString())
        )
        while (c.moveToNext()) {
            // SUM(qty) is read with getInt and the revenue sum with money, matching the column
            // order of the SELECT.
            result += BestSeller(c.getString(0), c.getInt(1), money(c, 2))
        }
        c.close()
        result
    }

}
