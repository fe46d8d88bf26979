/*
 * Renders receipts and reports as printer bytes in a dialect: the shop header, left/right padded
 * rows at the columns layoutColumns gives for the paper, and a cut; raster dialects get the result
 * drawn by finishTicket.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.AllDayKitchenReport
import com.example.restaurantpos.data.DiningCourses
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.Payment
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.ShiftReport
import com.example.restaurantpos.data.TipPoolReport
import com.example.restaurantpos.data.VoidCompSummary
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One ticket being written in [dialect] for paper [widthMm] wide. */
internal class TicketWriter(val dialect: TicketDialect, private val widthMm: Int) {
    /**
     * Character columns for the paper width and dialect; every rule and left/right row pads to
     * this count.
     */
    val cols = layoutColumns(widthMm, dialect)
    /**
     * The buffer starts with the dialect's init bytes, so every ticket begins with them before any
     * text.
     */
    private val out = ByteArrayOutputStream().apply { write(dialect.init) }

    fun cmd(b: ByteArray) { out.write(b) }
    /**
     * Each line is encoded in the dialect's charset and ends with a newline. Command bytes from
     * cmd are written raw between lines.
     */
    fun line(s: String = "") { out.write((s + "\n").toByteArray(dialect.charset)) }
    fun rule(c: Char = '-') = line(c.toString().repeat(cols))

    /** [left] and [right] on one row; the right part takes its own row when both don't fit. */
    fun lr(left: String, right: String) {
        // The gap is cols minus dw of both parts. With 32 columns, dw values of 20 and 8 leave a
        // gap of 4, so both share one row. With no gap left, left takes its own row and right is
        // padded to end at the last column, or starts at column 0 if it alone is too wide.
        val gap = cols - dw(left) - dw(right)
        if (gap >= 1) line(left + " ".repeat(gap) + right) else { line(left); line(" ".repeat((cols - dw(right)).coerceAtLeast(0)) + right) }
    }

    fun money(label: String, v: Double) = lr(label, formatUsd(v))

    fun bold(s: String) { cmd(dialect.boldOn); line(s); cmd(dialect.boldOff) }
    /**
     * Bold and double size are turned off in reverse order so later lines print plain.
     */
    fun big(s: String) { cmd(dialect.boldOn); cmd(dialect.doubleOn); line(s); cmd(dialect.doubleOff); cmd(dialect.boldOff) }

    /** Centered title lines: [title] enlarged, then [sub] lines. */
    fun title(title: String, vararg sub: String) {
        // Alignment is reset to left at the end, so rows written after a title are not centered. A
        // blank title skips the enlarged line, which lets the receipt footer use this for centered
        // lines only. Blank sub lines are dropped too.
        cmd(dialect.alignCenter)
        if (title.isNotBlank()) big(title)
        sub.filter { it.isNotBlank() }.forEach { line(it) }
        cmd(dialect.alignLeft)
    }

    /** Feeds, cuts and, for raster dialects, draws the ticket. */
    fun finish(): ByteArray {
        // Feed, partial cut and flush go into the buffer before finishTicket receives the complete
        // bytes.
        cmd(dialect.feed2); cmd(dialect.partialCut); cmd(dialect.flush)
        return finishTicket(out.toByteArray(), dialect, widthMm)
    }
}

/**
 * Formats in the device's default locale as year-month-day with 24-hour time.
 */
internal fun ticketTime(ms: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ms))

/**
 * The printer number line is built only when set; title drops any other blank header fields.
 */
private fun TicketWriter.shopHeader(s: PosSettings) =
    title(s.companyName, s.companyAddress, s.companyAddress2, s.companyPhone, s.companyExtra,
        if (s.printerNo.isNotBlank()) tr("Printer No.") + " " + s.printerNo else "")

/** A customer receipt. */
fun buildEscPosBytes(receipt: Receipt, settings: PosSettings, widthMm: Int, dialect: TicketDialect): ByteArray {
    val w = TicketWriter(dialect, widthMm)
    w.shopHeader(settings)
    w.rule('=')
    w.lr(tr("Order") + " " + receipt.id, ticketTime(receipt.createdAt))
    if (receipt.table.isNotBlank()) w.lr(tr("Table") + " " + receipt.table, receipt.orderType)
    // Guest count prints only for parties larger than one.
    if (receipt.guests > 1) w.line(tr("Guests") + ": " + receipt.guests)
    if (receipt.savedBy.isNotBlank()) w.line(tr("Server") + ": " + receipt.savedBy)
    if (receipt.customerName.isNotBlank()) w.line(receipt.customerName + " " + receipt.customerPhone)
    if (receipt.customerAddress.isNotBlank()) w.line(receipt.customerAddress)
    w.rule()
    for (l in receipt.lines) {
        // The line amount is the unit price plus modifier deltas, times quantity, less the line's
        // percent discount; comped lines print 0. Example: price 10.00, one modifier of 1.50, qty
        // 2 and discount 10 give 11.50 × 2 × 0.9 = 20.70.
        val unit = l.item.price + l.modifiers.sumOf { it.priceDelta }
        w.lr("${l.qty} x ${l.item.name}", formatUsd(if (l.comped) 0.0 else unit * l.qty * (1 - l.discountPct / 100)))
        l.modifiers.forEach { w.line("  + " + it.name) }
        if (l.note.isNotBlank()) w.line("  " + l.note)
        if (l.comped) w.line(tr("  * Comp"))
    }
    w.rule()
    w.money(tr("Subtotal"), receipt.subtotal)
    // Line and order discounts print as one negative row, and only when their sum is non-zero.
    if (receipt.lineDiscount + receipt.discount != 0.0) w.money(tr("Discount"), -(receipt.lineDiscount + receipt.discount))
    if (receipt.tax != 0.0) w.money(tr("Tax"), receipt.tax)
    if (receipt.gratuity != 0.0) w.money(tr("Gratuity"), receipt.gratuity)
    if (receipt.tip != 0.0) w.money(tr("Tip"), receipt.tip)
    // Bold wraps only the Total row, since money writes a single line.
    w.cmd(dialect.boldOn); w.money(tr("Total"), receipt.total); w.cmd(dialect.boldOff)
    receipt.payments.forEach { w.money(it.method, it.amount) }
    if (receipt.change != 0.0) w.money(tr("Change"), receipt.change)
    w.rule()
    // Footer lines print centered, with no title.
    w.title("", *settings.footerLines.toTypedArray())
    return w.finish()
}

/** The sample order of a test print, with the shop header of [settings]. */
fun buildTestPrintReceipt(settings: PosSettings): Receipt {
    val lines = listOf(
        CartLine(MenuItem("test-1", tr("Test Print"), 9.5, "Test"), 2),
        CartLine(MenuItem("test-2", tr("Printer") + " " + settings.printerLanguage, 3.25, "Test"), 1),
    )
    // Matches the two sample lines: 2 × 9.50 + 1 × 3.25 = 22.25.
    val sub = 22.25
    // Tax is rounded to cents with Math.rint, which rounds halves to even. A rate of 0.0875 gives
    // 1.946875, then 194.6875 rounds to 195, so tax is 1.95.
    val tax = Math.rint(sub * settings.taxRate * 100) / 100
    // A single payment in the first configured method covers subtotal plus tax.
    return Receipt(
        "TEST", "", lines, sub + tax, System.currentTimeMillis(), taxPct = settings.taxRate, subtotal = sub, tax = tax,
        payments = listOf(Payment("TEST", settings.paymentMethods.first(), sub + tax)),
    )
}

fun buildEndOfDayEscPosBytes(report: EndOfDayReport, settings: PosSettings, widthMm: Int, dialect: TicketDialect): ByteArray {
    val w = TicketWriter(dialect, widthMm)
    w.title(tr("End of Day Report"), settings.companyName, ticketTime(report.date))
    w.rule('=')
    w.money(tr("Revenue"), report.revenue)
    w.money(tr("Refunds"), report.refunds)
    w.lr(tr("Orders"), report.orders.toString())
    w.lr(tr("Items sold"), report.itemsSold.toString())
    w.money(tr("Average ticket"), report.avgTicket)
    w.rule()
    // Each payment method's label carries its order count, for example Cash (12).
    report.byMethod.forEach { w.money("${it.method} (${it.orders})", it.amount) }
    w.rule()
    report.byType.forEach { (type, amount) -> w.money(type, amount) }
    return w.finish()
}

fun buildVoidCompReportEscPosBytes(summary: VoidCompSummary, settings: PosSettings, widthMm: Int, dialect: TicketDialect): ByteArray {
    val w = TicketWriter(dialect, widthMm)
    // The period spans two centered lines, and the start line ends in " -".
    w.title(tr("Void & Comp Analysis"), settings.companyName, ticketTime(summary.startMillis) + " -", ticketTime(summary.endMillis))
    w.rule('=')
    w.money(tr("Void") + " (${summary.totalVoidCount})", summary.totalVoidAmount)
    w.money(tr("Refund") + " (${summary.totalRefundCount})", summary.totalRefundAmount)
    w.money(tr("Comp") + " (${summary.totalCompCount})", summary.totalCompAmount)
    w.cmd(dialect.boldOn); w.money(tr("Total"), summary.totalLoss); w.cmd(dialect.boldOff)
    w.rule()
    summary.lossByReason.forEach { (reason, amount) -> w.money(reason, amount) }
    w.rule()
    summary.lossByStaff.forEach { (staff, amount) -> w.money(staff, amount) }
    w.rule()
    summary.incidents.forEach {
        w.lr(ticketTime(it.timestamp) + " " + it.type, formatUsd(it.amount))
        // Each incident takes two rows: time, type and amount first, then table, target, reason
        // and staff indented.
        w.line("  ${it.tableName} ${it.targetName} · ${it.reason} · ${it.staff}")
    }
    return w.finish()
}

fun buildShiftReportEscPosBytes(report: ShiftReport, settings: PosSettings, widthMm: Int, dialect: TicketDialect): ByteArray {
    val s = report.shift
    val w = TicketWriter(dialect, widthMm)
    w.title(tr("Shift Report"), settings.companyName, tr("Shift #") + s.id)
    w.rule('=')
    w.lr(ticketTime(s.openedAt), s.openedBy)
    // A close row prints only when closedAt is positive.
    if (s.closedAt > 0) w.lr(ticketTime(s.closedAt), s.closedBy)
    w.rule()
    w.money(tr("Starting Cash"), s.startingCash)
    w.money(tr("Cash Sales"), report.cashSales)
    w.money(tr("Cash Refunds"), report.cashRefunds)
    w.money(tr("Paid In"), report.paidIn)
    w.money(tr("Paid Out"), report.paidOut)
    w.money(tr("Expected Cash"), report.expectedCash)
    w.money(tr("Counted Cash"), report.actualCash)
    w.cmd(dialect.boldOn); w.money(tr("Difference"), report.difference); w.cmd(dialect.boldOff)
    // Each of these separators prints only when its section has rows.
    if (report.nonCashTotals.isNotEmpty()) w.rule()
    report.nonCashTotals.forEach { (label, amount) -> w.money(label, amount) }
    if (report.transactions.isNotEmpty()) w.rule()
    report.transactions.forEach { w.money(ticketTime(it.createdAt) + " " + it.type + " " + it.reason, it.amount) }
    return w.finish()
}

fun buildTipPoolReportEscPosBytes(report: TipPoolReport, settings: PosSettings, widthMm: Int, dialect: TicketDialect): ByteArray {
    val w = TicketWriter(dialect, widthMm)
    w.title(tr("Tip Pool Distribution"), settings.companyName, ticketTime(report.startMillis) + " -", ticketTime(report.endMillis), tr(report.rule.title))
    w.rule('=')
    w.money(tr("Card Tips"), report.cardTips)
    w.money(tr("Cash Tips"), report.cashTips)
    w.cmd(dialect.boldOn); w.money(tr("Total Tip Pool"), report.totalTipPool); w.cmd(dialect.boldOff)
    // Locale.US fixes the decimal point whatever the device locale, here and in the member rows.
    w.lr(tr("Eligible Hours"), "%.2f".format(Locale.US, report.totalEligibleHours))
    w.money(tr("Per Hour"), report.tipRatePerHour)
    w.rule()
    // Only eligible members are listed, each followed by a row with hours and share percent.
    report.members.filter { it.isEligible }.forEach {
        w.money(it.userName, it.tipShare)
        w.line("  %.2f h · %.1f%%".format(Locale.US, it.hoursWorked, it.sharePercent))
    }
    return w.finish()
}

/** The All-Day chit: every open portion, by course. */
fun buildAllDaySummaryEscPosBytes(report: AllDayKitchenReport, settings: PosSettings, widthMm: Int, dialect: TicketDialect): ByteArray {
    val w = TicketWriter(dialect, widthMm)
    w.title(tr("All-Day Kitchen Expediter"), settings.companyName, ticketTime(report.timestamp))
    w.rule('=')
    w.lr(tr("Open tickets"), report.totalOpenTickets.toString())
    w.lr(tr("Total Portions"), report.totalPendingPortions.toString())
    w.lr(tr("Cooking Now"), report.totalCookingPortions.toString())
    w.lr(tr("Held (Paused)"), report.totalHeldPortions.toString())
    w.lr(tr("Allergy alert"), report.totalAllergyPortions.toString())
    // toSortedMap orders the courses by their key before printing.
    report.itemsByCourse.toSortedMap().forEach { (course, items) ->
        w.rule()
        w.bold(tr(DiningCourses.courseName(course)))
        items.forEach {
            // Each item is enlarged, and its HOLD, allergy and modifier rows follow indented.
            w.big("${it.totalQty} x ${it.itemName}")
            if (it.heldQty > 0) w.line("  " + tr("HOLD") + " ${it.heldQty}")
            it.allergies.forEach { a -> w.line("  !! $a") }
            it.modifiers.forEach { m -> w.line("  - $m") }
        }
    }
    return w.finish()
}
