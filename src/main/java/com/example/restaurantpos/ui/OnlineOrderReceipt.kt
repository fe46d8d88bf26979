/*
 * Turns an online order into a printed receipt. onlineOrderReceiptRows builds styled rows, using
 * dw to measure display width so the helpers can pad, split and wrap text to a column count.
 * onlineOrderReceiptText keeps only the row text. buildOnlineOrderEscPosBytes writes the shop
 * header, the service-mode banner, the same rows wrapped in bold and size commands, a payment
 * prompt, footer lines and a cut, then hands the bytes to finishTicket unless rasterize is false.
 * The rows must be built with the same cols that layoutColumns returns for printing, or the
 * alignment is lost.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.PosDatabase
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.net.OnlineOrderClient
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.Locale
import kotlin.text.Charsets

// 打印小票文本用 UTF-8 编码
private val CHARSET: Charset = Charsets.UTF_8

/** 显示宽度：U+2E7F 以上的字符（中日韩等）按两个宽度计。 */
fun dw(s: String): Int = s.sumOf { if (it.code > 0x2E7F) 2 else 1 }

/**
 * Integer division puts any odd leftover space on the right. With 32 columns and text of width 10,
 * pad is 11. Text wider than cols gets no padding.
 */
private fun centerText(text: String, cols: Int): String {
    val pad = ((cols - dw(text)) / 2).coerceAtLeast(0)
    return " ".repeat(pad) + text
}

private fun rightText(text: String, cols: Int): String {
    val pad = (cols - dw(text)).coerceAtLeast(0)
    return " ".repeat(pad) + text
}

/**
 * At least one space must separate the two parts. Otherwise the right part moves to its own
 * right-aligned line. With 32 columns, "小计" (width 4) and "$12.50" (width 6) give a gap of 22.
 */
private fun lrText(left: String, right: String, cols: Int): String {
    val gap = cols - dw(left) - dw(right)
    return if (gap >= 1) left + " ".repeat(gap) + right else left + "\n" + rightText(right, cols)
}

/**
 * Greedy wrap on spaces, with every line starting with indent. A word that does not fit starts a
 * new line, but is never split, so text without spaces stays on one line. Empty text yields the
 * indent trimmed.
 */
private fun wrapText(text: String, cols: Int, indent: String = "  "): List<String> {
    val lines = mutableListOf<String>()
    var line = indent
    for (word in text.split(" ").filter { it.isNotEmpty() }) {
        val sep = if (dw(line) > dw(indent)) " " else ""
        if (dw(line) > dw(indent) && dw(line + sep + word) > cols) {
            lines.add(line)
            line = indent + word
        } else {
            line += sep + word
        }
    }
    if (dw(line) > dw(indent)) lines.add(line)
    return if (lines.isEmpty()) listOf(indent.trimEnd()) else lines
}

/**
 * Prints "不可用" instead of an amount for NaN, or whenever PosDatabase.moneyMigrationFailed is set.
 * Locale.US keeps the decimal point a dot.
 */
private fun money(v: Double): String = if (v.isNaN() || PosDatabase.moneyMigrationFailed) "不可用" else "\$%.2f".format(java.util.Locale.US, v)

/** 线上接单小票的结构化行。 */
fun onlineOrderReceiptRows(o: OnlineOrderClient.Order, cols: Int = 32): List<OnlineReceiptRow> {
    val rows = mutableListOf<OnlineReceiptRow>()
    fun row(text: String, bold: Boolean = false) = rows.add(OnlineReceiptRow(text, bold = bold))
    // Always tall and bold. Double width is used only if the doubled width still fits: with 32
    // columns, " A123" has width 5, which is at most 16, so it prints wide.
    fun bigValue(text: String) = rows.add(OnlineReceiptRow(" $text", wide = " $text".let(::dw) <= cols / 2, tall = true, bold = true))
    row("订单号")
    bigValue(o.no)
    row("下单时间: " + o.createdAt)

    row(if (o.pickup) "** 到店自取 **" else "** 送餐 **")
    if (o.customer.isNotBlank()) row("顾客: " + o.customer)
    if (o.phone.isNotBlank()) row("电话: " + o.phone)
    if (o.pickup && o.pickupAt.isNotBlank()) {
        row("取餐时间")
        bigValue(o.pickupAt)
    }
    if (o.address.isNotBlank() && !o.pickup) {
        row("-".repeat(cols))
        row("送餐地址:")
        wrapText(o.address, cols).forEach { row(it) }
        o.distanceMiles?.let { row(lrText("距离", "%.2f 英里".format(Locale.US, it), cols)) }
        o.etaMinutes?.let { row(lrText("预计送达", "${it.toInt()} 分钟", cols)) }
        if (o.needsManualReview) row("!! 距离是估算值，请人工核对 !!")
    }
    if (o.remark.isNotBlank()) row("备注: " + o.remark)

    row("-".repeat(cols))
    row(lrText("品名", "金额", cols))
    row("-".repeat(cols))
    for (it in o.items) {
        var name = it.name
        // With 32 columns, names may be 20 wide. Longer names are cut to 10 characters, which fits
        // even if every character is double width. coerceAtLeast(1) keeps one character when
        // columns are very narrow.
        val maxNameWidth = cols - 12
        if (dw(name) > maxNameWidth) name = name.take((maxNameWidth / 2).coerceAtLeast(1))
        row(lrText(name, money(it.amount), cols))
        // The quantity line appears only for qty above 1, and shows the unit price.
        if (it.qty > 1) row("  x${it.qty} ${money(it.price)}")
    }

    row("-".repeat(cols))
    row(lrText("小计", money(o.subtotal), cols))
    if (o.discount != 0.0) row(lrText("折扣(免税)", "-" + money(o.discount), cols))
    if (o.tax != 0.0) {
        // taxRate is a fraction, so 0.0825 prints as " 8.250%".
        val r = if (o.taxRate > 0) " %.3f%%".format(Locale.US, o.taxRate * 100) else ""
        row(lrText("税$r", money(o.tax), cols))
    }
    // The delivery fee row is always shown for delivery orders, and a zero fee is labelled free.
    if (!o.pickup) row(lrText("配送费" + if (o.deliveryFee == 0.0) "（免）" else "", money(o.deliveryFee), cols))
    if (o.tip != 0.0) row(lrText("小费", money(o.tip), cols))
    row("-".repeat(cols))
    row(lrText("合计", money(o.total), cols), bold = true)
    if (o.payType.isNotBlank()) row(lrText("支付方式", o.payType, cols))
    row("付款状态")
    bigValue(if (o.paid) "已付" else "未付")

    return rows
}

/** 线上接单小票文本（无控制码）。 */
fun onlineOrderReceiptText(o: OnlineOrderClient.Order, cols: Int = 32): List<String> =
    onlineOrderReceiptRows(o, cols).map { it.text }

/**
 * 线上接单 ESC/POS 字节。
 */
fun buildOnlineOrderEscPosBytes(
    o: OnlineOrderClient.Order,
    shop: PosSettings,
    widthMm: Int = 58,
    dialect: TicketDialect,
    rasterize: Boolean = true,
): ByteArray {
    val cols = layoutColumns(widthMm, dialect)
    val out = ByteArrayOutputStream()
    fun cmd(x: ByteArray) { out.write(x) }
    fun str(s: String = "") { out.write((s + "\n").toByteArray(CHARSET)) }
    // Star dialects, matched by an id prefix, take ESC i with 0/1 flags. Others take GS ! n, where
    // 0x10 doubles width and 0x01 doubles height, so wide plus tall gives 0x11.
    fun size(wide: Boolean, tall: Boolean): ByteArray {
        if (dialect.id.startsWith("star")) {
            // Star 使用 ESC i <宽> <高> 放大指令。
            return byteArrayOf(0x1B, 0x69, (if (wide) 1 else 0).toByte(), (if (tall) 1 else 0).toByte())
        }
        val n = (if (wide) 0x10 else 0x00) or (if (tall) 0x01 else 0x00)
        return byteArrayOf(0x1D, 0x21, n.toByte())
    }

    cmd(dialect.init)
    // 店铺抬头（居中，大字）
    cmd(dialect.alignCenter)
    if (shop.companyName.isNotBlank()) {
        // Wide only if the doubled name fits. take(cols) counts characters, not display width.
        val wide = shop.companyName.let(::dw) <= cols / 2
        cmd(dialect.boldOn)
        cmd(size(wide, true))
        str(shop.companyName.take(cols))
        cmd(size(false, false))
        cmd(dialect.boldOff)
    }
    if (shop.companyAddress.isNotBlank()) {
        cmd(dialect.boldOn)
        cmd(size(false, true))
        str(shop.companyAddress.take(cols))
        cmd(size(false, false))
        cmd(dialect.boldOff)
    }
    if (shop.companyAddress2.isNotBlank()) {
        cmd(dialect.boldOn)
        cmd(size(false, true))
        str(shop.companyAddress2.take(cols))
        cmd(size(false, false))
        cmd(dialect.boldOff)
    }
    if (shop.companyPhone.isNotBlank()) {
        cmd(dialect.boldOn)
        cmd(size(false, true))
        str(shop.companyPhone.take(cols))
        cmd(size(false, false))
        cmd(dialect.boldOff)
    }
    cmd(dialect.alignLeft)
    str("=".repeat(cols))

    // 用餐方式（居中，大字）
    cmd(dialect.alignCenter)
    val mode = if (o.pickup) "PICKUP 自取" else "DELIVERY 外送"
    val modeWide = mode.let(::dw) <= cols / 2
    cmd(dialect.boldOn)
    cmd(size(modeWide, true))
    str(mode)
    cmd(size(false, false))
    cmd(dialect.boldOff)
    cmd(dialect.alignLeft)
    // Each attribute is reset right after its line, so bold or enlarged text never carries into
    // the next row.
    onlineOrderReceiptRows(o, cols).forEach { row ->
        if (row.bold) cmd(dialect.boldOn)
        if (row.wide || row.tall) cmd(size(row.wide, row.tall))
        str(row.text)
        if (row.wide || row.tall) cmd(size(false, false))
        if (row.bold) cmd(dialect.boldOff)
    }
    str("=".repeat(cols))

    // 付款状态提示
    cmd(dialect.alignCenter)
    cmd(dialect.boldOn)
    // Non-cash unpaid orders get a collect prompt. Cash orders, and orders with a blank payType,
    // get the cash prompt.
    if (o.paid) {
        str("已付款 · 无需收款")
    } else if (!o.payType.contains("现金") && o.payType.isNotBlank()) {
        str("未付款 · 请收款 ${money(o.total)}")
    } else {
        str("现金支付 · 请备好 ${money(o.total)}")
    }
    cmd(dialect.boldOff)
    if (shop.footerLines.isNotEmpty()) {
        // At most two footer lines are printed, each cut to cols characters.
        shop.footerLines.take(2).forEach { str(it.take(cols)) }
    }

    cmd(dialect.alignLeft)
    str()

    // 部分切纸
    cmd(dialect.partialCut)
    cmd(dialect.flush)
    val bytes = out.toByteArray()
    // With rasterize false, the raw command bytes are returned without going through finishTicket.
    if (!rasterize) return bytes
    return finishTicket(bytes, dialect, widthMm)
}
