/*
 * Holds tenant binding, entitlement, status, reason and timestamps; defaults are unbound yet
 * entitled.
 */
package com.example.restaurantpos.data

data class TenantEntitlement(
    val bound: Boolean = false,
    val entitled: Boolean = true,
    val status: String = "",
    val reason: String = "",
    val endsAt: Long = 0L,
    val startedAt: Long = 0L
)
