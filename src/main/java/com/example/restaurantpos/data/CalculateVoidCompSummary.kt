/*
 * Turns stored orders and order items into a loss report. Each voided order, each refunded order
 * that isn't voided and each comped item becomes one incident, while per-type counts and amounts
 * accumulate alongside. The incidents then feed two rankings, one by reason and one by staff, plus
 * a newest-first list, all packed into a VoidCompSummary. An order total or item price that is NaN
 * counts as zero, and so does every amount while PosDatabase.moneyMigrationFailed is set.
 * stateFlipSucceeded separately reports whether an update touched any row.
 */
package com.example.restaurantpos.data

/** Round to the nearest cent. */
private fun roundCents(d: Double) = Math.rint(d * 100.0) / 100.0

/**
 * Pure Void / Comp / Refund loss aggregator over plain lists of Order / OrderItem.
 *
 * Attribution only READS the stored fields back:
 *  - staff: voidedBy / refundedBy (falling back to savedBy), paidBy for comps
 *  - reason: voidReason for voids and refunds, compReason for comps
 *  - amount: order total for void/refund, item price × qty for comp
 *  - timestamp: the order's createdAt
 *
 * It has no random/time side effect (timestamps come fully-formed off the stored
 * records), so the result is a pure function of its inputs.
 */
fun calculateVoidCompSummary(
    startMillis: Long,
    endMillis: Long,
    orders: List<Order>,
    items: List<OrderItem>
): VoidCompSummary {
    // Lookup of each comped item's parent order; if two orders share an id, the last one wins.
    val orderById = orders.associateBy { it.id }
    val incidents = mutableListOf<VoidCompLossIncident>()

    var voidCount = 0
    var voidAmount = 0.0
    for (o in orders) {
        if (o.voided) {
            voidCount++
            val amt = o.total.takeIf { !it.isNaN() && !PosDatabase.moneyMigrationFailed } ?: 0.0
            voidAmount += amt
            incidents += VoidCompLossIncident(
                timestamp = o.createdAt,
                type = "VOID",
                referenceId = o.id,
                tableName = o.table,
                targetName = "Order Total",
                amount = amt,
                reason = o.voidReason.ifBlank { "Unspecified Void" },
                staff = o.voidedBy.ifBlank { o.savedBy }
            )
        }
    }

    var refundCount = 0
    var refundAmount = 0.0
    for (o in orders) {
        // Exclude already-counted voids so a voided-then-refunded order isn't
        // double counted as both a VOID and a REFUND incident.
        if (o.refunded && !o.voided) {
            refundCount++
            val amt = o.total.takeIf { !it.isNaN() && !PosDatabase.moneyMigrationFailed } ?: 0.0
            refundAmount += amt
            incidents += VoidCompLossIncident(
                timestamp = o.createdAt,
                type = "REFUND",
                referenceId = o.id,
                tableName = o.table,
                targetName = "Order Total",
                amount = amt,
                reason = o.voidReason.ifBlank { "Unspecified Refund" },
                staff = o.refundedBy.ifBlank { o.savedBy }
            )
        }
    }

    var compQty = 0
    var compAmount = 0.0
    for (item in items) {
        if (!item.comped) continue
        val parent = orderById[item.orderId]
        // A comped line under a voided/refunded order is already covered by that order's incident.
        if (parent != null && (parent.voided || parent.refunded)) continue
        // compCount sums quantities, not lines: lines with qty 3 and qty 1 give 4.
        compQty += item.qty
        // Example: a price of 4.5 at qty 3 adds 13.5.
        val amt = if (!item.price.isNaN() && !PosDatabase.moneyMigrationFailed) item.price * item.qty else 0.0
        compAmount += amt
        // An item whose order isn't in the list takes startMillis as its timestamp and gets an
        // empty table name and empty staff.
        incidents += VoidCompLossIncident(
            timestamp = parent?.createdAt ?: startMillis,
            type = "COMP",
            referenceId = item.orderId,
            tableName = parent?.table ?: "",
            targetName = item.itemName + if (item.qty > 1) " x${item.qty}" else "",
            amount = amt,
            reason = item.compReason.ifBlank { "Unspecified Comp" },
            staff = parent?.paidBy?.ifBlank { parent.savedBy } ?: ""
        )
    }

    // Rounded from the raw sums rather than from the rounded subtotals, so it can differ by a cent
    // from their sum.
    val totalLossAmount = roundCents(voidAmount + refundAmount + compAmount)

    // groupBy keeps first-seen order and sortedByDescending is stable, so equal totals stay in
    // that order.
    val byReason = incidents.groupBy { it.reason }
        .mapValues { (_, rows) -> roundCents(rows.sumOf { it.amount }) }
        .toList()
        .sortedByDescending { it.second }

    // Blank staff, such as on a comp with no parent order, lands under System/Unknown.
    val byStaff = incidents.groupBy { it.staff.ifBlank { "System/Unknown" } }
        .mapValues { (_, rows) -> roundCents(rows.sumOf { it.amount }) }
        .toList()
        .sortedByDescending { it.second }

    // Newest first; incidents that share a timestamp keep the void, refund, comp order.
    val incidentRows = incidents.sortedByDescending { it.timestamp }

    return VoidCompSummary(
        startMillis = startMillis,
        endMillis = endMillis,
        totalLoss = totalLossAmount,
        totalVoidCount = voidCount,
        totalVoidAmount = roundCents(voidAmount),
        totalRefundCount = refundCount,
        totalRefundAmount = roundCents(refundAmount),
        totalCompCount = compQty,
        totalCompAmount = roundCents(compAmount),
        lossByReason = byReason,
        lossByStaff = byStaff,
        incidents = incidentRows
    )
}

/** True when an update affected at least one row. */
fun stateFlipSucceeded(rows: Int): Boolean = rows > 0
