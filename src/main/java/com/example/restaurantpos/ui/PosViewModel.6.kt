/*
 * Drives the point-of-sale screen: first-owner setup, supervisor PIN checks, logout, the
 * order-type and entry-step flow, role permission flags, and the cart. Order entry moves through
 * steps 0, 1 and 2 via chooseOrderType, backToOrderTypeStep and completeEntryDetails. Cart edits
 * always build a new list and assign it to _cart, so observers see each change. At checkout,
 * buildItems turns every cart line into an OrderItem, folding seat, hold, dietary tags, modifiers
 * and note into one text field.
 */
package com.example.restaurantpos.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import com.example.restaurantpos.data.CrashLog
import com.example.restaurantpos.data.DietaryTags
import com.example.restaurantpos.data.DiningCourses
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.Role
import com.example.restaurantpos.data.SelectedModifier
import com.example.restaurantpos.data.normalizePhone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PosViewModel(application: Application) : ViewModel() {
    /**
     * Every data and authentication call in this class goes through this one repository.
     */
    private val repo = PosRepository(application)

    // ---------------- Auth ----------------

    private val _usersExist = MutableStateFlow(true)

    // PIN 连续失败锁定（主管授权同样计数）
    private var pinFailures = 0

    /**
     * Starts as "Dine In", so a table is required until another order type is chosen.
     */
    private val _orderType = MutableStateFlow("Dine In")
    val orderType: StateFlow<String> = _orderType

    // 堂食/配送下单流程：0=选择类型，1=填写桌台/客户，2=点餐。
    private val _orderEntryStep = MutableStateFlow(0)
    val orderEntryStep: StateFlow<Int> = _orderEntryStep

    // 首次启动无员工：创建 Owner PIN
    suspend fun setupFirstOwner(pin: String): Boolean {
        val p = pin.trim()
        // Only 4 to 8 digits are accepted after trimming, so " 98765 " passes and "12a4" fails.
        if (p.length !in 4..8 || !p.all { it.isDigit() }) return false
        if (p in setOf("1234", "2345", "3456", "4567")) return false
        return try {
            repo.upsertUser("owner", p, Role.OWNER, Role.OWNER.display)
            // Logging in with the new PIN fetches the stored user object, which becomes the
            // current user.
            val u = repo.loginByPin(p) ?: return false
            _currentUser.value = u
            persistSession(u.username)
            _usersExist.value = true
            pinFailures = 0
            refreshTimecards()
            true
        } catch (e: Exception) {
            CrashLog.note("pos", "首设 owner 失败：${e.message}")
            false
        }
    }

    // 主管授权（PIN 锁定生效，不自动登录）
    private suspend fun authorizeSupervisor(pin: String): Boolean {
        if (pinLocked) return false
        // A thrown repository error counts as a failed attempt, the same as a wrong PIN.
        val ok = runCatching { repo.authenticateSupervisor(pin) }.getOrElse { false }
        if (ok) pinFailures = 0 else pinFailures++
        return ok
    }

    // ---------------- Auth (退出) ----------------

    fun logout() {
        // The saved session is cleared before the user is nulled, and the cart is emptied so the
        // next user starts with nothing.
        clearPersistedSession()
        _currentUser.value = null
        _currentTimecard.value = null
        resetCart()
    }

    // 选择订单类型；购物车为空时重置桌台与客户信息
    fun startOrder(type: String) {
        _orderType.value = type
        // Table and customer fields are reset only when the cart is empty, so changing type
        // mid-order keeps what was entered.
        if (_cart.value.isEmpty()) {
            _selectedTable.value = null; _table.value = ""; _editingOrderId.value = null
            _customerName.value = ""; _customerPhone.value = ""; _customerAddress.value = ""
            _currentCustomer.value = null; _redeemLoyaltyPoints.value = false
        }
    }

    // 只改变本单类型，不重置订单。
    fun setOrderType(type: String) { _orderType.value = type }

    fun isTableRequired(): Boolean = _orderType.value == "Dine In"

    fun chooseOrderType(type: String) {
        startOrder(type)
        _orderEntryStep.value = 1
    }

    /**
     * Only the step goes back; the table and customer fields entered so far are kept.
     */
    fun backToOrderTypeStep() { _orderEntryStep.value = 0 }

    fun completeEntryDetails() {
        // Only a table picked through selectTable passes here, because setTable clears
        // _selectedTable.
        if (isTableRequired() && _selectedTable.value == null) return
        // For Delivery the phone, once normalized, must have at least 7 characters, or the step
        // stays at 1.
        if (_orderType.value == "Delivery" && normalizePhone(_customerPhone.value).length < 7) return
        _orderEntryStep.value = 2
    }

    // ---------------- 购物车 ----------------

    val canFinalize get() = canCharge
    /**
     * Each flag is false when no user is logged in.
     */
    val canManageMenu get() = _currentUser.value?.role?.canManageMenu ?: false
    val canManageFloor get() = _currentUser.value?.role?.canManageFloor ?: false
    val canViewReports get() = _currentUser.value?.role?.canViewReports ?: false
    val canCharge get() = _currentUser.value?.role?.canCharge ?: false
    val canManageUsers get() = _currentUser.value?.role?.canManageUsers ?: false
    val canRefund get() = _currentUser.value?.role?.canRefund ?: false
    val canComp get() = _currentUser.value?.role?.canComp ?: false
    /**
     * Only the OWNER role may delete paid orders; no role flag is consulted.
     */
    val canDeletePaid get() = _currentUser.value?.role == Role.OWNER

    /**
     * With no user the limit is 0.0, so only a 0% discount is allowed; larger ones need
     * authorizeDiscountOrComp.
     */
    val currentMaxDiscountPct get() = _currentUser.value?.role?.let { settings.value.maxDiscountForRole(it) } ?: 0.0
    fun isDiscountAllowed(pct: Double) = pct <= currentMaxDiscountPct

    // 折扣/赠送超过本角色上限时验证主管 PIN。
    suspend fun authorizeDiscountOrComp(pin: String): Boolean = authorizeSupervisor(pin)

    /**
     * Sums price times quantity over the lines, e.g. 2 × 4.50 plus 1 × 3.00 gives 12.00.
     */
    val total: Double get() = _cart.value.sumOf { it.item.price * it.qty }

    fun selectTable(name: String?) {
        _selectedTable.value = name
        _table.value = name ?: ""
    }
    /**
     * Free-text entry clears the chosen table, so the two inputs never disagree.
     */
    fun setTable(value: String) { _table.value = value; _selectedTable.value = null }

    fun addToCart(item: MenuItem) = addToCart(item, emptyList(), "", false)

    suspend fun lookupBarcode(code: String) = repo.findItemByBarcode(code)

    /**
     * Seat defaults to the active seat; course defaults to the active course when above 0,
     * otherwise to the course suggested for the item's category.
     */
    fun addToCart(
        item: MenuItem,
        modifiers: List<SelectedModifier> = emptyList(),
        note: String = "",
        hold: Boolean = false,
        seatNumber: Int = _activeSeat.value,
        course: Int = _activeCourse.value.takeIf { it > 0 } ?: DiningCourses.suggestCourse(item.category),
        dietaryTags: List<String> = emptyList()
    ) {
        val cleanNote = note.trim()
        // Negative seats clamp to 0 (no seat) and courses below 1 clamp to 1, e.g. seat -2 becomes
        // 0.
        val safeSeat = seatNumber.coerceAtLeast(0)
        val safeCourse = course.coerceAtLeast(1)
        // Tags are normalized before the match below, so lines compare on the same form.
        val safeDietaryTags = DietaryTags.normalize(dietaryTags)
        val list = _cart.value.toMutableList()
        // Lines merge only when item, modifiers, trimmed note, hold, seat, course and tags all
        // match; any difference adds a new line.
        val idx = list.indexOfFirst {
            it.item.id == item.id &&
                it.modifiers == modifiers &&
                it.note == cleanNote &&
                it.hold == hold &&
                it.seatNumber == safeSeat &&
                it.course == safeCourse &&
                it.dietaryTags == safeDietaryTags
        }
        // A match adds one to the quantity, e.g. 2 becomes 3; otherwise a new line with quantity 1
        // is appended.
        if (idx >= 0) list[idx] = list[idx].copy(qty = list[idx].qty + 1)
        else list.add(
            CartLine(
                item = item,
                qty = 1,
                modifiers = modifiers,
                note = cleanNote,
                hold = hold,
                seatNumber = safeSeat,
                course = safeCourse,
                dietaryTags = safeDietaryTags
            )
        )
        _cart.value = list
    }

    fun changeQty(line: CartLine, delta: Int) {
        // Matches on the same fields as addToCart; a line whose quantity drops to 0 or below is
        // removed, e.g. qty 1 with delta -1.
        _cart.value = _cart.value.mapNotNull {
            if (it.item.id == line.item.id && it.modifiers == line.modifiers && it.note == line.note && it.hold == line.hold && it.seatNumber == line.seatNumber && it.course == line.course && it.dietaryTags == line.dietaryTags) {
                val newQty = it.qty + delta
                if (newQty <= 0) null else it.copy(qty = newQty)
            } else it
        }
    }

    // 座位、保留、饮食标签、加料与备注合并为一行文本
    private fun lineModifiersString(line: CartLine): String {
        val parts = mutableListOf<String>()
        // Seat 0 means no seat, so no tag is written.
        if (line.seatNumber > 0) parts.add("[Seat ${line.seatNumber}]")
        if (line.hold) parts.add("[HOLD]")
        line.dietaryTags.forEach { parts.add(DietaryTags.formatStorageTag(it)) }
        // Free modifiers show only their name; priced ones add the delta to two decimals, e.g.
        // "Bacon (+1.50)".
        line.modifiers.forEach { m ->
            parts.add(if (m.priceDelta == 0.0) m.name else "${m.name} (+${"%.2f".format(m.priceDelta)})")
        }
        if (line.note.isNotBlank()) parts.add(line.note.trim())
        // Example result: "[Seat 2], [HOLD], Bacon (+1.50), no salt".
        return parts.joinToString(", ")
    }

    /**
     * The first arguments are positional and must stay in OrderItem's parameter order.
     */
    private fun buildItems(orderId: String): List<OrderItem> = _cart.value.map { line ->
        OrderItem(
            orderId,
            line.item.name,
            line.item.price,
            line.qty,
            line.discountPct,
            line.comped,
            lineModifiersString(line),
            line.item.id,
            seatNumber = line.seatNumber,
            course = line.course,
            compReason = line.compReason
        )
    }
}
