/*
 * Wraps a PosRepository for the point-of-sale screens: reads are suspend calls passed straight
 * through, while each write launches a coroutine in viewModelScope that awaits the repository call
 * and then increments a version counter. Modifier edits bump the menu counter, table edits bump
 * the tables counter, and the category counter changes only through its bump method. Because the
 * increment follows the awaited write, a counter change means that write has finished; if the
 * write throws, the coroutine ends before the increment.
 */
package com.example.restaurantpos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.ModifierGroup
import com.example.restaurantpos.data.ModifierOption
import com.example.restaurantpos.data.PosRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PosViewModel(private val repo: PosRepository) : ViewModel() {

    fun getRepo(): PosRepository = repo

    /**
     * Each counter starts at 0 and only grows by one per completed write or explicit bump, so its
     * value signals change rather than carrying data.
     */
    private val _menuVersion = MutableStateFlow(0)
    private val _catVersion = MutableStateFlow(0)
    private val _tablesVersion = MutableStateFlow(0)

    /**
     * Increments without any repository call, so whatever change it reports must already be
     * stored.
     */
    fun bumpMenuVersion() { _menuVersion.value++ }
    fun bumpCatVersion() { _catVersion.value++ }

    // ==================== MODIFIER GROUPS ====================

    suspend fun loadModifierGroups(): List<ModifierGroup> = getRepo().getModifierGroups()

    suspend fun loadModifierOptions(groupId: String): List<ModifierOption> = getRepo().getModifierOptions(groupId)

    suspend fun loadItemModifierGroups(itemId: String): List<ModifierGroup> = getRepo().getModifierGroupsForItem(itemId)

    fun upsertModifierGroup(group: ModifierGroup) {
        viewModelScope.launch {
            getRepo().upsertModifierGroup(group)
            _menuVersion.value++
        }
    }

    fun deleteModifierGroup(groupId: String) {
        viewModelScope.launch {
            getRepo().deleteModifierGroup(groupId)
            _menuVersion.value++
        }
    }

    fun upsertModifierOption(option: ModifierOption) {
        viewModelScope.launch {
            getRepo().upsertModifierOption(option)
            _menuVersion.value++
        }
    }

    fun deleteModifierOption(optionId: String) {
        viewModelScope.launch {
            getRepo().deleteModifierOption(optionId)
            _menuVersion.value++
        }
    }

    fun setItemModifierGroups(itemId: String, groupIds: List<String>) {
        viewModelScope.launch {
            getRepo().setItemModifierGroups(itemId, groupIds)
            _menuVersion.value++
        }
    }

    fun addTable(name: String, seats: Int, section: String = "Ungrouped") {
        viewModelScope.launch {
            getRepo().addTable(name, seats, section)
            _tablesVersion.value++
        }
    }

    /**
     * Tables are addressed by name here, so removal, freeing and editing act on whichever table
     * the repository matches to that name.
     */
    fun removeTable(name: String) {
        viewModelScope.launch {
            getRepo().removeTable(name)
            _tablesVersion.value++
        }
    }

    fun freeTable(name: String) {
        viewModelScope.launch {
            getRepo().setTableStatus(name, "free")
            _tablesVersion.value++
        }
    }

    fun editTable(oldName: String, newName: String, seats: Int, section: String) {
        viewModelScope.launch {
            getRepo().editTable(oldName, newName, seats, section)
            _tablesVersion.value++
        }
    }
}
