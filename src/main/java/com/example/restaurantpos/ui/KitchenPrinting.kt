/*
 * Kitchen tickets and course fire chits, split by station: each line goes to the station its menu
 * category is routed to (settings.categoryPrinters → kitchenStations), and lines of unrouted
 * categories or disabled stations go to the main printer.
 */
package com.example.restaurantpos.ui

import android.content.Context
import com.example.restaurantpos.data.DiningCourses
import com.example.restaurantpos.data.KitchenModifiers
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.PosSettings

/**
 * Groups printToStations' lines because it is a data class: two targets with the same name,
 * printer key, width and language are equal, so their lines share one ticket.
 */
private data class KitchenTarget(val name: String, val printerKey: String, val widthMm: Int, val language: String)

/**
 * Groups the lines by target, builds one ticket per target with the build lambda, and prints each
 * in turn. Targets come in the order of their first line. The result lists target names, not
 * lines. A target whose printer key does not parse counts as failed without any print attempt.
 */
private suspend fun printToStations(
    context: Context,
    items: List<OrderItem>,
    settings: PosSettings,
    menu: List<MenuItem>,
    build: TicketWriter.(station: String, lines: List<OrderItem>) -> Unit,
): KitchenPrintResult {
    /**
     * The fallback for every line whose category has no route, or whose routed station id is
     * unknown or disabled.
     */
    val main = KitchenTarget(tr("Main Kitchen"), settings.selectedPrinter, settings.paperWidthMm, settings.printerLanguage)
    /**
     * Finds the item by menuItemId first, then by name. When neither matches, the route is looked
     * up with a null category.
     */
    val byTarget = items.groupBy { item ->
        val category = (menu.firstOrNull { it.id == item.menuItemId } ?: menu.firstOrNull { it.name == item.itemName })?.category
        // For example, a "Drinks" category routed to a station that is disabled sends its lines to
        // the main printer, under the main printer's name.
        settings.categoryPrinters[category]
            ?.let { id -> settings.kitchenStations.firstOrNull { it.id == id && it.enabled } }
            ?.let { KitchenTarget(it.name, it.printerKey, it.paperWidthMm, it.printerLanguage) } ?: main
    }
    val printed = mutableListOf<String>()
    val failed = mutableListOf<String>()
    for ((target, lines) in byTarget) {
        val printer = parsePrinterKey(target.printerKey)
        val dialect = dialectFor(target.language)
        val w = TicketWriter(dialect, target.widthMm)
        w.build(target.name, lines)
        // A failed connectAndPrint marks the whole target failed. The lines already sent to other
        // targets stay printed.
        if (printer != null && connectAndPrint(context, printer, w.finish(), dialect.raster)) printed += target.name
        else failed += target.name
    }
    return KitchenPrintResult(printed, failed)
}

/**
 * Shows the table as "Table N" when set, else the order type. It adds the printer number only when
 * settings give one, then the order id with its time, the saver's name if any, and a double rule.
 */
private fun TicketWriter.kitchenHead(title: String, station: String, order: Order, settings: PosSettings, course: String = "") {
    title(title, course, station, if (order.table.isNotBlank()) tr("Table") + " " + order.table else order.orderType,
        if (settings.printerNo.isNotBlank()) tr("Printer No.") + " " + settings.printerNo else "")
    lr(order.id, ticketTime(order.createdAt))
    if (order.savedBy.isNotBlank()) line(order.savedBy)
    rule('=')
}

/**
 * Prints each line as "qty x name" in large type. It adds a seat row only for seats above zero,
 * the cleaned modifiers only when not blank, and a bold HOLD marker for held lines.
 */
private fun TicketWriter.kitchenLines(lines: List<OrderItem>) = lines.forEach {
    big("${it.qty} x ${it.itemName}")
    val seat = KitchenModifiers.seatOf(it)
    if (seat > 0) line("  Seat $seat")
    val mods = KitchenModifiers.cleanForDisplay(it.modifiers)
    if (mods.isNotBlank()) line("  - $mods")
    if (KitchenModifiers.isHold(it.modifiers)) bold("  " + tr("HOLD"))
}

/** Prints [items] of [order] to their kitchen stations; names the stations printed and failed. */
suspend fun printKitchenTicketsMultiStation(
    context: Context, order: Order, items: List<OrderItem>, settings: PosSettings, menu: List<MenuItem>,
): KitchenPrintResult = printToStations(context, items, settings, menu) { station, lines ->
    kitchenHead(tr("Kitchen"), station, order, settings)
    kitchenLines(lines)
}

/** Prints a "fire" chit for [course] of [order] to each station that cooks one of [items]. */
suspend fun printCourseFireChitsMultiStation(
    context: Context, order: Order, course: Int, items: List<OrderItem>, settings: PosSettings, menu: List<MenuItem>,
): KitchenPrintResult = printToStations(context, items, settings, menu) { station, lines ->
    kitchenHead(tr("Fire Course"), station, order, settings, tr(DiningCourses.courseName(course)))
    // Same head as the kitchen ticket, with the translated course name passed as the course part
    // of the title.
    kitchenLines(lines)
}
