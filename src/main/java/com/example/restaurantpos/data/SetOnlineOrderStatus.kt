/*
 * Updates an online order's status, error, print time, collected cash and sync flag in one
 * transaction. When the status is done, it also marks the POS order with the same id as paid by
 * cash.
 */
package com.example.restaurantpos.data

/** Advance/refresh an online order's tablet-local status. status=done marks the
 *  linked POS order paid by cash in the same transaction, unless it is already
 *  paid, refunded or voided. */
suspend fun PosRepository.setOnlineOrderStatus(
        no: String, status: String, error: String? = null,
        cashCollected: Double? = null, synced: Boolean? = null
    ) {
        // The money-write check runs only when a cash amount will be stored.
        if (cashCollected != null) assertMoneyWritable()
        // The 0 is never stored, because the CASE below keeps the old printed_at unless the status
        // is printed.
        val printedAt = if (status == "printed") System.currentTimeMillis() else 0L
        db.beginTransaction()
        try {
            // COALESCE: null => keep the existing value; printed_at/synced only via their status/flag.
            wdb.execSQL("UPDATE online_orders SET status = ?, error = ?, printed_at = CASE WHEN ? = 'printed' THEN ? ELSE printed_at END, cash_collected = COALESCE(?, cash_collected), synced = COALESCE(?, synced) WHERE no = ?",
                arrayOf<Any?>(status, error, status, printedAt,
                    cashCollected?.let(Money::toCents),
                    synced?.let { if (it) 1 else 0 }, no))
            if (status == "done") {
                // The paid = 0 guard means a repeated done call leaves an already paid order
                // untouched.
                wdb.execSQL("UPDATE orders SET paid = 1, payment_method = 'Cash' WHERE id = ? AND paid = 0 AND refunded = 0 AND voided = 0",
                    arrayOf(no))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }
