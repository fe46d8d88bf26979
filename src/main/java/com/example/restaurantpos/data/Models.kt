/*
 * Holds shared data helpers: phone cleanup, a natural string order, and the all-day kitchen
 * report. The report keeps only unfinished items, groups them by item name and course, then splits
 * each group into per-table rows. Rows are ordered with compareNatural so a table named T2
 * precedes T10, and summaries are ordered by course, then by descending quantity.
 */
package com.example.restaurantpos.data

const val MASTER_USERNAME = "owner"
const val MENU_DESC_MAX = 40

/** 手机号清洗：只保留 ASCII 数字，最多 15 位 */
fun normalizePhone(raw: String): String = raw.filter { it in '0'..'9' }.take(15)

/**
 * 自然顺序比较字符串：连续数字按数值比较（忽略前导零，位数多者更大），其余字符逐个比较。
 */
fun compareNatural(a: String, b: String): Int {
    var i = 0; var j = 0
    while (i < a.length && j < b.length) {
        val ca = a[i]; val cb = b[j]
        if (ca.isDigit() && cb.isDigit()) {
            val sa = i; while (i < a.length && a[i].isDigit()) i++
            val sb = j; while (j < b.length && b[j].isDigit()) j++
            val na = a.substring(sa, i).trimStart('0').ifEmpty { "0" }
            val nb = b.substring(sb, j).trimStart('0').ifEmpty { "0" }
            // After trimming zeros, a longer digit run is the bigger number, and equal lengths
            // compare digit by digit; for example "a2" vs "a10" returns 1-2, so a2 sorts first.
            if (na.length != nb.length) return na.length - nb.length
            val cmp = na.compareTo(nb); if (cmp != 0) return cmp
        } else if (ca != cb) return ca.compareTo(cb)
        else { i++; j++ }
    }
    // The leftover lengths decide: "A1" vs "A1b" returns 0-1, so the prefix sorts first, and "007"
    // vs "7" returns 0, so they count as equal.
    return (a.length - i) - (b.length - j)
}

/**
 * 全天 KDS 报表计算。now 默认取当前时间。
 */
fun computeAllDayKitchenReport(
    tickets: List<KitchenTicket>,
    now: Long = System.currentTimeMillis()
): AllDayKitchenReport {
    // A ticket counts as pending while any of its items is unfinished; finished items are dropped
    // next, so they never add to any total.
    val pendingTickets = tickets.filter { ticket -> ticket.items.any { !it.kitchenDone } }
    val pendingItems = pendingTickets.flatMap { t ->
        t.items.filter { !it.kitchenDone }.map { it to t.order.table }
    }

    // 按菜名 + 道次分组
    val groups = LinkedHashMap<Pair<String, Int>, MutableList<Pair<OrderItem, String>>>()
    var totalQty = 0; var activeQty = 0; var heldQty = 0
    for ((oi, tableName) in pendingItems) {
        val key = oi.itemName to oi.course
        groups.getOrPut(key) { mutableListOf() }.add(oi to tableName)
        // Held and active quantities split the total, so totalQty always equals activeQty plus
        // heldQty.
        val held = KitchenModifiers.isHold(oi.modifiers)
        totalQty += oi.qty
        if (held) heldQty += oi.qty else activeQty += oi.qty
    }

    val summaries = groups.map { (key, entries) ->
        val totalG = entries.sumOf { it.first.qty }
        val heldG = entries.filter { KitchenModifiers.isHold(it.first.modifiers) }.sumOf { it.first.qty }
        val activeG = totalG - heldG

        // Items of one group merge into a single row only when the table, hold flag, seat and
        // cleaned modifier text all match.
        val byRow = LinkedHashMap<AllDayRowKey, MutableList<Pair<OrderItem, String>>>()
        for ((oi, tableName) in entries) {
            val modText = KitchenModifiers.cleanForDisplay(oi.modifiers)
            val rk = AllDayRowKey(tableName, KitchenModifiers.isHold(oi.modifiers), KitchenModifiers.seatOf(oi), modText)
            byRow.getOrPut(rk) { mutableListOf() }.add(oi to tableName)
        }
        val portions = byRow.map { (rk, list) ->
            val parsed = ConversationalModifiers.parse(rk.modifiers)
            AllDayTablePortion(
                table = rk.table,
                qty = list.sumOf { it.first.qty },
                held = rk.held,
                seat = rk.seat,
                allergies = parsed.filter { it.isAllergy }.map { it.raw }.distinct().sorted(),
                modifiers = parsed.filter { !it.isAllergy }.map { it.raw }.distinct().sorted()
            )
        }.sortedWith { p1, p2 ->
            var cmp = compareNatural(p1.table, p2.table)
            if (cmp == 0) cmp = p1.seat.compareTo(p2.seat)
            if (cmp == 0) cmp = p1.held.compareTo(p2.held)
            // Because false sorts before true, active rows come before held ones, and remaining
            // ties put the larger allergy quantity first.
            if (cmp == 0) p2.allergyQty.compareTo(p1.allergyQty) else cmp
        }

        // Seat lists keep only positive seat numbers, and allergy and modifier lists are
        // de-duplicated and sorted across all rows.
        AllDayItemSummary(
            itemName = key.first,
            course = key.second,
            totalQty = totalG,
            cookingQty = activeG,
            heldQty = heldG,
            allergyQty = portions.sumOf { it.allergyQty },
            seats = portions.mapNotNull { it.seat.takeIf { s -> s > 0 } }.distinct().sorted(),
            allergies = portions.flatMap { it.allergies }.distinct().sorted(),
            modifiers = portions.flatMap { it.modifiers }.distinct().sorted(),
            tables = portions
        )
    }.sortedWith(compareBy<AllDayItemSummary> { it.course }.thenByDescending { it.totalQty })

    val byCourse = summaries.groupBy { it.course }
    return AllDayKitchenReport(now, pendingTickets.size, totalQty, activeQty, heldQty, summaries.sumOf { it.allergyQty }, byCourse, summaries)
}
