/*
 * Handles paid-order actions for the POS screen: refund, void, delete, and loading an order's
 * items. Each action hands the work to PosRepository. The suspend actions clear _orderActionError
 * and check canRefund, or fall back to authorizeSupervisor with a PIN. They then call the
 * repository with the current username and bump the version counters. A zero result is turned into
 * an error message, a CrashLog note and FlipOutcome.NOT_COMMITTED. All actions share the error
 * flow and the counters, so each call replaces the error left by the one before.
 */
package com.example.restaurantpos.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.CrashLog
import com.example.restaurantpos.data.FlipOutcome
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.StateMessageRules
import com.example.restaurantpos.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class PosViewModel(application: Application) : ViewModel() {
    /**
     * Created once per ViewModel from the Application, and public, so callers can use it directly.
     */
    val repo = PosRepository(application)

    /**
     * Bumped by every refund, void and delete, because those repository calls may change stock
     * shown on the menu.
     */
    private val _menuVersion = MutableStateFlow(0)

    private val _currentUser = MutableStateFlow<User?>(null)

    /**
     * Holds the message of the last refused or failed action, and null when there is none.
     */
    private val _orderActionError = MutableStateFlow<String?>(null)

    /**
     * Only the delete action bumps this counter.
     */
    private val _ticketsVersion = MutableStateFlow(0)

    /**
     * Its value means nothing on its own; only the fact that it changes matters.
     */
    private val _ordersVersion = MutableStateFlow(0)

    suspend fun refundOrder(orderId: String, reason: String): FlipOutcome {
        _orderActionError.value = null
        if (!canRefund) {
            _orderActionError.value = "\u6ca1\u6709\u9000\u6b3e\u6743\u9650"
            CrashLog.note("pos", "\u9000\u6b3e\u88ab\u62d2\uff1a\u6ca1\u6709\u9000\u6b3e\u6743\u9650 (orderId=$orderId)")
            return FlipOutcome.NOT_COMMITTED
        }
        // With no current user the refund still runs, with an empty username.
        val result = repo.refundOrderWithStock(orderId, _currentUser.value?.username ?: "", reason)
        // Both counters rise before the result is checked, so they change even when nothing was
        // refunded.
        _menuVersion.value += 1
        _ordersVersion.value += 1
        // A result of 0 counts as no change, and any other value counts as committed; for example,
        // a result of 1 returns COMMITTED.
        if (result == 0) {
            // flipFailure may return null, and then the fixed fallback text is used.
            val message = StateMessageRules.flipFailure(result, "\u9000\u6b3e") ?: "\u9000\u6b3e\u6ca1\u6709\u751f\u6548"
            _orderActionError.value = message
            CrashLog.note("pos", "\u9000\u6b3e\u5931\u8d25\uff1a$message (orderId=$orderId)")
            return FlipOutcome.NOT_COMMITTED
        }
        return FlipOutcome.COMMITTED
    }

    fun deletePaidOrder(orderId: String) {
        // Without permission it returns silently, leaving any earlier error in place and touching
        // no counters.
        if (!canDeletePaid) return
        _orderActionError.value = null
        // Runs in viewModelScope, so the caller gets no result and a failure shows only through
        // _orderActionError.
        viewModelScope.launch {
            val result = repo.deletePaidOrder(orderId)
            if (result == 0) {
                _orderActionError.value = "\u8fd9\u5f20\u5355\u4e0d\u5b58\u5728\u6216\u4e0d\u662f\u5df2\u4ed8\u6b3e\u5355\uff0c\u672a\u505a\u4efb\u4f55\u6539\u52a8"
                CrashLog.note("pos", "\u5220\u9664\u5931\u8d25\uff1a\u8fd9\u5f20\u5355\u4e0d\u5b58\u5728\u6216\u4e0d\u662f\u5df2\u4ed8\u6b3e\u5355\uff0c\u672a\u505a\u4efb\u4f55\u6539\u52a8 (orderId=$orderId)")
            }
            // All three counters are bumped even when result is 0.
            _menuVersion.value += 1
            _ordersVersion.value += 1
            _ticketsVersion.value += 1
        }
    }

    /**
     * Follows the same flow as refundOrder, but calls voidOrderWithStock with true, and reason
     * defaults to empty.
     */
    suspend fun voidPaidOrder(orderId: String, reason: String = ""): FlipOutcome {
        _orderActionError.value = null
        if (!canRefund) {
            _orderActionError.value = "\u6ca1\u6709\u4f5c\u5e9f\u6743\u9650"
            CrashLog.note("pos", "\u4f5c\u5e9f\u88ab\u62d2\uff1a\u6ca1\u6709\u4f5c\u5e9f\u6743\u9650 (orderId=$orderId)")
            return FlipOutcome.NOT_COMMITTED
        }
        val result = repo.voidOrderWithStock(orderId, _currentUser.value?.username ?: "", true, reason)
        _menuVersion.value += 1
        _ordersVersion.value += 1
        if (result == 0) {
            val message = StateMessageRules.flipFailure(result, "\u4f5c\u5e9f") ?: "\u4f5c\u5e9f\u6ca1\u6709\u751f\u6548"
            _orderActionError.value = message
            CrashLog.note("pos", "\u4f5c\u5e9f\u5931\u8d25\uff1a$message (orderId=$orderId)")
            return FlipOutcome.NOT_COMMITTED
        }
        return FlipOutcome.COMMITTED
    }

    // Without refund permission, a supervisor PIN must authorize the void.
    suspend fun voidPaidOrderWithPin(orderId: String, pin: String, reason: String = ""): FlipOutcome {
        _orderActionError.value = null
        // When canRefund is true the PIN is not checked. Otherwise a rejected PIN returns
        // PIN_REJECTED, setting no error and leaving the counters unchanged.
        if (!canRefund) {
            if (!authorizeSupervisor(pin)) return FlipOutcome.PIN_REJECTED
        }
        val result = repo.voidOrderWithStock(orderId, _currentUser.value?.username ?: "", true, reason)
        _menuVersion.value += 1
        _ordersVersion.value += 1
        if (result == 0) {
            val message = StateMessageRules.flipFailure(result, "\u4f5c\u5e9f") ?: "\u4f5c\u5e9f\u6ca1\u6709\u751f\u6548"
            _orderActionError.value = message
            CrashLog.note("pos", "\u4f5c\u5e9f\u5931\u8d25\uff1a$message (orderId=$orderId)")
            return FlipOutcome.NOT_COMMITTED
        }
        return FlipOutcome.COMMITTED
    }

    // ── Refund; without refund permission a supervisor PIN must authorize it ──
    suspend fun refundWithPin(orderId: String, pin: String, reason: String = ""): FlipOutcome {
        _orderActionError.value = null
        // Uses the same gate as voidPaidOrderWithPin; after it, the refund path matches
        // refundOrder.
        if (!canRefund) {
            if (!authorizeSupervisor(pin)) return FlipOutcome.PIN_REJECTED
        }
        val result = repo.refundOrderWithStock(orderId, _currentUser.value?.username ?: "", reason)
        _menuVersion.value += 1
        _ordersVersion.value += 1
        if (result == 0) {
            val message = StateMessageRules.flipFailure(result, "\u9000\u6b3e") ?: "\u9000\u6b3e\u6ca1\u6709\u751f\u6548"
            _orderActionError.value = message
            CrashLog.note("pos", "\u9000\u6b3e\u5931\u8d25\uff1a$message (orderId=$orderId)")
            return FlipOutcome.NOT_COMMITTED
        }
        return FlipOutcome.COMMITTED
    }

    suspend fun loadOrderItems(orderId: String): List<OrderItem> {
        // Runs the repository read on the IO dispatcher, so it can be called from the main thread,
        // and it changes no flow.
        return withContext(Dispatchers.IO) {
            repo.getItemsForOrder(orderId)
        }
    }
}
