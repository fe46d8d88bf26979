/*
 * Loads the Reports screen's figures from the repository's report queries, and builds the report
 * and void/comp CSV texts.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.VoidCompSummary
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Local midnight of the day that holds now, in the device's time zone. The Calendar is returned so
 * callers can move it further.
 */
private fun startOfDay(now: Long): Calendar = Calendar.getInstance().apply {
    timeInMillis = now
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}

/** The current range of [period] up to [now] (CUSTOM: start..end) and the range of the same kind just before it. */
private fun periodRanges(period: ReportPeriod, customStart: Long, customEnd: Long, now: Long): Pair<PeriodRange, PeriodRange> {
    // The previous custom range has the same length and ends one millisecond before start: start
    // 1000, end 1999 gives 0..999.
    if (period == ReportPeriod.CUSTOM) return PeriodRange(customStart, customEnd) to
        PeriodRange(2 * customStart - customEnd - 1, customStart - 1)
    val cal = startOfDay(now)
    // Other periods begin at midnight, moved back to the first day of the week (the locale's first
    // weekday), of the month or of the year.
    val field = when (period) {
        ReportPeriod.WEEK -> Calendar.WEEK_OF_YEAR.also { cal.set(Calendar.DAY_OF_WEEK, cal.firstDayOfWeek) }
        ReportPeriod.MONTH -> Calendar.MONTH.also { cal.set(Calendar.DAY_OF_MONTH, 1) }
        ReportPeriod.YEAR -> Calendar.YEAR.also { cal.set(Calendar.DAY_OF_YEAR, 1) }
        else -> Calendar.DAY_OF_YEAR
    }
    // The current start is kept before the calendar steps back one unit of the period: TODAY at
    // 14:30 gives today 00:00..14:30 against all of yesterday.
    val start = cal.timeInMillis
    cal.add(field, -1)
    return PeriodRange(start, now) to PeriodRange(cal.timeInMillis, start - 1)
}

/** Hours of a day, days of a week/month/custom range, months of a year. */
private fun buckets(period: ReportPeriod, range: PeriodRange): List<Bucket> {
    // MONTH and CUSTOM fall to the else branch, with one bucket per day labelled MM-dd.
    val (field, pattern) = when (period) {
        ReportPeriod.TODAY -> Calendar.HOUR_OF_DAY to "HH"
        ReportPeriod.WEEK -> Calendar.DAY_OF_YEAR to "EEE"
        ReportPeriod.YEAR -> Calendar.MONTH to "MMM"
        else -> Calendar.DAY_OF_YEAR to "MM-dd"
    }
    val fmt = SimpleDateFormat(pattern, Locale.getDefault())
    val cal = Calendar.getInstance().apply { timeInMillis = range.start }
    return buildList {
        // The cap of 400 buckets bounds a long custom range.
        while (cal.timeInMillis <= range.end && size < 400) {
            val s = cal.timeInMillis
            cal.add(field, 1)
            // Each bucket ends one millisecond before the next begins and is clipped to the range
            // end, so the current period's last bucket stops at now.
            add(Bucket(fmt.format(Date(s)), s, minOf(cal.timeInMillis - 1, range.end)))
        }
    }
}

/**
 * Sums the totals of orders created inside the bucket, both ends included.
 */
private fun List<Order>.revenueIn(b: Bucket) = filter { it.createdAt in b.start..b.end }.sumOf { it.total }

/**
 * Only paid orders that are neither refunded nor voided count toward revenue, order count and
 * average; items sold and method totals come from repository queries over the same range. With no
 * such orders the average is 0 rather than a division by zero.
 */
private suspend fun summarize(repo: PosRepository, r: PeriodRange): PeriodSummary {
    val paid = repo.getOrdersBetween(r.start, r.end).filter { it.paid && !it.refunded && !it.voided }
    val revenue = paid.sumOf { it.total }
    return PeriodSummary(revenue, repo.totalItemsSoldBetween(r.start, r.end), paid.size,
        if (paid.isEmpty()) 0.0 else revenue / paid.size, repo.getMethodTotals(r.start, r.end), paid)
}

/** The dashboard of [period] (CUSTOM uses [customStart]..[customEnd]) against the period before it. */
suspend fun loadReport(repo: PosRepository, period: ReportPeriod, customStart: Long, customEnd: Long): ReportData {
    // One clock reading serves both ranges, so they meet exactly at the current start.
    val (cur, prev) = periodRanges(period, customStart, customEnd, System.currentTimeMillis())
    val current = summarize(repo, cur)
    val previous = summarize(repo, prev)
    val prevBuckets = buckets(period, prev)
    // Buckets pair by index, so day 3 of this month sits against day 3 of last month. A missing
    // previous bucket counts as 0, and extra previous buckets are not shown.
    val values = buckets(period, cur).mapIndexed { i, b ->
        BucketValue(b.label, current.paid.revenueIn(b), prevBuckets.getOrNull(i)?.let { previous.paid.revenueIn(it) } ?: 0.0)
    }
    // The top 10 feed Best Sellers; the list of up to 1000 feeds the item sales breakdown.
    return ReportData(current, previous, values, cur, prev,
        repo.getBestSellers(cur.start, cur.end, 10), repo.getBestSellers(cur.start, cur.end, 1000))
}

/** Today's figures from midnight up to now. */
suspend fun loadEndOfDay(repo: PosRepository): EndOfDayReport {
    // Refunds sum refunded orders that are not voided; revenue by order type uses the same paid
    // orders as revenue.
    val now = System.currentTimeMillis()
    val day = startOfDay(now).timeInMillis
    val orders = repo.getOrdersBetween(day, now)
    val paid = orders.filter { it.paid && !it.refunded && !it.voided }
    val revenue = paid.sumOf { it.total }
    return EndOfDayReport(day, revenue, orders.filter { it.refunded && !it.voided }.sumOf { it.total }, paid.size,
        repo.totalItemsSoldBetween(day, now), if (paid.isEmpty()) 0.0 else revenue / paid.size,
        repo.getMethodTotals(day, now), paid.groupBy { it.orderType }.map { (type, l) -> type to l.sumOf { it.total } })
}

/**
 * A cell holding a comma, quote or newline is wrapped in quotes with each inner quote doubled, so
 * 1,5 is written as "1,5" in quotes.
 */
private fun csvRow(vararg cells: Any): String =
    cells.joinToString(",") { c -> c.toString().let { if (it.any { ch -> ch in ",\"\n" }) "\"${it.replace("\"", "\"\"")}\"" else it } }

/**
 * The US locale keeps digits fixed; the time zone is the device's.
 */
private fun csvTime(t: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(t))

/**
 * Two decimals with a dot, whatever the device locale.
 */
private fun csvMoney(v: Double) = "%.2f".format(Locale.US, v)

/** One row per order of the range, with its lines, status and total. */
fun buildReportCsv(label: String, range: PeriodRange, orders: List<Order>, items: List<OrderItem>): String {
    val lines = items.groupBy { it.orderId }
    return buildString {
        // The first row names the period and its bounds; the second holds the column headers.
        appendLine(csvRow(label, csvTime(range.start), csvTime(range.end)))
        appendLine(csvRow("Order ID", "Date", "Table", "Type", "Payment", "Status", "Items", "Total"))
        // Status is the first of voided, refunded and paid that holds, else OPEN. An order without
        // lines gets an empty Items cell.
        orders.forEach { o ->
            val status = when { o.voided -> "VOIDED"; o.refunded -> "REFUNDED"; o.paid -> "PAID"; else -> "OPEN" }
            appendLine(csvRow(o.id, csvTime(o.createdAt), o.table, o.orderType, o.paymentMethod, status,
                lines[o.id].orEmpty().joinToString("; ") { "${it.qty} x ${it.itemName}" }, csvMoney(o.total)))
        }
    }
}

/** One row per void, refund or comp incident, then the totals. */
fun buildVoidCompCsv(summary: VoidCompSummary): String = buildString {
    appendLine(csvRow("Time", "Type", "Reference", "Table", "Item", "Amount", "Reason", "Staff"))
    summary.incidents.forEach {
        appendLine(csvRow(csvTime(it.timestamp), it.type, it.referenceId, it.tableName, it.targetName, csvMoney(it.amount), it.reason, it.staff))
    }
    // The totals row keeps the header's eight columns, with the loss in the Amount column.
    appendLine(csvRow("Total Loss", "", "", "", "", csvMoney(summary.totalLoss), "", ""))
}
