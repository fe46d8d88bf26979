/*
 * Converts currency amounts to and from whole cents, with NaN marking unavailable amounts.
 */
package com.example.restaurantpos.data

import kotlin.math.roundToLong

/**
 * 集中式货币转换（元 ↔ 整数分）。
 * 金额不可用时以 [UNAVAILABLE]（NaN）占位。
 */
object Money {
    /** 占位值：表示金额不可用。 */
    const val UNAVAILABLE: Double = Double.NaN

    /** 金额是否可用：不是占位值，且金额迁移未失败。 */
    fun isAvailable(dollars: Double): Boolean = !dollars.isNaN() && !PosDatabase.moneyMigrationFailed

    /** dollars → cents，四舍五入到分。NaN 抛 IllegalStateException。 */
    fun toCents(dollars: Double): Long {
        if (dollars.isNaN()) throw IllegalStateException("无法将不可用的金额转换为整数分")
        // Rounding absorbs floating-point drift: 0.29 * 100 gives 28.999999999999996, which rounds
        // to 29.
        return (dollars * 100.0).roundToLong()
    }

    /** cents → dollars。 */
    fun toDollars(cents: Long): Double = cents / 100.0
}
