/*
 * Gathers every order from the report's start time up to the current moment, puts them with a
 * label and the matching range into the shared snapshot state, then opens the save picker with a
 * file name built from the report's day. The snapshot is set before the picker launches, so it
 * already holds the data when the chosen location comes back.
 */
package com.example.restaurantpos.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.PosRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exports the end-of-day range to CSV — grabs the orders from the report's date
 * up to now and opens the save picker, naming the file after the day.
 */
suspend fun exportEndOfDay(
    dateLabel: String,
    report: EndOfDayReport,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    repo: PosRepository,
    exportSnapshot: MutableState<ExportSnapshot?>,
) {
    // The time is read once, so the order query and the stored range end at the same instant.
    val now = System.currentTimeMillis()
    val orders = withContext(Dispatchers.IO) { repo.getOrdersBetween(report.date, now) }
    exportSnapshot.value = ExportSnapshot(
        label  = "End of Day - $dateLabel",
        range  = PeriodRange(start = report.date, end = now),
        orders = orders,
    )
    // The stamp comes from report.date, not now, so an export run after midnight still names the
    // report's day as eod-yyyyMMdd.csv.
    val fileStamp = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        .format(Date(report.date))
    exportLauncher.launch("eod-$fileStamp.csv")
}
