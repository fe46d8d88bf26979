/*
 * Keeps order actions in the offline_outbox table so they can be sent later. Callers enqueue an
 * entry as PENDING and read pending() in creation order to send it. After sending, they call
 * acknowledge to delete the entry, markTransientFailure to keep it pending with a higher retry
 * count, or markConflict to move it out of the pending queue. Every access to db fetches the write
 * handle from the repository again. Writes are synchronized on this instance, but reads are not.
 */
package com.example.restaurantpos.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Persistent outbox for offline POS order actions.
 *
 * The class uses [PosRepository]'s SQLite write handle instead of opening its own database instance.
 */
class OfflineOutboxStore(context: Context) {

    data class Entry(
        val txId: String,
        val action: String,
        val orderId: String,
        val payloadJson: String,
        val createdAt: Long,
        val status: String,
        val retryCount: Int,
        val lastError: String
    )

    private val repo = PosRepository(context)
    private val db: SQLiteDatabase get() = repo.rawWriteHandle()

    @Synchronized
    fun enqueue(
        txId: String,
        action: String,
        orderId: String,
        payloadJson: String,
        createdAt: Long
    ): Boolean {
        /**
         * A blank transaction id is rejected before any insert, and the method returns false.
         */
        if (txId.isBlank()) return false
        val cv = ContentValues().apply {
            put("tx_id", txId)
            put("action", action)
            put("order_id", orderId)
            put("payload_json", payloadJson)
            // A zero or negative timestamp falls back to the current clock time, so ordering by
            // created_at still has a real value.
            put("created_at", if (createdAt > 0L) createdAt else System.currentTimeMillis())
            put("status", STATUS_PENDING)
            put("retry_count", 0)
            put("last_error", "")
        }
        /**
         * CONFLICT_IGNORE makes an insert that breaks a constraint return -1 instead of throwing,
         * so the method reports false and leaves the existing row unchanged.
         */
        return db.insertWithOnConflict(
            "offline_outbox",
            null,
            cv,
            SQLiteDatabase.CONFLICT_IGNORE
        ) != -1L
    }

    /**
     * rowid breaks ties between entries with the same created_at, so they come back in insertion
     * order.
     */
    fun pending(): List<Entry> = query("status = ?", arrayOf(STATUS_PENDING), "created_at ASC, rowid ASC")

    fun conflicts(): List<Entry> = query("status = ?", arrayOf(STATUS_CONFLICT), "created_at ASC, rowid ASC")

    fun all(): List<Entry> = query(null, null, "created_at ASC, rowid ASC")

    fun countPending(): Int = count("status = ?", arrayOf(STATUS_PENDING))

    fun countConflicts(): Int = count("status = ?", arrayOf(STATUS_CONFLICT))

    @Synchronized
    fun markTransientFailure(txId: String, error: String) {
        // The status stays PENDING so the entry is retried. The error is cut to 500 characters, so
        // a 700-character message keeps only its first 500.
        db.execSQL(
            "UPDATE offline_outbox SET status = ?, retry_count = retry_count + 1, last_error = ? WHERE tx_id = ?",
            arrayOf(STATUS_PENDING, error.take(500), txId)
        )
    }

    @Synchronized
    fun markConflict(txId: String, error: String, conflict: Boolean = true) {
        // With conflict set to false the entry becomes FAILED, which neither pending() nor
        // conflicts() returns; only all() still lists it. retry_count is left unchanged either
        // way.
        db.execSQL(
            "UPDATE offline_outbox SET status = ?, last_error = ? WHERE tx_id = ?",
            arrayOf(if (conflict) STATUS_CONFLICT else STATUS_FAILED, error.take(500), txId)
        )
    }

    @Synchronized
    fun delete(txId: String) {
        db.delete("offline_outbox", "tx_id = ?", arrayOf(txId))
    }

    @Synchronized
    fun clearAllForTest() {
        db.delete("offline_outbox", null, null)
    }

    /**
     * Acknowledging an action removes its row entirely instead of flagging it.
     */
    fun acknowledge(txId: String) = delete(txId)

    private fun query(where: String?, args: Array<String>?, orderBy: String): List<Entry> {
        val sql = StringBuilder(
            "SELECT tx_id, action, order_id, payload_json, created_at, status, retry_count, last_error FROM offline_outbox"
        )
        if (where != null) sql.append(" WHERE ").append(where)
        sql.append(" ORDER BY ").append(orderBy)
        return buildList {
            // use closes the cursor even if building an Entry throws.
            db.rawQuery(sql.toString(), args).use { c ->
                while (c.moveToNext()) {
                    add(
                        Entry(
                            txId = c.getString(0),
                            action = c.getString(1),
                            orderId = c.getString(2),
                            payloadJson = c.getString(3),
                            createdAt = c.getLong(4),
                            status = c.getString(5),
                            retryCount = c.getInt(6),
                            lastError = c.getString(7).orEmpty()
                        )
                    )
                }
            }
        }
    }

    private fun count(where: String, args: Array<String>?): Int {
        db.rawQuery("SELECT COUNT(*) FROM offline_outbox WHERE $where", args).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    /** The handle is the repository's shared one, which stays open for its other users. */
    fun close() {}

    companion object {
        // These strings are the values stored in the status column and matched by the filters
        // above.
        const val STATUS_PENDING = "PENDING"
        const val STATUS_CONFLICT = "CONFLICT"
        const val STATUS_FAILED = "FAILED"
    }
}
