/*
 * Wraps repository edits to sections, categories and staff accounts so that each one is followed
 * by an increment of a per-area version counter. Fire-and-forget operations launch in
 * viewModelScope and return at once. Operations that report success are suspend functions that
 * bump their counter only when the repository returns true. Category changes also call
 * publishIfAuto, always after the bump.
 */
package com.example.restaurantpos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.Role
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

// Section, category and user operations call the repository and then bump the
// matching version counter so observers reload.
class PosViewModel(val repo: PosRepository) : ViewModel() {

    /**
     * Starts at 0 and only ever increases; each category edit that takes effect adds one.
     */
    private val _catVersion = MutableStateFlow(0)

    // ── Sections ──────────────────────────────────────────────────────────
    private val _sectionsVersion = MutableStateFlow(0)

    fun addSection(name: String) {
        // The increment comes after the repository call in the same coroutine, so it happens only
        // once that call has returned.
        viewModelScope.launch { repo.addSection(name); _sectionsVersion.value++ }
    }

    fun deleteSection(name: String) {
        viewModelScope.launch { repo.deleteSection(name); _sectionsVersion.value++ }
    }

    fun renameSection(old: String, new: String) {
        viewModelScope.launch { repo.renameSection(old, new); _sectionsVersion.value++ }
    }

    fun addCategory(name: String) {
        viewModelScope.launch {
            repo.addCategory(name); _catVersion.value++; publishIfAuto()
        }
    }

    /**
     * Deletes a category. Returns true on success.
     */
    suspend fun deleteCategory(name: String, moveItemsTo: String? = null): Boolean =
        withContext(Dispatchers.IO) {
            // Runs on Dispatchers.IO. A false result leaves the counter and publishIfAuto
            // untouched, and moveItemsTo is passed through as given, null by default.
            val ok = repo.deleteCategory(name, moveItemsTo)
            if (ok) { _catVersion.value++ ; publishIfAuto() }
            ok
        }

    fun reorderCategories(ordered: List<String>) {
        viewModelScope.launch {
            repo.setCategoryOrder(ordered); _catVersion.value++
            publishIfAuto()
        }
    }

    // ── Categories (managed) ──────────────────────────────────────────────

    suspend fun renameCategory(old: String, new: String): Boolean =
        withContext(Dispatchers.IO) {
            val ok = repo.renameCategory(old, new)
            if (ok) { _catVersion.value++; publishIfAuto() }
            ok
        }

    // ═════════════════════════════════════════════════════════════════════
    // Users / staff
    // ═════════════════════════════════════════════════════════════════════

    private val _userVersion = MutableStateFlow(0)

    /**
     * Adds a new staff account. Returns `true` on success.
     */
    suspend fun addUser(
        username    : String,
        pin         : String,
        role        : Role,
        displayName : String
    ): Boolean {
        // Unlike deleteCategory and renameCategory, this has no withContext switch, so it runs on
        // the caller's dispatcher.
        val ok = repo.addUser(username, pin, role, displayName)
        if (ok) _userVersion.value++
        return ok
    }

    fun updateUserRole(username: String, role: Role) {
        // No result is checked here, so the counter is bumped whatever the repository did.
        viewModelScope.launch { repo.updateUserRole(username, role); _userVersion.value++ }
    }

    suspend fun changeUserPin(username: String, newPin: String): Boolean {
        val ok = repo.changePin(username, newPin)
        if (ok) _userVersion.value++
        return ok
    }
}
