/*
 * Crash reports are shown in dialogs. CrashReportHost opens one automatically for the latest
 * unseen report, and CrashLogButton opens the saved report on demand. Both hold the report text in
 * local Compose state and pass it to the private CrashReportDialog, which offers send, share,
 * copy, clear and dismiss actions. Only the host's dismiss calls CrashLog.markSeen, so a report
 * viewed through the button can still pop up automatically later.
 */
package com.example.restaurantpos.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.CrashLog
import com.example.restaurantpos.data.DiagReport
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.SettingsStore
import kotlinx.coroutines.launch

/**
 * Shows the latest unseen crash report in a dialog and lets the user send, share or copy it.
 * Dismissing the dialog marks the report as seen.
 */
@Composable
fun CrashReportHost(autoShow: Boolean = true) {
    val context = LocalContext.current
    // The report is loaded once, when this effect first runs, and it is not reloaded while a
    // dialog is already showing.
    var report: String? by remember { mutableStateOf(null) }
    LaunchedEffect(autoShow) {
        if (autoShow && report == null) {
            report = CrashLog.latestUnseen(context)
        }
    }
    // The dialog stays composed only while report is non-null. The dismiss handler marks the
    // report as seen before clearing it, so the effect does not pick it up again.
    if (report != null) {
        CrashReportDialog(
            report = report!!,
            onDismiss = {
                CrashLog.markSeen(context)
                report = null
            },
        )
    }
}

/**
 * Button that opens the saved crash report in a dialog. Not shown when no report exists.
 */
@Composable
fun CrashLogButton() {
    val context = LocalContext.current
    var current: String? by remember { mutableStateOf(null) }
    // Whether any log exists is checked once, when this composable first enters composition, and
    // is not checked again on later recompositions.
    val anyLog = remember { CrashLog.report(context) != null }
    if (!anyLog) return
    // Each click reads the stored report again, so the dialog shows the current contents.
    TextButton(onClick = { current = CrashLog.report(context) }) {
        Text("📋 错误日志")
    }
    // Dismissing this dialog only clears the local state and never calls markSeen.
    current?.let { r ->
        CrashReportDialog(
            report = r,
            title = tr("Error log"),
            onDismiss = { current = null },
        )
    }
}

@Composable
private fun CrashReportDialog(
    report: String,
    title: String = tr("Last run crashed"),
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // sending disables the send button while a submit is running, so it cannot be started twice.
    // feedback holds the status line shown above the report.
    var sending by remember { mutableStateOf(false) }
    var feedback: String? by remember { mutableStateOf(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr(title)) },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                // The report sits inside a column capped at 360dp with vertical scrolling, so long
                // reports scroll instead of stretching the dialog.
                Text(
                    tr("Send this to whoever is fixing it. It is also saved on this device under files/crashes/."),
                    style = MaterialTheme.typography.bodySmall,
                )
                feedback?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(report, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            Row(verticalAlignment = Alignment.Top) {
                TextButton(
                    enabled = !sending,
                    onClick = {
                        sending = true
                        feedback = tr("Sending…")
                        scope.launch {
                            // Unreadable settings are sent as the defaults. The coroutine runs in the dialog's scope, so it is cancelled if the
                            // dialog leaves composition.
                            val settings = SettingsStore(context).loadOrNull()
                            val r = DiagReport.submit(context, settings ?: PosSettings())
                            sending = false
                            // On success the result value is appended to the message. On failure
                            // the exception message is shown, or "?" if there is none.
                            feedback = r.fold(
                                onSuccess = { "${tr("Diagnostics sent")}: $it" },
                                onFailure = { "${tr("Send failed, please check the network and retry")} (${it.message ?: "?"})" },
                            )
                        }
                    },
                ) { Text(tr("Send to admin")) }
                TextButton(onClick = { CrashLog.share(context, report) }) { Text(tr("Share")) }
            }
        },
        dismissButton = {
            Column {
                // If the clipboard service cannot be cast to ClipboardManager, nothing is copied,
                // but the toast still appears.
                TextButton(onClick = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    cm?.setPrimaryClip(ClipData.newPlainText(tr("Aivi POS crash log"), report))
                    Toast.makeText(context, tr("Copied"), Toast.LENGTH_SHORT).show()
                }) { Text(tr("Copy")) }
                // The logs are deleted before onDismiss runs. In the host, this means markSeen is
                // called after the files are already gone.
                TextButton(onClick = {
                    CrashLog.clearAll(context)
                    Toast.makeText(context, tr("Crash logs deleted"), Toast.LENGTH_SHORT).show()
                    onDismiss()
                }) { Text(tr("Clear all")) }
                TextButton(onClick = onDismiss) { Text(tr("Dismiss")) }
            }
        },
    )
}
