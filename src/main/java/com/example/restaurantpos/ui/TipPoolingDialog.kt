/*
 * Shows a dialog that splits the tips for a chosen date range among staff and can print the
 * result. The dialog holds four inputs: a date-range index, the cash-tip text, the distribution
 * rule and a per-user override map. A `LaunchedEffect` keyed on all four turns them into a report
 * through the repository. The report feeds the summary card and one `TipPoolMemberRow` per staff
 * member. Checkbox and weight taps in those rows write back into the override map, which
 * recalculates the report. Printing builds bytes from the current report and sends them on a
 * coroutine tied to the dialog's composition.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.Role
import com.example.restaurantpos.data.TipPoolMember
import com.example.restaurantpos.data.TipPoolReport
import com.example.restaurantpos.data.TipPoolRule
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * The caller controls visibility: the dialog shows while this composable is in composition, and
 * `onDismiss` is the only way it asks to close, from the outside tap, the title's close icon or
 * the Close button.
 */
@Composable
fun TipPoolingDialog(
    repo: PosRepository,
    settings: PosSettings,
    onDismiss: () -> Unit
) {
    // The context is captured here so the print click handler, which is not composable, can use it
    // for the toast and for sending bytes.
    val context = LocalContext.current
    // This scope is cancelled when the dialog leaves composition, so a print still running is
    // cancelled if the dialog closes first.
    val scope = rememberCoroutineScope()
    // This is re-parsed on every recomposition from the current settings. A null result means no
    // usable printer is chosen, and the Print button then shows a toast instead of printing.
    val selectedPrinter = parsePrinterKey(settings.selectedPrinter)

    // UI state
    var selectedRangeIndex by remember { mutableStateOf(0) } // 0=Today, 1=Yesterday, 2=Week, 3=Month
    // The text is kept as typed, not as a number, so partial input like "12." survives between
    // keystrokes. It is converted only inside the effect.
    var cashTipsInput by remember { mutableStateOf("0.00") }
    // Changing the rule keeps the override map. Eligibility and weight choices carry over between
    // rules, unlike a date change.
    var selectedRule by remember { mutableStateOf(TipPoolRule.HOURS) }
    
    // Manual overrides for eligibility and weights per user
    val staffOverrides = remember { mutableStateMapOf<String, Pair<Boolean, Double>>() } // userId -> (isEligible, weight)
    
    // This stays null until the first calculation returns. While it is null the summary card is
    // hidden and the Print button is disabled.
    var reportData by remember { mutableStateOf<TipPoolReport?>(null) }
    // This starts true so the first frame shows the spinner instead of the empty-staff message
    // before any report exists.
    var isLoading by remember { mutableStateOf(true) }

    // The order of this list is the contract with `computeDateRange`: the index of a button is the
    // index passed there, so reordering one without the other shifts the dates.
    val dateRangeOptions = listOf(
        tr("Today"),
        tr("Yesterday"),
        tr("This Week"),
        tr("This Month")
    )

    // Recompute date range & calculate pooling automatically
    LaunchedEffect(selectedRangeIndex, cashTipsInput, selectedRule, staffOverrides.toMap()) {
        // This is set before the work starts so the staff list switches to the spinner at once.
        // The old `reportData` stays in place, so the summary card keeps showing the previous
        // numbers until the new report replaces them.
        isLoading = true
        // The range is recomputed on every run, not cached. Re-running "Today" after an override
        // change moves its end point to the current moment.
        val (start, end) = computeDateRange(selectedRangeIndex)
        // Input that survives the digit-and-dot filter can still be unparseable. For example
        // "1.2.3" or "." both give null here and count as 0.0 cash tips, and an empty field does
        // the same.
        val cashTips = cashTipsInput.toDoubleOrNull() ?: 0.0
        
        // The override map is passed as a snapshot copy, so later taps in the rows do not change
        // the arguments of a calculation already running. A newer tap restarts the effect instead.
        val report = repo.calculateTipPool(
            start,
            end,
            cashTips,
            selectedRule,
            staffOverrides.toMap()
        )
        // The result and the loading flag are only written after the calculation returns. If the
        // keys change first, Compose cancels this run and a fresh one takes over.
        reportData = report
        isLoading = false
    }

    // Turning off the platform default width lets the 92% width fraction take effect on wide
    // screens, where the stock dialog width would be narrower.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth(0.92f),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.MonetizationOn,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Text(
                        text = tr("Tip Pool Distribution"),
                        fontWeight = FontWeight.Bold
                    )
                }
                IconButton(onClick = onDismiss) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null
                    )
                }
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // 1. DATE RANGE SELECTOR
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each button's own index is written into `selectedRangeIndex`, which is one
                    // of the effect's keys, so a tap alone triggers a recalculation.
                    dateRangeOptions.forEachIndexed { index, option ->
                        val isSelected = selectedRangeIndex == index
                        // The overrides are cleared in the same click as the index change. Both
                        // writes land before the next recomposition, so only one recalculation
                        // runs, with an empty override map for the new range.
                        OutlinedButton(
                            onClick = {
                                selectedRangeIndex = index
                                staffOverrides.clear() // Clear customized overrides on date switch
                            },
                            modifier = Modifier.weight(1f),
                            shape = PosRadius.buttonShape,
                            colors = if (isSelected) {
                                // A selected option gets filled button colours on an outlined
                                // button, so the selection is marked by colour while every button
                                // keeps the same outline shape and size.
                                ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                            } else {
                                ButtonDefaults.outlinedButtonColors()
                            }
                        ) {
                            Text(
                                text = option,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }

                // 2. SUMMARY METRICS BOX
                reportData?.let { report ->
                    val metricsScheme = MaterialTheme.colorScheme
                    // The whole summary is driven by `reportData`. During a recalculation it keeps
                    // showing the last report's figures, while only the staff list below switches
                    // to the spinner.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = PosRadius.cardShape,
                        colors = CardDefaults.cardColors(containerColor = metricsScheme.surfaceVariant.copy(alpha = 0.5f))
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // First Row: Inputs + Total Pool
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Card Tips
                                Card(
                                    modifier = Modifier.weight(1f),
                                    shape = PosRadius.cardShape,
                                    colors = CardDefaults.cardColors(containerColor = metricsScheme.surface)
                                ) {
                                    Column(modifier = Modifier.padding(10.dp)) {
                                        Text(
                                            text = tr("Card Tips"),
                                            style = MaterialTheme.typography.bodySmall,
                                            color = metricsScheme.onSurfaceVariant
                                        )
                                        Text(
                                            text = formatUsd(report.cardTips),
                                            style = MaterialTheme.typography.titleLarge,
                                            fontWeight = FontWeight.Bold,
                                            color = metricsScheme.primary
                                        )
                                    }
                                }

                                // Cash Tips Input
                                Card(
                                    modifier = Modifier.weight(1.2f),
                                    shape = PosRadius.cardShape,
                                    colors = CardDefaults.cardColors(containerColor = metricsScheme.surface)
                                ) {
                                    Column(modifier = Modifier.padding(10.dp)) {
                                        Text(
                                            text = tr("Cash Tips (optional)"),
                                            style = MaterialTheme.typography.bodySmall,
                                            color = metricsScheme.onSurfaceVariant
                                        )
                                        // The filter keeps only digits and dots, so a minus sign
                                        // or comma can never be typed. Multiple dots are still
                                        // allowed and are handled by the parse fallback in the
                                        // effect. Every accepted keystroke changes an effect key
                                        // and triggers a recalculation.
                                        OutlinedTextField(
                                            value = cashTipsInput,
                                            onValueChange = { input ->
                                                // Only allow numbers and decimal
                                                cashTipsInput = input.filter { it.isDigit() || it == '.' }
                                            },
                                            modifier = Modifier.fillMaxWidth().height(48.dp),
                                            prefix = { Text("$") },
                                            singleLine = true
                                        )
                                    }
                                }

                                // Total Pool
                                Card(
                                    modifier = Modifier.weight(1.2f),
                                    shape = PosRadius.cardShape,
                                    colors = CardDefaults.cardColors(containerColor = metricsScheme.primaryContainer)
                                ) {
                                    Column(modifier = Modifier.padding(10.dp)) {
                                        Text(
                                            text = tr("Total Tip Pool"),
                                            style = MaterialTheme.typography.bodySmall,
                                            color = metricsScheme.onPrimaryContainer
                                        )
                                        Text(
                                            text = formatUsd(report.totalTipPool),
                                            style = MaterialTheme.typography.titleLarge,
                                            fontWeight = FontWeight.ExtraBold,
                                            color = metricsScheme.onPrimaryContainer
                                        )
                                    }
                                }
                            }

                            // Metrics explanation line
                            HorizontalDivider(color = metricsScheme.outlineVariant.copy(alpha = 0.5f))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = tr("Eligible Hours") + ": " + report.totalEligibleHours + "h",
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // The hourly rate is shown only under the hours rule and only when
                                // some eligible hours exist. With zero eligible hours, or under
                                // the equal or weighted rules, the row shows just the hours
                                // figure.
                                if (report.rule == TipPoolRule.HOURS && report.totalEligibleHours > 0.0) {
                                    Text(
                                        text = tr("Rate / Hour") + ": " + formatUsd(report.tipRatePerHour) + "/h",
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = FontWeight.Bold,
                                        color = metricsScheme.primary
                                    )
                                }
                            }
                        }
                    }
                }

                // 3. DISTRIBUTION RULES SELECTOR
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = tr("Distribution Rule"),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The pairs are built on every recomposition. The label is what is shown,
                        // and the enum value is what is compared with `selectedRule` and stored on
                        // click.
                        listOf(
                            Pair(TipPoolRule.HOURS, tr("By Hours Worked")),
                            Pair(TipPoolRule.EQUAL, tr("Equal Split")),
                            Pair(TipPoolRule.ROLE_WEIGHTED, tr("Role Weighted"))
                        ).forEach { (rule, label) ->
                            val isSelected = selectedRule == rule
                            // Selecting a rule only changes `selectedRule`. The effect restarts
                            // because the rule is one of its keys, and the member rows then also
                            // receive the new rule, which decides whether weight buttons appear.
                            OutlinedButton(
                                onClick = {
                                    selectedRule = rule
                                },
                                modifier = Modifier.weight(1f),
                                shape = PosRadius.buttonShape,
                                colors = if (isSelected) {
                                    ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                                } else {
                                    ButtonDefaults.outlinedButtonColors()
                                }
                            ) {
                                Text(
                                    text = label,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = PosRadius.cardShape,
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF0FDF4)),
                    border = BorderStroke(1.dp, Color(0xFF86EFAC)),
                    content = flsaNoticeCardContent,
                )

                HorizontalDivider()

                // 4. STAFF BREAKDOWN
                Text(
                    text = tr("Staff Breakdown"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )

                // The loading flag takes precedence over the report. Even when an older report
                // exists, its members are hidden until the new calculation finishes, so taps
                // cannot act on stale rows.
                if (isLoading) {
                    Box(modifier = Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(32.dp))
                    }
                } else {
                    // A null report and a report with no members both lead to the same
                    // empty-period message.
                    val staffList = reportData?.members ?: emptyList()
                    if (staffList.isEmpty()) {
                        Text(
                            text = tr("No staff clock-in records found for this period."),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    } else {
                        // The override callbacks copy the member's other current value from the
                        // report, so changing eligibility keeps that member's weight and changing
                        // weight keeps their eligibility. Each tap replaces that user's map entry,
                        // so repeated taps never add duplicates.
                        staffList.forEach { member ->
                            TipPoolMemberRow(
                                member = member,
                                rule = selectedRule,
                                onEligibleChange = { newEligible ->
                                    staffOverrides[member.userId] = Pair(newEligible, member.weight)
                                },
                                onWeightChange = { newWeight ->
                                    staffOverrides[member.userId] = Pair(member.isEligible, newWeight)
                                }
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                shape = PosRadius.buttonShape,
                onClick = {
                    val data = reportData ?: return@Button
                    if (selectedPrinter == null) {
                        // Without a parsed printer nothing is built or sent. The toast is the only
                        // feedback and the dialog stays open.
                        noPrinterToast(context)
                        return@Button
                    }
                    val dialect = dialectFor(settings)
                    val bytes = buildTipPoolReportEscPosBytes(
                        data,
                        settings,
                        settings.paperWidthMm,
                        dialect
                    )
                    scope.launch {
                        // The bytes and dialect are computed once on the click, before launching.
                        // Later changes to the report do not alter a print already in progress.
                        sendTipPoolBytes(context, selectedPrinter, bytes, dialect)
                    }
                },
                enabled = reportData != null
            ) {
                Text(tr("Print"))
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
                shape = PosRadius.buttonShape
            ) {
                Text(tr("Close"))
            }
        }
    )
}

/**
 * Renders one staff member's row from report data only. It keeps no state of its own and reports
 * taps through the two callbacks, so what it shows changes only after the parent recalculates.
 */
@Composable
private fun TipPoolMemberRow(
    member: TipPoolMember,
    rule: TipPoolRule,
    onEligibleChange: (Boolean) -> Unit,
    onWeightChange: (Double) -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    // Excluded members get a faded background and, below, a transparent border, so they look set
    // apart while staying in the list where they can be re-included.
    val rowBgColor = if (member.isEligible) scheme.surface else scheme.surfaceVariant.copy(alpha = 0.4f)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = PosRadius.cardShape,
        colors = CardDefaults.cardColors(containerColor = rowBgColor),
        border = BorderStroke(1.dp, if (member.isEligible) scheme.outlineVariant else Color.Transparent)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 1. Left: Staff details & Eligibility checkbox
            Row(
                modifier = Modifier.weight(1.5f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The checkbox shows the eligibility from the report. A tap goes straight to the
                // parent's override map, and the box changes only once the recalculated report
                // arrives.
                Checkbox(
                    checked = member.isEligible,
                    onCheckedChange = onEligibleChange
                )
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = member.userName,
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.Bold
                        )
                        // Role Badge
                        Box(
                            modifier = Modifier
                                .background(
                                    color = when (member.role) {
                                        // Only waiters and cashiers get their own badge colours.
                                        // Every other role falls to the shared default pair of
                                        // background and text colours.
                                        Role.WAITER -> Color(0xFFDBEAFE)
                                        Role.CASHIER -> Color(0xFFFEF3C7)
                                        else -> Color(0xFFF3F4F6)
                                    },
                                    shape = CircleShape
                                )
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(
                                text = member.role.display,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.SemiBold,
                                color = when (member.role) {
                                    Role.WAITER -> Color(0xFF1E40AF)
                                    Role.CASHIER -> Color(0xFF92400E)
                                    else -> Color(0xFF374151)
                                }
                            )
                        }
                    }
                    // These hours and the share percent are shown exactly as the report holds
                    // them, with no rounding here. For example 7.5 hours and a 25.0 share read
                    // "7.5h clocked · 25.0% share".
                    val hoursClocked = member.hoursWorked
                    // Excluded members show the "Excluded" label instead of a percent, whatever
                    // share value the report carries for them.
                    val shareDesc = if (member.isEligible) {
                        " · " + member.sharePercent + "% share"
                    } else {
                        " · " + tr("Excluded")
                    }
                    Text(
                        text = "${hoursClocked}h clocked" + shareDesc,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // 2. Middle: weight buttons (Role Weighted rule, eligible members only)
            if (rule == TipPoolRule.ROLE_WEIGHTED && member.isEligible) {
                Row(
                    modifier = Modifier.padding(horizontal = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Wt:",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The weight choices are fixed at these three values. A member whose report
                    // weight is some other value shows no active button until one is tapped.
                    listOf(0.5, 1.0, 1.5).forEach { w ->
                        val isActive = member.weight == w
                        // The active state uses exact double equality. This matches for these
                        // three literals because each is exactly representable and comes back
                        // unchanged through the override map.
                        OutlinedButton(
                            onClick = { onWeightChange(w) },
                            modifier = Modifier.size(width = 36.dp, height = 30.dp),
                            shape = PosRadius.buttonShape,
                            contentPadding = PaddingValues(0.dp),
                            colors = if (isActive) {
                                ButtonDefaults.buttonColors(containerColor = scheme.secondary)
                            } else {
                                ButtonDefaults.outlinedButtonColors()
                            }
                        ) {
                            Text(
                                text = "$w",
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }

            // 3. Right: Tip Share amount
            Text(
                text = if (member.isEligible) formatUsd(member.tipShare) else "$0.00",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.ExtraBold,
                color = if (member.isEligible) Color(0xFF059669) else scheme.onSurfaceVariant.copy(alpha = 0.5f)
            )
        }
    }
}

/**
 * Maps the dialog's range index to a start and end time in epoch milliseconds in the device's
 * default time zone. Indices 0, 2 and 3 end at the current moment, while index 1 ends at
 * yesterday's last millisecond. Any index above 2 is treated as "This Month".
 */
private fun computeDateRange(index: Int): Pair<Long, Long> {
    // `getInstance` returns a new calendar set to now, so each call works on its own copy and
    // mutating it here affects nothing else.
    val cal = Calendar.getInstance()
    // The current time is read before any field is changed. The ranges ending "now" therefore end
    // at the call moment, not at the adjusted calendar time.
    val now = cal.timeInMillis
    return when (index) {
        // For example, at 14:30 on a given day this returns that day's 00:00:00.000 as the start
        // and 14:30 as the end.
        0 -> {
            // Today 00:00 to now
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            Pair(cal.timeInMillis, now)
        }
        // Stepping back one day before zeroing the clock lets `Calendar` roll over month and year
        // boundaries. On the 1st of a month, the start lands on the last day of the previous
        // month.
        1 -> {
            // Yesterday 00:00 to Yesterday 23:59:59
            cal.add(Calendar.DAY_OF_YEAR, -1)
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            // The start is read out before the same calendar is moved to 23:59:59.999. Reading it
            // afterwards would make the start equal the end.
            val start = cal.timeInMillis
            cal.set(Calendar.HOUR_OF_DAY, 23)
            cal.set(Calendar.MINUTE, 59)
            cal.set(Calendar.SECOND, 59)
            cal.set(Calendar.MILLISECOND, 999)
            Pair(start, cal.timeInMillis)
        }
        // The week is taken to start on Monday. The first day of the week is set before the day of
        // the week, because the calendar resolves the day within the week using that setting.
        2 -> {
            // This week Monday 00:00 to now
            cal.firstDayOfWeek = Calendar.MONDAY
            // With Monday as the first day, a call on Sunday resolves to the Monday six days
            // earlier rather than the next day, so the range still ends now and never starts in
            // the future.
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            Pair(cal.timeInMillis, now)
        }
        else -> {
            // This month 1st day of month 00:00 to now
            cal.set(Calendar.DAY_OF_MONTH, 1)
            // The day of the month has just been set to 1, and the time fields are then zeroed.
            // For example, a call on the 17th at 09:00 gives the 1st at 00:00:00.000 as the start
            // and the 17th at 09:00 as the end.
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            Pair(cal.timeInMillis, now)
        }
    }
}
