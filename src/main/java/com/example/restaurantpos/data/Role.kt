/*
 * Fixed staff roles, each carrying permission flags and a default maximum discount percentage.
 */
package com.example.restaurantpos.data

enum class Role(
    val display: String,
    val canManageMenu: Boolean,
    val canManageFloor: Boolean,
    val canViewReports: Boolean,
    val canCharge: Boolean,
    val canManageUsers: Boolean,
    val canRefund: Boolean,
    val canComp: Boolean = false,
    val defaultMaxDiscountPct: Double = 100.0
) {
    OWNER("Owner", true, true, true, true, true, true, true, 100.0),
    MANAGER("Manager", true, true, true, true, false, true, true, 50.0),
    /**
     * Cashiers may view reports and charge but may not refund or comp, with a 20% discount cap.
     */
    CASHIER("Cashier", false, false, true, true, false, false, false, 20.0),
    WAITER("Wait Staff", false, false, false, false, false, false, false, 10.0);
    companion object {
        val all: List<Role> = values().toList()
        /**
         * Unknown or misspelled names fall back to WAITER, which has every permission off.
         */
        fun fromName(name: String): Role = values().firstOrNull { it.name == name } ?: WAITER
    }
}
