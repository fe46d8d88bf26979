/*
 * Runs ticket and table moves through the repository inside viewModelScope, then bumps two version
 * counters so observers reload. Each operation waits for its repository call, remaps any table
 * selection that pointed at the moved table, increments both counters and finally calls
 * publishIfAuto. _table and _selectedTable are shared state that these moves may rewrite.
 */
package com.example.restaurantpos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.PosRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PosViewModel(val repo: PosRepository) : ViewModel() {
    /**
     * Current table text, starting blank; resolveTable falls back to a placeholder while it is
     * blank, e.g. "Dine In" yields "Unseated".
     */
    private val _table = MutableStateFlow("")
    private val _selectedTable = MutableStateFlow("")

    // Bumped after every change so observers reload tickets and tables
    private val _ticketsVersion = MutableStateFlow(0)
    private val _tablesVersion = MutableStateFlow(0)

    fun mergeTickets(sourceIds: List<String>, targetId: String) {
        viewModelScope.launch {
            repo.mergeTickets(sourceIds, targetId)
            // Counters change only after the repository call returns, so if it throws, neither
            // counter moves and publishIfAuto is skipped.
            _ticketsVersion.value += 1
            _tablesVersion.value += 1
            publishIfAuto()
        }
    }

    /**
     * Transfer a single ticket to another table/destination.
     */
    fun transferTicket(orderId: String, newTable: String) {
        viewModelScope.launch {
            val r = repo
            r.transferTicket(orderId, newTable)
            _ticketsVersion.value += 1
            _tablesVersion.value += 1
            publishIfAuto()
        }
    }

    fun transferTable(fromTable: String, toTable: String) {
        viewModelScope.launch {
            repo.transferTable(fromTable, toTable)
            // Checked after the move so a selection of fromTable follows its tickets to toTable;
            // other selections stay untouched.
            if (_selectedTable.value == fromTable) _selectedTable.value = toTable
            if (_table.value == fromTable) _table.value = toTable
            _ticketsVersion.value += 1
            _tablesVersion.value += 1
            publishIfAuto()
        }
    }

    /**
     * mergeTicketsIntoSingleOrder defaults to true and is passed straight to the repository.
     */
    fun mergeTables(sourceTable: String, targetTable: String, mergeTicketsIntoSingleOrder: Boolean = true) {
        viewModelScope.launch {
            repo.mergeTables(sourceTable, targetTable, mergeTicketsIntoSingleOrder)
            if (_selectedTable.value == sourceTable) _selectedTable.value = targetTable
            if (_table.value == sourceTable) _table.value = targetTable
            _ticketsVersion.value += 1
            _tablesVersion.value += 1
            publishIfAuto()
        }
    }

    // Helper to decide table text based on order type
    private fun resolveTable(type: String): String = when (type) {
        "Dine In" -> _table.value.ifBlank { "Unseated" }
        "To Go" -> "To Go"
        "Delivery" -> "Delivery"
        else -> _table.value.ifBlank { "Takeaway" }
    }

}
