/*
 * Turns a list of orders into the figures for an order history report: daily revenue points,
 * totals, averages, a peak day, category and payment breakdowns and a growth percentage. summarize
 * makes one pass over the orders to fill per-day buckets and running totals, then chooses which
 * days to list and derives the rest from those points. Days are keyed by local midnight from
 * dayStartMillis.
 */
package com.example.restaurantpos.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object OrderHistoryAnalytics {

    /**
     * Truncates a timestamp to midnight of its day in the default time zone, so orders from one
     * local day share a key.
     */
    fun dayStartMillis(timestampMillis: Long): Long {
        return Calendar.getInstance().apply {
            timeInMillis = timestampMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    /**
     * Steps one calendar day instead of adding 24 hours, so the result stays on local midnight
     * across daylight saving changes.
     */
    private fun nextDayStartMillis(dayStart: Long): Long {
        return Calendar.getInstance().apply {
            timeInMillis = dayStart
            add(Calendar.DAY_OF_YEAR, 1)
        }.timeInMillis
    }

    /**
     * A given rangeStartMillis fixes the listed days from that day to today; without it the listed
     * days come from the orders. nowMillis decides which day is today.
     */
    fun summarize(
        orders: List<Order>,
        rangeStartMillis: Long? = null,
        nowMillis: Long = System.currentTimeMillis()
    ): OrderHistorySummary {
        data class DayAccum(
            var netRevenue: Double = 0.0,
            var orderCount: Int = 0,
            var refundVoidAmount: Double = 0.0,
            var issueCount: Int = 0
        )

        val shortDateFormat = SimpleDateFormat("MM/dd", Locale.getDefault())
        val fullDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val perDay = LinkedHashMap<Long, DayAccum>()
        // Each Pair holds summed revenue then order count; names keep first-seen order, which
        // settles ties after the later sort.
        val perCategory = LinkedHashMap<String, Pair<Double, Int>>()
        val perPayment = LinkedHashMap<String, Pair<Double, Int>>()
        var totalNet = 0.0
        var netOrderCount = 0
        var totalIssueAmount = 0.0
        var totalIssueCount = 0

        orders.forEach { order ->
            val dayKeyMillis = dayStartMillis(order.createdAt)
            // The bucket is created before the status check, so a day with only unpaid orders
            // still appears with zero figures.
            val bucket = perDay.getOrPut(dayKeyMillis) { DayAccum() }

            when {
                // Only paid orders that are neither refunded nor voided count as revenue; unpaid
                // open orders match neither branch.
                order.paid && !order.refunded && !order.voided -> {
                    // A NaN or infinite total counts as 0.0, but the order still adds to the
                    // count.
                    val orderTotal = order.total.takeIf { it.isFinite() } ?: 0.0
                    bucket.netRevenue += orderTotal
                    bucket.orderCount += 1
                    totalNet += orderTotal
                    netOrderCount += 1
                    val category = order.orderType.ifBlank { "Dine In" }
                    perCategory[category] = ((perCategory[category]?.first ?: 0.0) + orderTotal) to
                        ((perCategory[category]?.second ?: 0) + 1)
                    val payment = order.paymentMethod.ifBlank { "Other" }
                    perPayment[payment] = ((perPayment[payment]?.first ?: 0.0) + orderTotal) to
                        ((perPayment[payment]?.second ?: 0) + 1)
                }
                // Refunded or voided orders count as issues whether paid or not and never add to
                // revenue.
                order.refunded || order.voided -> {
                    val orderTotal = order.total.takeIf { it.isFinite() } ?: 0.0
                    bucket.refundVoidAmount += orderTotal
                    bucket.issueCount += 1
                    totalIssueAmount += orderTotal
                    totalIssueCount += 1
                }
            }
        }

        val today = dayStartMillis(nowMillis)
        val dayKeys: List<Long> = when {
            rangeStartMillis != null -> {
                // A start after today is pulled back to today, giving one day; the loop stops at
                // 366 days, so longer ranges list only their first 366.
                val start = minOf(dayStartMillis(rangeStartMillis), today)
                buildList {
                    var current = start
                    var idx = 0
                    while (current <= today && idx < 366) {
                        add(current)
                        current = nextDayStartMillis(current)
                        idx++
                    }
                }
            }
            perDay.isEmpty() -> emptyList()
            else -> {
                // Short spans list every day up to today; longer ones only the days that have orders.
                val minKey = perDay.keys.min()
                val maxKey = maxOf(perDay.keys.max(), today)
                // For example, a first order three days before today gives 3 full days of
                // difference plus 1, a span of 4, so all 4 days are listed.
                val spanDays = ((maxKey - minKey) / 86_400_000L).toInt() + 1
                if (spanDays in 1..90) {
                    buildList {
                        var current = minKey
                        var idx = 0
                        while (current <= maxKey && idx <= 92) {
                            add(current)
                            current = nextDayStartMillis(current)
                            idx++
                        }
                    }
                } else {
                    // Spans over 90 days list only days that have a bucket, in ascending order.
                    perDay.keys.sorted()
                }
            }
        }

        val chartPoints = dayKeys.map { dayKeyMillis ->
            val bucket = perDay[dayKeyMillis]
            val date = Date(dayKeyMillis)
            DailyRevenuePoint(
                dayStartMillis = dayKeyMillis,
                dateLabel = shortDateFormat.format(date),
                fullDateLabel = fullDateFormat.format(date),
                netRevenue = bucket?.netRevenue ?: 0.0,
                orderCount = bucket?.orderCount ?: 0,
                refundedVoidedAmount = bucket?.refundVoidAmount ?: 0.0,
                issueCount = bucket?.issueCount ?: 0
            )
        }

        // Divides all net revenue by the number of listed days, a per-day figure; averageTicket is
        // the per-order one.
        val average = if (chartPoints.isNotEmpty()) totalNet / chartPoints.size else 0.0
        val averageTicket = if (netOrderCount > 0) totalNet / netOrderCount else 0.0
        // Days without positive revenue are left out, so peakDay is null when nothing sold.
        val peakDay = chartPoints.filter { it.netRevenue > 0.0 }.maxByOrNull { it.netRevenue }
        // Share is a percentage of all net revenue, so 30.0 of 120.0 gives 25.0; it is 0.0 when
        // net revenue is zero.
        val categories = perCategory.entries
            .sortedByDescending { it.value.first }
            .map { (category, stats) ->
                CategoryRevenueSummary(
                    label = category,
                    amount = stats.first,
                    orderCount = stats.second,
                    sharePct = if (totalNet > 0.0) (stats.first / totalNet) * 100.0 else 0.0
                )
            }
        val paymentMethods = perPayment.entries
            .sortedByDescending { it.value.first }
            .map { (method, stats) ->
                CategoryRevenueSummary(
                    label = method,
                    amount = stats.first,
                    orderCount = stats.second,
                    sharePct = if (totalNet > 0.0) (stats.first / totalNet) * 100.0 else 0.0
                )
            }

        // Growth compares the revenue of the second half of the days with the first half.
        val growthPercent: Double? = if (chartPoints.size >= 2) {
            // With 5 days, split is 2: days 0 to 1 form the first half and days 2 to 4 the second,
            // so 100 then 150 gives 50 percent. A zero first half gives null.
            val split = chartPoints.size / 2
            val firstHalf = chartPoints.subList(0, split).sumOf { it.netRevenue }
            val secondHalf = chartPoints.subList(split, chartPoints.size).sumOf { it.netRevenue }
            if (firstHalf > 0.0) ((secondHalf - firstHalf) / firstHalf) * 100.0 else null
        } else null

        return OrderHistorySummary(
            dailyPoints = chartPoints,
            totalNetRevenue = totalNet,
            totalPaidOrders = netOrderCount,
            averageDailyRevenue = average,
            averageTicket = averageTicket,
            peakDay = peakDay,
            totalRefundVoidAmount = totalIssueAmount,
            totalIssueCount = totalIssueCount,
            revenueByOrderType = categories,
            revenueByPaymentMethod = paymentMethods,
            trendDeltaPct = growthPercent
        )
    }
}
