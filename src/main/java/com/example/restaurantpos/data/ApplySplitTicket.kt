/*
 * Commits a ticket split as one transaction. Each check is updated in place if it reuses the
 * original id, and inserted otherwise. The original is deleted if no check took it over. Stock and
 * table status are then applied. Any exception skips setTransactionSuccessful, so endTransaction
 * rolls everything back.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 拆单原子提交：把一张未结单拆成 N 张独立未结单（任一环节失败整体回滚、不会出现半拆状态）
 *
 * 语义：
 * 1. 每份 [SplitCheck] 写成一张独立 Order；其中若有 [originalId] 命中则用 [updateOrderLocked] 替换，否则 INSERT
 * 2. 原单（[originalId]）没被任何 [SplitCheck] 复用时，删掉原单
 * 3. [decrementStock]=true 时统一对所有 OrderItem 扣库存
 * 4. 选定 [occupyTable] 时把该桌置 occupied
 *
 * 原单更新失败 → IllegalStateException 回滚。
 */
suspend fun PosRepository.splitTicket(
    checks: List<SplitCheck>,
    originalId: String?,
    decrementStock: Boolean,
    occupyTable: String?,
) = withContext(Dispatchers.IO) {
    db.beginTransaction()
    try {
        // This is computed before the loop so that the later delete step knows whether some check
        // kept the original id.
        val originalReused = originalId != null && checks.any { it.order.id == originalId }
        val allItems = mutableListOf<OrderItem>()
        checks.forEach { check ->
            if (originalId != null && check.order.id == originalId) {
                val n = updateOrderLocked(check.order, check.items, emptyList())
                // An update count other than 1 means the original row is gone. Throwing here also
                // undoes the checks already inserted.
                if (n != 1) throw IllegalStateException("拆单失败：原单 $originalId 不存在")
            } else {
                insertOrderLocked(check.order, check.items, emptyList())
            }
            allItems.addAll(check.items)
        }
        if (originalId != null && !originalReused) {
            deleteOpenTicketLocked(originalId)
        }
        // Stock is adjusted once over the combined items of every check, passing -1 as the
        // direction.
        if (decrementStock) applyStockForItemsLocked(allItems, -1)
        if (occupyTable != null) setTableStatusLocked(occupyTable, "occupied")
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}
