/*
 * Exposes point-of-sale data to the UI by forwarding calls to repo. Suspend reads switch to
 * Dispatchers.IO and return their results, while kitchen-line actions launch in viewModelScope and
 * return immediately. After each kitchen mutation finishes, _ticketsVersion is incremented so
 * anything watching it knows to reload tickets through loadKitchenTickets. Settings edits copy the
 * current settings value and hand the new copy to saveSettings.
 */
package com.example.restaurantpos.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.KitchenPrinterStation
import com.example.restaurantpos.data.KitchenTicket
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderHistoryExportFormat
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.Payment
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class PosViewModel : ViewModel() {
    val repo: PosRepository
    val settings: MutableStateFlow<PosSettings>

    // Bumped after each kitchen ticket change.
    private val _ticketsVersion: MutableStateFlow<Int>

    suspend fun getPayments(orderId: String): List<Payment> = withContext(Dispatchers.IO) {
        repo.getPayments(orderId)
    }

    suspend fun loadTransactionHistory(
        startMillis: Long? = null,
        limit: Int = 300,
    ): List<Order> = withContext(Dispatchers.IO) {
        repo.getTransactionHistory(startMillis, limit)
    }

    suspend fun buildOrderHistoryExport(
        orders: List<Order>,
        format: OrderHistoryExportFormat,
        rangeFilter: String,
        statusFilter: String,
        searchQuery: String,
    ): String = withContext(Dispatchers.IO) {
        buildOrderHistoryExportBody(orders, this@PosViewModel, format, rangeFilter, statusFilter, searchQuery)
    }

    suspend fun loadKitchenTickets(): List<KitchenTicket> =
        withContext(Dispatchers.IO) { repo.getKitchenTickets() }

    fun setKitchenLineDone(lineId: Long, done: Boolean) {
        viewModelScope.launch {
            repo.setKitchenLineDone(lineId, done)
            // Incremented only after the repository write returns, so a reload triggered by the
            // new version sees the change.
            _ticketsVersion.value++
        }
    }

    fun setTicketAllLinesDone(orderId: String, done: Boolean) {
        viewModelScope.launch {
            repo.setTicketAllLinesDone(orderId, done)
            _ticketsVersion.value++
        }
    }

    fun updateCategoryPrinter(category: String, stationId: String) {
        val current = settings.value
        // Copies the map so the settings object still held in the flow is not altered before
        // saveSettings receives the new one.
        val map = current.categoryPrinters.toMutableMap()
        // A blank station id clears the routing: for example stationId "" removes the category's
        // entry, while "grill" maps that category to the grill station.
        if (stationId.isBlank()) {
            map.remove(category)
        } else {
            map[category] = stationId
        }
        saveSettings(current.copy(categoryPrinters = map))
    }

    fun saveKitchenStations(stations: List<KitchenPrinterStation>) {
        // Replaces the whole station list rather than merging it with the existing one.
        saveSettings(settings.value.copy(kitchenStations = stations))
    }

    suspend fun printKitchenTicket(
        context: Context,
        order: Order,
        items: List<OrderItem>,
    ): KitchenPrintResult = withContext(Dispatchers.IO) {
        val menuItems = repo.getMenu()
        // Settings are read once, so every station in this print uses the same routing even if
        // settings change meanwhile.
        val current = settings.value
        printKitchenTicketsMultiStation(context, order, items, current, menuItems)
    }

    fun fireKitchenLine(lineId: Long) {
        viewModelScope.launch {
            repo.fireKitchenLine(lineId)
            _ticketsVersion.value++
        }
    }

    fun fireAllKitchenLines(orderId: String) {
        viewModelScope.launch {
            repo.fireAllKitchenLines(orderId)
            _ticketsVersion.value++
        }
    }

}
