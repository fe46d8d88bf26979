/*
 * Turns exported customer CSV text into an import plan. parseCsv splits the text into rows of raw
 * cells. parseCustomersCsv then maps header names to column indexes and builds one Customer per
 * normalized phone number, using parseMoneyToCents for spend cells. Customers keep first-seen
 * order, rows without a usable phone are counted as skipped, and an empty file or a missing phone
 * column comes back as a failed Result rather than a thrown exception.
 */
package com.example.restaurantpos.data

import kotlin.math.roundToLong

/** 把 CSV 文本解析成客户导入计划（纯函数）。 */
fun parseCustomersCsv(text: String): Result<CustomerImportPlan> {
    // A leading byte-order mark is stripped so it does not stick to the first header name and
    // break its lookup.
    val rows = parseCsv(text.removePrefix("\uFEFF"))
    if (rows.isEmpty()) return Result.failure(IllegalArgumentException("CSV 为空"))
    // Headers are trimmed and lowercased once, so column lookups ignore case; rows.first() cannot
    // fail because empty input returned above.
    val header = rows.first().map { it.trim().lowercase() }

    fun findCol(vararg names: String): Int? {
        // Aliases are tried in the given order and the first present wins, so a header with both
        // Phone and Phone Number resolves to Phone Number.
        for (n in names) header.indexOf(n.lowercase()).let { if (it >= 0) return it }
        return null
    }

    val phoneCol = findCol("Phone Number", "Phone", "手机号")
        ?: return Result.failure(IllegalArgumentException("找不到手机号列（需要表头含 Phone Number）"))
    val firstCol = findCol("First Name", "FirstName")
    val lastCol = findCol("Last Name", "LastName")
    val nickCol = findCol("Nickname")
    // Every address column found is kept, joined in this list's order rather than the CSV's.
    val addressCols = listOf("Street Address 1", "Street Address 2", "Address", "City", "State", "Postal Code", "ZIP")
        .mapNotNull { findCol(it) }
    val orderCountCol = findCol("Transaction Count", "Orders Count", "订单数")
    val spendCol = findCol("Lifetime Spend", "Total Spent", "累计消费")

    // Short rows and absent columns read as an empty string instead of throwing.
    fun cell(r: List<String>, c: Int?): String = if (c != null && c < r.size) r[c].trim() else ""

    val customers = LinkedHashMap<String, Customer>() // key = 手机号（规范化）
    var skipped = 0
    var total = 0
    for (row in rows.drop(1)) {
        // Fully blank rows are neither counted in total nor in skipped.
        if (row.all { it.isBlank() }) continue
        total++
        val phone = normalizePhone(cell(row, phoneCol))
        if (phone.length < 7) { skipped++; continue }
        val full = listOf(cell(row, firstCol), cell(row, lastCol)).filter { it.isNotBlank() }.joinToString(" ")
        val name = full.ifBlank { cell(row, nickCol) }
        val address = addressCols.map { cell(row, it) }.filter { it.isNotBlank() }.joinToString(", ")
        // Thousands separators are dropped, e.g. "1,234" gives 1234; any other unparsable text
        // gives 0.
        val orders = cell(row, orderCountCol).replace(",", "").toIntOrNull() ?: 0
        val lifetimeCents = parseMoneyToCents(cell(row, spendCol))

        val existing = customers[phone]
        customers[phone] = if (existing == null) {
            Customer(phone, name, address, orders, 0, lifetimeCents)
        } else {
            // 同一手机号多行：保留非空字段，订单数/消费取较大值
            existing.copy(
                name = existing.name.ifBlank { name },
                address = existing.address.ifBlank { address },
                ordersCount = maxOf(existing.ordersCount, orders),
                totalSpentCents = maxOf(existing.totalSpentCents, lifetimeCents),
            )
        }
    }
    // Insertion order of the LinkedHashMap keeps each phone at its first row's position; total
    // counts skipped rows too.
    return Result.success(CustomerImportPlan(customers.values.toList(), skipped, total))
}

/** "$261.02" / "261.02" / "(5.00)" → 分（四舍五入；解析失败返回 0）。 */
fun parseMoneyToCents(raw: String): Long {
    val s = raw.trim().replace("$", "").replace(",", "").trim()
    if (s.isEmpty()) return 0L
    // Accounting-style parentheses mean negative, e.g. "(5.00)" becomes -500.
    val negative = s.startsWith("(") && s.endsWith(")")
    val value = (if (negative) s.trim('(', ')') else s).toDoubleOrNull() ?: return 0L
    val signed = if (negative) -value else value
    // A double such as 261.02 times 100 may not be exactly 26102, so rounding rather than
    // truncating gives the intended cents.
    return (signed * 100.0).roundToLong()
}

/** 极简 RFC4180 CSV 解析：支持双引号包裹、引号内逗号、"" 转义引号、\r\n。 */
fun parseCsv(text: String): List<List<String>> {
    val rows = mutableListOf<MutableList<String>>()
    var row = mutableListOf<String>()
    val cell = StringBuilder()
    var inQuotes = false
    var i = 0
    fun endCell() { row.add(cell.toString()); cell.setLength(0) }
    fun endRow() { endCell(); rows.add(row); row = mutableListOf() }
    while (i < text.length) {
        val c = text[i]
        when {
            inQuotes -> when {
                // A doubled quote inside a quoted cell is one literal quote; i is advanced here
                // and again below to skip both.
                c == '"' && i + 1 < text.length && text[i + 1] == '"' -> { cell.append('"'); i++ }
                c == '"' -> inQuotes = false
                else -> cell.append(c)
            }
            // A quote opens quoted mode only at the start of a cell; elsewhere it is kept as a
            // literal character.
            c == '"' -> if (cell.isEmpty()) inQuotes = true else cell.append(c)
            c == ',' -> endCell()
            // CRLF counts as a single row break, so Windows files do not produce empty rows.
            c == '\r' -> { if (i + 1 < text.length && text[i + 1] == '\n') i++; endRow() }
            c == '\n' -> endRow()
            else -> cell.append(c)
        }
        i++
    }
    // Flushes a last row that lacks a trailing newline; a trailing newline adds no empty row, and
    // empty text yields an empty list.
    if (cell.isNotEmpty() || row.isNotEmpty()) endRow()
    return rows
}
