package com.example.restaurantpos.data

/**
 * Split-bill: one row per OrderItem in the order. [lineNetCents] is the line's
 * net amount in cents.
 */
data class SplitBillItem(val lineIndex: Int, val name: String, val qty: Int, val lineNetCents: Long)
