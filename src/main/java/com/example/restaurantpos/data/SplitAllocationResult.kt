package com.example.restaurantpos.data

/** Per-payer totals and coverage for an item-based split. */
data class SplitAllocationResult(
    /** Allocated bill total per payer (cents). */
    val payerCents: List<Long>,
    /** Quantity units assigned per payer (for summaries). */
    val payerItemCounts: List<Int>,
    /** How many quantity units are not yet assigned to any payer. */
    val unassignedQty: Int,
    /** Bill amount not yet covered by allocations (cents). */
    val unassignedCents: Long,
    /** True when every item unit is assigned to a payer. */
    val isComplete: Boolean
)
