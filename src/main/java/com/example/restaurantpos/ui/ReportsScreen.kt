/*
 * Shows sales figures for a chosen period beside the period before it, and opens the report
 * dialogs. The period, the two custom dates and the view model's ordersVersion feed a produceState
 * that reloads the report whenever any of them changes. Category and online figures then reload
 * from each new report's current range. The four report buttons set a dialog name, and the when at
 * the end of ReportsScreen matches that name to a dialog. CSV export first captures an
 * ExportSnapshot, then opens the system document picker and writes the snapshot once a file is
 * chosen.
 */
package com.example.restaurantpos.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.VoidCompSummary
import com.example.restaurantpos.data.calculateVoidCompSummary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Zero placeholders shown until the first report loads; both ranges are 0..0.
 */
private val noSummary = PeriodSummary(0.0, 0, 0, 0.0, emptyList(), emptyList())
private val noReport = ReportData(noSummary, noSummary, emptyList(), PeriodRange(0, 0), PeriodRange(0, 0), emptyList(), emptyList())
/**
 * A getter, so each read builds its own formatter and no SimpleDateFormat instance is shared
 * between calls.
 */
private val dayFormat get() = SimpleDateFormat("yyyy-MM-dd", Locale.US)

/**
 * The sales dashboard of a period against the one before it (totals, trend, payments, categories,
 * best sellers, online orders), with CSV export, end of day, voids & comps, tip pooling and the
 * cash drawer.
 */
@Composable
fun ReportsScreen(vm: PosViewModel, onNavigate: (PosRoute) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings by vm.settings.collectAsState()
    val version by vm.ordersVersion.collectAsState()
    val period = remember { mutableStateOf(ReportPeriod.TODAY) }
    // Formatting to a date and parsing it back drops the time of day, giving local midnight. It is
    // remembered, so it stays the day the screen was first composed.
    val today = remember { dayFormat.parse(dayFormat.format(Date()))!!.time }
    val customStart = remember { mutableStateOf(today) }
    // 86_399_999 ms is one day less one millisecond, so the default custom range covers all of
    // today.
    val customEnd = remember { mutableStateOf(today + 86_399_999) }
    // Restarts on any change of period, custom start, custom end or ordersVersion, and shows
    // noReport until the first load finishes.
    val report by produceState(noReport, period.value, customStart.value, customEnd.value, version) {
        produceReport(vm.repo, period, customStart, customEnd)
    }
    // Keyed on the report, so categories reload after each new report, over its current range.
    val categories by produceState(emptyList<PosRepository.CategorySalesStat>(), report) {
        value = vm.repo.getCategorySalesToday(report.curRange.start, report.curRange.end)
    }
    // Null until loaded; the online section below is left out while it is null.
    val online by produceState<PosRepository.OnlineStats?>(null, report) { value = loadOnlineStats(vm, report.curRange) }
    // Holds the data captured when Export was pressed, for the picker callback to write once a
    // file is chosen.
    val exportSnapshot = remember { mutableStateOf<ExportSnapshot?>(null) }
    // The picker gives a null uri when cancelled, and then nothing is written.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri: Uri? ->
        val snapshot = exportSnapshot.value
        // The toast after the write needs the main thread.
        if (uri != null && snapshot != null) scope.launch(Dispatchers.Main) { writeExportCsv(context, uri, snapshot, vm.repo) }
    }
    // Empty means no dialog; otherwise it holds the English label of the button that opened one.
    var dialog by remember { mutableStateOf("") }
    var chartMode by remember { mutableStateOf(RevenueChartMode.BAR) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PosSpace.lg), verticalArrangement = Arrangement.spacedBy(PosSpace.md)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
            Text(tr("Reports"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The orders are read first and kept in the snapshot. The picker then opens with a
            // name of the form report-yyyyMMdd.csv, taken from the range's start day.
            OutlinedButton(onClick = {
                scope.launch {
                    val range = report.curRange
                    exportSnapshot.value = ExportSnapshot(tr(period.value.label), range, vm.repo.getOrdersBetween(range.start, range.end))
                    exportLauncher.launch("report-${dayFormat.format(Date(range.start)).replace("-", "")}.csv")
                }
            }) { Text(tr("Export CSV")) }
            // Each label is both the tr key of its button and the dialog name matched at the end,
            // so the two places must spell it the same.
            listOf("End of Day", "Voids & Comps", "Tip Pooling", "Cash Drawer").forEach { label ->
                OutlinedButton(onClick = { dialog = label }) { Text(tr(label)) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(PosSpace.xs)) {
            ReportPeriod.values().forEach { p ->
                FilterChip(selected = period.value == p, onClick = { period.value = p }, label = { Text(tr(p.label)) })
            }
        }
        // The end field adds one day less one millisecond, so the chosen end day counts in full.
        if (period.value == ReportPeriod.CUSTOM) Row(horizontalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
            DateField(tr("Start date"), customStart, 0)
            DateField(tr("End date"), customEnd, 86_399_999)
        }
        // Each card shows the current value over the previous period's value.
        Row(horizontalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
            val cur = report.current
            val prev = report.previous
            SummaryCard(tr("Revenue"), formatUsd(cur.revenue), formatUsd(prev.revenue), period.value)
            SummaryCard(tr("Orders"), cur.orders.toString(), prev.orders.toString(), period.value)
            SummaryCard(tr("Items Sold"), cur.itemsSold.toString(), prev.itemsSold.toString(), period.value)
            SummaryCard(tr("Avg Ticket"), formatUsd(cur.avgTicket), formatUsd(prev.avgTicket), period.value)
        }
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            Text(tr("Revenue Trend"), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            RevenueChartMode.values().forEach { m ->
                FilterChip(selected = chartMode == m, onClick = { chartMode = m }, label = { Text(tr(m.label)) })
            }
        }
        RevenueChart(report.buckets, chartMode)
        Section(tr("By Payment Method"), report.current.byMethod.map { "${it.method} (${it.orders})" to formatUsd(it.amount) })
        Section(tr("Categories"), categories.map { "${it.category} (${it.count})" to formatUsd(it.gross) })
        Section(tr("Best Sellers"), report.bestSellers.map { "${it.qty} x ${it.itemName}" to formatUsd(it.revenue) })
        Section(tr("Item Sales Breakdown"), report.itemSales.map { "${it.qty} x ${it.itemName}" to formatUsd(it.revenue) })
        online?.let { s ->
            Section(tr("Online orders (site)"), listOf(tr("Orders") to s.orders.toString(), tr("Revenue") to formatUsd(s.sales)))
        }
    }
    val close = { dialog = "" }
    // A name without a branch shows no dialog.
    when (dialog) {
        "End of Day" -> EndOfDayDialog(vm.repo, settings, close)
        "Voids & Comps" -> VoidCompDialog(vm.repo, settings, report.curRange, close)
        "Tip Pooling" -> TipPoolingDialog(vm.repo, settings, close)
        "Cash Drawer" -> CashDrawerDialog(vm, close)
    }
}

/**
 * The typed text is kept apart from the date state, so a partly typed date stays in the field
 * while the state keeps its last valid value plus the offset.
 */
@Composable
private fun DateField(label: String, state: MutableState<Long>, plus: Long) {
    var text by remember { mutableStateOf(dayFormat.format(Date(state.value))) }
    OutlinedTextField(text, { t ->
        text = t
        runCatching { dayFormat.parse(t)!!.time }.onSuccess { state.value = it + plus }
    }, label = { Text(label) }, singleLine = true, modifier = Modifier.width(180.dp))
}

@Composable
private fun SummaryCard(label: String, value: String, previous: String, period: ReportPeriod) {
    Card {
        Column(Modifier.padding(PosSpace.md)) {
            Text(label, style = MaterialTheme.typography.labelMedium)
            Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text("${tr(period.vsLabel)}: $previous", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * With no rows the section still shows its title and a placeholder line.
 */
@Composable
private fun Section(title: String, rows: List<Pair<String, String>>) {
    Column {
        Text(title, fontWeight = FontWeight.Bold)
        if (rows.isEmpty()) Text(tr("No revenue data for this period."), color = MaterialTheme.colorScheme.onSurfaceVariant)
        rows.forEach { (k, v) -> Row(Modifier.fillMaxWidth()) { Text(k, Modifier.weight(1f)); Text(v) } }
    }
}

/** Current against previous revenue per bucket, as bars or as two lines. */
@Composable
private fun RevenueChart(buckets: List<BucketValue>, mode: RevenueChartMode) {
    // The scale is the largest current or previous value. With no buckets, or only zeros, it is
    // 1.0, so nothing divides by zero.
    val max = buckets.maxOfOrNull { maxOf(it.current, it.previous) }?.takeIf { it > 0 } ?: 1.0
    val primary = MaterialTheme.colorScheme.primary
    val muted = MaterialTheme.colorScheme.outline
    if (mode == RevenueChartMode.LINE) Canvas(Modifier.fillMaxWidth().height(160.dp)) {
        // Points are spread evenly across the width. A single bucket gives no pair from
        // zipWithNext, so no line is drawn.
        val step = if (buckets.size > 1) size.width / (buckets.size - 1) else 0f
        // Previous revenue is drawn first in the outline colour and current revenue over it.
        // Because y runs downward, a value of a quarter of max sits 75% of the height from the
        // top.
        listOf(muted to { b: BucketValue -> b.previous }, primary to { b: BucketValue -> b.current }).forEach { (color, pick) ->
            buckets.zipWithNext().forEachIndexed { i, (a, b) ->
                drawLine(color, Offset(i * step, size.height * (1 - (pick(a) / max).toFloat())),
                    Offset((i + 1) * step, size.height * (1 - (pick(b) / max).toFloat())), strokeWidth = 4f)
            }
        }
    } else Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Bars skip buckets where both values are zero and show current revenue only. Each bar's
        // width is its share of max, at least 1% so a small value still shows.
        buckets.filter { it.current > 0 || it.previous > 0 }.forEach { b ->
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text(b.label, Modifier.width(64.dp), style = MaterialTheme.typography.bodySmall)
                Box(Modifier.weight(1f)) {
                    Box(Modifier.fillMaxWidth((b.current / max).toFloat().coerceAtLeast(0.01f)).height(12.dp).background(primary))
                }
                Text(formatUsd(b.current), Modifier.padding(start = PosSpace.sm), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * produceState has no keys, so the day's figures load once when the dialog opens and stay until it
 * closes.
 */
@Composable
private fun EndOfDayDialog(repo: PosRepository, settings: PosSettings, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val report by produceState<EndOfDayReport?>(null) { value = fetchEndOfDay(repo) }
    val exportSnapshot = remember { mutableStateOf<ExportSnapshot?>(null) }
    // Uses the same snapshot-then-picker order as the screen's own export.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri: Uri? ->
        val snapshot = exportSnapshot.value
        if (uri != null && snapshot != null) scope.launch(Dispatchers.Main) { writeExportCsv(context, uri, snapshot, repo) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("End of Day Report")) },
        text = {
            report?.let { r ->
                Section(dayFormat.format(Date(r.date)), listOf(
                    tr("Revenue") to formatUsd(r.revenue), tr("Void / Refund") to formatUsd(r.refunds),
                    tr("Orders") to r.orders.toString(), tr("Items Sold") to r.itemsSold.toString(), tr("Avg Ticket") to formatUsd(r.avgTicket),
                ) + r.byMethod.map { "${it.method} (${it.orders})" to formatUsd(it.amount) } + r.byType.map { (t, v) -> tr(t) to formatUsd(v) })
            }
        },
        confirmButton = {
            Row {
                // Both buttons stay disabled until the report has loaded, so report!! is set when
                // they run.
                TextButton(enabled = report != null, onClick = {
                    val r = report!!
                    scope.launch { exportEndOfDay(dayFormat.format(Date(r.date)), r, exportLauncher, repo, exportSnapshot) }
                }) { Text(tr("Export CSV")) }
                // Printing builds the bytes in the selected printer's dialect at the configured
                // paper width.
                TextButton(enabled = report != null, onClick = {
                    printOnSelectedPrinter(context, scope, settings, ::sendEndOfDayToPrinter) { buildEndOfDayEscPosBytes(report!!, settings, settings.paperWidthMm, it) }
                }) { Text(tr("Print")) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Close")) } },
    )
}

/**
 * Loss analysis for the current range of the Reports screen.
 */
@Composable
private fun VoidCompDialog(repo: PosRepository, settings: PosSettings, range: PeriodRange, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recomputed from the range's orders and items whenever the range passed in changes.
    val summary by produceState<VoidCompSummary?>(null, range) {
        value = calculateVoidCompSummary(range.start, range.end, repo.getOrdersBetween(range.start, range.end), repo.getAllItemsBetween(range.start, range.end))
    }
    // Writes the summary to the chosen file; a cancelled picker or a summary not yet loaded writes
    // nothing.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri: Uri? ->
        summary?.let { if (uri != null) exportVoidCompCsv(context, uri, it) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Void & Comp Analysis")) },
        text = {
            summary?.let { s ->
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
                    // The first section totals voids, refunds and comps with their counts; the
                    // next three break the loss down by reason, by staff and by incident.
                    Section(tr("Total Loss / Waste"), listOf(
                        tr("Voided Orders") + " (${s.totalVoidCount})" to formatUsd(s.totalVoidAmount),
                        tr("Refunded Orders") + " (${s.totalRefundCount})" to formatUsd(s.totalRefundAmount),
                        tr("Comped Items") + " (${s.totalCompCount})" to formatUsd(s.totalCompAmount),
                        tr("Total Loss / Waste") to formatUsd(s.totalLoss),
                    ))
                    Section(tr("Breakdown by Reason"), s.lossByReason.map { (k, v) -> k to formatUsd(v) })
                    Section(tr("Breakdown by Staff"), s.lossByStaff.map { (k, v) -> k to formatUsd(v) })
                    Section(tr("Loss Incidents Log"), s.incidents.map { "${it.type} ${it.referenceId} · ${it.targetName} · ${it.reason}" to formatUsd(it.amount) })
                }
            }
        },
        confirmButton = {
            Row {
                // The file name uses the range's start day, as void-comp-yyyyMMdd.csv.
                TextButton(enabled = summary != null, onClick = {
                    exportLauncher.launch("void-comp-${dayFormat.format(Date(range.start)).replace("-", "")}.csv")
                }) { Text(tr("Export CSV")) }
                // Disabled until the summary loads, so summary!! holds when printing.
                TextButton(enabled = summary != null, onClick = {
                    printOnSelectedPrinter(context, scope, settings, ::printVoidCompReport) { buildVoidCompReportEscPosBytes(summary!!, settings, settings.paperWidthMm, it) }
                }) { Text(tr("Print Loss Report")) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Close")) } },
    )
}
