/*
 * Runs a menu import in three stages: it reads the chosen file's JSON on the IO dispatcher, loads
 * the current menu through the view model, and passes both with the current time to
 * parseMenuImport. A successful plan is stored in the shared state for a later step to act on, and
 * every failure path ends in a long toast.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.restaurantpos.data.MenuImportPlan
import com.example.restaurantpos.data.parseMenuImport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads [uri] on a background thread, loads the current menu, and parses the import plan
 * into [pendingImportPlan]. [isWorking] is set while the import runs.
 */
internal suspend fun importMenu(
    context: Context,
    isWorking: MutableState<Boolean>,
    uri: Uri,
    vm: PosViewModel,
    pendingImportPlan: MutableState<MenuImportPlan?>
) {
    isWorking.value = true
    try {
        val jsonText = withContext(Dispatchers.IO) { readJsonString(context, uri) }
        // Null or whitespace-only text stops the import here, and the finally block still clears
        // the busy flag.
        if (jsonText.isNullOrBlank()) {
            Toast.makeText(context, tr("Import failed") + ": " + tr("File is empty"), Toast.LENGTH_LONG).show()
            return
        }
        val existing = withContext(Dispatchers.IO) { loadExistingMenu(vm) }
        parseMenuImport(jsonText, existing, System.currentTimeMillis())
            .onSuccess { plan -> pendingImportPlan.value = plan }
            .onFailure { error ->
                Toast.makeText(context, tr("Import failed") + ": " + (error.message ?: tr("Unknown error")), Toast.LENGTH_LONG).show()
            }
    } catch (error: Exception) {
        // Exceptions thrown while reading or loading land here, while parse errors arrive through
        // the result's failure branch instead.
        Toast.makeText(context, tr("Import failed") + ": " + (error.message ?: "error"), Toast.LENGTH_LONG).show()
    } finally {
        isWorking.value = false
    }
}
