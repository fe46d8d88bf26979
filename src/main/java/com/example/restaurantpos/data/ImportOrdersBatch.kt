/*
 * Inserts each imported order with its items and payments inside one transaction, counting only
 * those the insert helper accepted.
 */
package com.example.restaurantpos.data

internal suspend fun PosRepository.importOrdersBatch(batch: List<PosRepository.ImportedOrder>): Int {
    // An empty batch returns zero before the write check or any transaction.
    if (batch.isEmpty()) return 0
    assertMoneyWritable()
    var n = 0
    db.beginTransaction()
    try {
        for (one in batch) {
            if (insertImportedOrderLocked(one.order, one.items, one.payments)) n++
        }
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
    return n
}
