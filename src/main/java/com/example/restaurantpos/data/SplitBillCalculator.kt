/*
 * Splits a bill by equal shares or by assigned item units, using integer cents throughout. It also
 * provides pure helpers that return new allocation maps of payer index to line index to unit
 * quantity, without mutating the map passed in. Those maps come from the toggle, decrement,
 * assign-remaining and resize helpers and are fed to allocateByItemSelections, which turns them
 * into a SplitAllocationResult. Payers are indexes 0 until ways, with ways clamped to 1..MAX_WAYS.
 * Stored quantities are read as at least zero, and no state is shared between calls.
 */
package com.example.restaurantpos.data

import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * Pure math for Split Pay modes. Monetary rounding lives here so totals always reconcile.
 *
 * Internal calculations use integer cents (roundToLong).
 */
object SplitBillCalculator {

    const val MIN_WAYS = 2
    /**
     * Upper clamp for every ways argument, so allocation entries for payer indexes 8 and above are
     * never read.
     */
    const val MAX_WAYS = 8

    /** Convert a money value to integer cents for reconciliation. */
    fun toCents(amount: Double): Long = (amount * 100.0).roundToLong().coerceAtLeast(0L)

    /**
     * Split [totalCents] as evenly as possible across [ways] payers.
     * Remainder pennies are distributed to the first payer(s) so sum == total.
     */
    fun splitEquallyCents(totalCents: Long, ways: Int): List<Long> {
        // A ways of 0 still produces one share, and 10 produces eight shares, so the returned list
        // size can differ from the argument.
        val safeWays = ways.coerceIn(1, MAX_WAYS)
        val total = totalCents.coerceAtLeast(0)
        if (total == 0L) return List(safeWays) { 0L }
        val base = total / safeWays
        // For 1003 cents over 4 ways, base is 250 and remainder is 3, giving [251, 251, 251, 250],
        // which sums back to 1003.
        val remainder = (total % safeWays).toInt()
        return List(safeWays) { index -> base + if (index < remainder) 1L else 0L }
    }

    /** Equal split returning dollar amounts for display / save. */
    fun splitEquallyAmounts(total: Double, ways: Int): List<Double> =
        splitEquallyCents(toCents(total), ways).map { it.toDouble() / 100.0 }

    // ---------- Pay by Item ----------

    /** Total quantity assigned for one bill line across all payers. */
    fun assignedQtyForLine(
        allocations: Map<Int, Map<Int, Int>>,
        lineIndex: Int,
        ways: Int
    ): Int =
        (0 until ways.coerceIn(1, MAX_WAYS)).sumOf { payer ->
            (allocations[payer]?.get(lineIndex) ?: 0).coerceAtLeast(0)
        }

    /**
     * Compute per-payer subtotals from item quantity allocations.
     *
     * - Full assignment: [totalBillCents] is distributed by each payer's share of the assigned
     *   item net cents; rounding pennies go to the largest fractional remainders so the grand
     *   total matches [totalBillCents]. With no item net cents, the bill is split equally
     *   among payers that have items.
     * - Partial assignment: each payer gets the rounded bill share of their assigned units,
     *   never exceeding the bill. [unassignedCents] shows what is still owed.
     *   [isComplete] is false until fully assigned.
     */
    fun allocateByItemSelections(
        totalBillCents: Long,
        items: List<SplitBillItem>,
        ways: Int,
        allocations: Map<Int, Map<Int, Int>>
    ): SplitAllocationResult {
        val safeWays = ways.coerceIn(1, MAX_WAYS)
        val total = totalBillCents.coerceAtLeast(0)

        // With no items nothing can be assigned, so the whole bill is reported as unassigned and
        // the split is never complete.
        if (items.isEmpty()) {
            return SplitAllocationResult(
                payerCents = List(safeWays) { 0L },
                payerItemCounts = List(safeWays) { 0 },
                unassignedQty = 0,
                unassignedCents = total,
                isComplete = false
            )
        }

        // Unit counts and unrounded cent shares of line net, one slot per payer, filled in
        // payer-index order.
        val payerUnitCounts = IntArray(safeWays)
        val rawPayerCents = DoubleArray(safeWays)
        var unassignedQty = 0

        for (item in items) {
            // A line with qty 0 or less is treated as one unit, so it still has to be assigned
            // before the split is complete.
            val itemQty = item.qty.coerceAtLeast(1)
            var remaining = itemQty
            for (payer in 0 until safeWays) {
                val qty = (allocations[payer]?.get(item.lineIndex) ?: 0).coerceAtLeast(0)
                // Lower payer indexes are served first and the rest are capped by what remains.
                // For a line of qty 2 where payer 0 holds 2 and payer 1 holds 1, payer 1 takes
                // nothing and its extra unit is ignored.
                val take = minOf(qty, remaining)
                if (take <= 0) continue
                payerUnitCounts[payer] += take
                // Prorates the line net by units taken. A line of 1200 cents with qty 3 and one
                // unit taken adds 400.
                rawPayerCents[payer] +=
                    item.lineNetCents.coerceAtLeast(0) * (take.toDouble() / itemQty.toDouble())
                remaining -= take
            }
            unassignedQty += remaining
        }

        // Sums net over all lines, including unassigned ones, so partial shares are fractions of
        // the whole bill rather than of the assigned part.
        val totalItemNetCents = items.sumOf { it.lineNetCents.coerceAtLeast(0).toDouble() }
        val isComplete = unassignedQty == 0

        // Partial: each payer pays the bill share of their assigned units; the rest stays unassigned.
        if (!isComplete) {
            // Example: a 1000-cent bill, 800 cents of total item net, and a payer whose raw share
            // is 200 gets 250 cents.
            val payerCents = LongArray(safeWays) { payer ->
                if (totalItemNetCents <= 0.0 || rawPayerCents[payer] <= 0.0) 0L
                else (total * (rawPayerCents[payer] / totalItemNetCents)).roundToLong()
            }
            // Trim any rounding overshoot from the last payers so the sum never exceeds the bill.
            var excess = payerCents.sum() - total
            // Trimming starts at the highest payer index, so rounding overshoot is taken from
            // later payers first.
            var payer = safeWays - 1
            while (excess > 0L && payer >= 0) {
                val current = payerCents[payer]
                if (current > 0L) {
                    val cut = minOf(current, excess)
                    payerCents[payer] -= cut
                    excess -= cut
                }
                payer--
            }
            val assignedCents = payerCents.sum()
            val unassignedCents = (total - assignedCents).coerceAtLeast(0)
            return SplitAllocationResult(
                payerCents = payerCents.toList(),
                payerItemCounts = payerUnitCounts.toList(),
                unassignedQty = unassignedQty,
                unassignedCents = unassignedCents,
                isComplete = false
            )
        }

        // Full assignment. A zero bill gives all zeros; otherwise the bill is either split equally
        // or split by proportion with largest-remainder rounding.
        val payerCentsLong = if (total == 0L) {
            LongArray(safeWays)
        } else if (totalItemNetCents <= 0.0) {
            // When every line has zero net, the bill is split equally among payers holding units.
            // If no payer holds any, payer 0 receives the whole bill.
            val activePayers = (0 until safeWays).filter { payerUnitCounts[it] > 0 }.ifEmpty { listOf(0) }
            val equalParts = splitEquallyCents(total, activePayers.size)
            LongArray(safeWays).also { target ->
                activePayers.forEachIndexed { index, payer -> target[payer] = equalParts[index] }
            }
        } else {
            val raw = DoubleArray(safeWays) { total * (rawPayerCents[it] / totalItemNetCents) }
            val floored = LongArray(safeWays) { floor(raw[it]).toLong() }
            // Floored shares can only fall short, never exceed the bill, and the gap is under one
            // cent per payer with a positive share.
            var shortfall = (total - floored.sum()).toInt()
            var cursor = 0
            val payerIndexes = (0 until safeWays).filter { rawPayerCents[it] > 0.0 }
            // Payers are ordered by largest fractional part, with ties going to the lower index. A
            // 100-cent bill split three equal ways floors to 33 each, and payer 0 gets the spare
            // cent.
            val ordering = payerIndexes.sortedWith(
                compareByDescending<Int> { raw[it] - floored[it] }.thenBy { it }
            )
            while (shortfall > 0 && ordering.isNotEmpty()) {
                // The cursor wraps around the ordering, and every remaining cent goes to a payer
                // with a positive raw share.
                val payer = ordering[cursor % ordering.size]
                floored[payer]++
                shortfall--
                cursor++
            }
            floored
        }

        // This path runs only when every unit is assigned, so unassignedCents is always 0 here.
        return SplitAllocationResult(
            payerCents = payerCentsLong.toList(),
            payerItemCounts = payerUnitCounts.toList(),
            unassignedQty = unassignedQty,
            unassignedCents = if (isComplete) 0L else (total - payerCentsLong.sum()).coerceAtLeast(0),
            isComplete = isComplete
        )
    }

    /**
     * Toggle a single-unit item for one payer, or add one unit of a multi-unit item to them
     * (taking it from another payer when the item is already fully assigned).
     */
    fun toggleOrIncrementForPayer(
        items: List<SplitBillItem>,
        allocations: Map<Int, Map<Int, Int>>,
        lineIndex: Int,
        targetPayer: Int,
        ways: Int
    ): Map<Int, Map<Int, Int>> {
        // An unknown line index returns the input map unchanged.
        val item = items.firstOrNull { it.lineIndex == lineIndex } ?: return allocations
        val safeWays = ways.coerceIn(1, MAX_WAYS)
        val safePayer = targetPayer.coerceIn(0, safeWays - 1)
        // Copies each payer's inner map, so changes never reach the caller's maps.
        val working = allocations.mapValues { it.value.toMutableMap() }.toMutableMap()

        val currentForPayer = getQty(working, lineIndex, safePayer)
        val itemQty = item.qty

        if (itemQty <= 1) {
            // Single-unit items: toggle on/off.
            if (currentForPayer > 0) {
                setQty(working, lineIndex, safePayer, 0)
            } else {
                // Claim whole item for target payer only.
                for (payer in 0 until safeWays) setQty(working, lineIndex, payer, 0)
                setQty(working, lineIndex, safePayer, 1)
            }
            return working
        }

        val assignedTotal = (0 until safeWays).sumOf { getQty(working, lineIndex, it) }
        // If free units remain, the target gets one more and no other payer is touched.
        if (assignedTotal < itemQty) {
            setQty(working, lineIndex, safePayer, currentForPayer + 1)
            return working
        }

        // Fully assigned: take one unit from the highest-numbered other payer that has any.
        val donor = (safeWays - 1 downTo 0)
            .firstOrNull { payer ->
                payer != safePayer && getQty(working, lineIndex, payer) > 0
            }
        // With no donor, the target already holds every unit, and a copy with the same counts is
        // returned.
        if (donor != null) {
            setQty(working, lineIndex, donor, getQty(working, lineIndex, donor) - 1)
            setQty(working, lineIndex, safePayer, currentForPayer + 1)
        }
        return working
    }

    /**
     * Reads negative stored quantities as zero, matching how the allocation maths reads them.
     */
    private fun getQty(
        map: Map<Int, Map<Int, Int>>,
        lineIndex: Int,
        payer: Int
    ): Int = (map[payer]?.get(lineIndex) ?: 0).coerceAtLeast(0)

    private fun setQty(
        map: MutableMap<Int, MutableMap<Int, Int>>,
        lineIndex: Int,
        payer: Int,
        qty: Int
    ) {
        val payerMap = map.getOrPut(payer) { mutableMapOf() }
        // Removes entries at zero, so the maps built here never hold zero or negative quantities.
        if (qty <= 0) payerMap.remove(lineIndex) else payerMap[lineIndex] = qty
    }

    /**
     * Decrement one assigned unit for a payer.
     */
    fun decrementForPayer(
        allocations: Map<Int, Map<Int, Int>>,
        lineIndex: Int,
        targetPayer: Int
    ): Map<Int, Map<Int, Int>> {
        // Unlike the other helpers, targetPayer is not clamped, and a missing or non-positive
        // entry returns the input map itself.
        val current = allocations[targetPayer]?.get(lineIndex) ?: 0
        if (current <= 0) return allocations
        val next = allocations.mapValues { it.value.toMutableMap() }.toMutableMap()
        val payerMap = next.getOrPut(targetPayer) { mutableMapOf() }
        // Dropping to zero removes the entry, keeping the same no-zero rule as setQty.
        if (current - 1 <= 0) payerMap.remove(lineIndex) else payerMap[lineIndex] = current - 1
        return next
    }

    /**
     * Assign all still-unassigned quantity for every bill line to [targetPayer].
     */
    fun assignRemainingToPayer(
        items: List<SplitBillItem>,
        allocations: Map<Int, Map<Int, Int>>,
        targetPayer: Int,
        ways: Int
    ): Map<Int, Map<Int, Int>> {
        val safeWays = ways.coerceIn(1, MAX_WAYS)
        val safePayer = targetPayer.coerceIn(0, safeWays - 1)
        val next = allocations.mapValues { it.value.toMutableMap() }.toMutableMap()
        // Creating the target map up front means the result has a key for the target payer even if
        // nothing is added.
        val targetMap = next.getOrPut(safePayer) { mutableMapOf() }

        for (item in items) {
            val lineIndex = item.lineIndex
            // Sums over the working copy, so units the target already holds count as assigned.
            val assigned = (0 until safeWays).sumOf { payer ->
                (next[payer]?.get(lineIndex) ?: 0).coerceAtLeast(0)
            }
            // Lines already over-assigned give a remaining of zero and are skipped, not reduced.
            val remaining = (item.qty.coerceAtLeast(1) - assigned).coerceAtLeast(0)
            if (remaining <= 0) continue
            // Adds the remaining units to whatever the target already holds on that line.
            targetMap[lineIndex] = (targetMap[lineIndex] ?: 0).coerceAtLeast(0) + remaining
        }
        return next
    }

    /** Remove allocations for payers beyond [newWays]. */
    fun resizeWays(
        allocations: Map<Int, Map<Int, Int>>,
        newWays: Int
    ): Map<Int, Map<Int, Int>> {
        val safeWays = newWays.coerceIn(1, MAX_WAYS)
        // Only payer keys are filtered; the line quantities kept for surviving payers are left as
        // they were.
        return allocations
            .filterKeys { it in 0 until safeWays }
    }

    /**
     * Inverse of toCents, for turning results into dollar values for display.
     */
    fun centsToDollars(cents: Long): Double = cents.toDouble() / 100.0
}
