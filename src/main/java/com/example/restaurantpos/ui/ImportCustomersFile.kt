/*
 * Reads a picked file as UTF-8 text off the main thread, parses it as customer CSV and puts the
 * plan into pending, the same state that runCustomerImport clears. Every failure path shows a
 * toast instead of throwing.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.CustomerImportPlan
import com.example.restaurantpos.data.parseCustomersCsv
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStreamReader

internal suspend fun importCustomersFile(
    context: Context,
    uri: Uri,
    pending: MutableState<CustomerImportPlan?>,
    working: MutableState<Boolean>
) {
    try {
        val text = withContext(Dispatchers.IO) {
            // openInputStream may return null, which leaves text null and ends in the empty-file
            // message.
            context.contentResolver.openInputStream(uri)?.use { input ->
                InputStreamReader(input, Charsets.UTF_8).buffered().readText()
            }
        }
        if (text.isNullOrBlank()) {
            Toast.makeText(context, tr("Import failed") + ": " + tr("File is empty"), Toast.LENGTH_LONG).show()
            return
        }
        // A parse error comes back inside the Result rather than being thrown, so it gets its own
        // toast.
        parseCustomersCsv(text).fold(
            onSuccess = { pending.value = it },
            onFailure = { Toast.makeText(context, tr("Import failed") + ": " + (it.message ?: "error"), Toast.LENGTH_LONG).show() }
        )
    } catch (e: Exception) {
        Toast.makeText(context, tr("Import failed") + ": " + (e.message ?: "error"), Toast.LENGTH_LONG).show()
    } finally {
        working.value = false
    }
}
