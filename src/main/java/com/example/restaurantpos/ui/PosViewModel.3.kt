/*
 * Holds the point-of-sale screen state as StateFlows: cart lines, party size, tip, order discount,
 * coupon, customer details and a per-day order number. Setters clamp their input, and discount or
 * comp changes are checked against the role limits in currentMaxDiscountPct and canComp unless a
 * supervisor authorizes them; refusals are logged to CrashLog and return false. Customer saves and
 * deletes run in viewModelScope and then bump a version counter. Order IDs come from a sequence
 * that is cached per machine and per day: refreshNextOrderSeq fills the cache from the repository,
 * and consumeOrderId hands out a number and advances it.
 */
package com.example.restaurantpos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.Coupon
import com.example.restaurantpos.data.CrashLog
import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.User
import com.example.restaurantpos.data.buildOrderId
import com.example.restaurantpos.data.sanitizeMachineNo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PosViewModel(
    val repo: PosRepository,
) : ViewModel() {

    val settings: MutableStateFlow<PosSettings> = MutableStateFlow(PosSettings())

    /**
     * The comp and discount methods replace the whole list through map, so the flow always emits a
     * new list.
     */
    internal val _cart = MutableStateFlow<List<CartLine>>(emptyList())

    internal val _partySize = MutableStateFlow(1)
    val partySize: StateFlow<Int> = _partySize

    val paymentMethod: StateFlow<String> = _paymentMethod

    /** 小费百分比；默认 0。 */
    internal val _tipPct = MutableStateFlow(0.0)
    val tipPct: StateFlow<Double> = _tipPct

    /** 整单折扣百分比（0~100）；应用优惠券时清零。 */
    internal val _orderDiscountPct = MutableStateFlow(0.0)
    val orderDiscountPct: StateFlow<Double> = _orderDiscountPct

    /** 已应用优惠券的券码与券对象。 */
    internal val _couponCode = MutableStateFlow("")
    val couponCode: StateFlow<String> = _couponCode
    private val _coupon = MutableStateFlow<Coupon?>(null)
    val coupon: StateFlow<Coupon?> = _coupon

    /** 当前会员；保存客户时沿用其积分、消费额与单数。 */
    internal val _currentCustomer = MutableStateFlow<Customer?>(null)

    /** 当前客户的姓名/电话/地址。 */
    private val _customerName = MutableStateFlow("")
    private val _customerPhone = MutableStateFlow("")
    private val _customerAddress = MutableStateFlow("")

    /** 当前登录用户（含角色）。 */
    private val _currentUser = MutableStateFlow<User?>(null)

    /** 客户薄变化时 +1。 */
    private val _customersVersion = MutableStateFlow(0)

    /** 保存当前客户到客户薄；电话为空则跳过。 */
    fun saveCurrentCustomer() {
        // A blank phone returns before any coroutine starts, so nothing is saved; deleteCustomer
        // also identifies records by phone.
        if (_customerPhone.value.isBlank()) return
        viewModelScope.launch {
            // Counters are carried over from _currentCustomer so that editing contact fields does
            // not reset them; with no current member they start at zero. All fields are read when
            // the coroutine runs, not when the call is made.
            repo.saveCustomer(
                Customer(
                    phone = _customerPhone.value,
                    name = _customerName.value,
                    address = _customerAddress.value,
                    ordersCount = _currentCustomer.value?.ordersCount ?: 0,
                    points = _currentCustomer.value?.points ?: 0,
                    totalSpentCents = _currentCustomer.value?.totalSpentCents ?: 0L,
                ),
            )
            // The counter is bumped only after saveCustomer returns, so observers reload after the
            // write.
            _customersVersion.value += 1
        }
    }

    /** 删除一个已保存的客户电话记录。 */
    fun deleteCustomer(phone: String) {
        viewModelScope.launch {
            repo.deleteCustomer(phone)
            _customersVersion.value += 1
        }
    }

    /** 每日流水号键（机台号 + YYYYMMDD）；跨天即换键。 */
    private fun orderSeqKey(): String =
        sanitizeMachineNo(settings.value.tabletNo) + "|" +
            SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    /**
     * These two fields hold the key and the next number for that key; a null cache means
     * consumeOrderId will start from 1.
     */
    private var nextOrderSeqKey: String? = null
    private var nextOrderSeqCache: Int? = null

    /** 异步从仓库取当日下一个流水号；键已变则丢弃结果。 */
    fun refreshNextOrderSeq() {
        val key = orderSeqKey()
        // The fetch is skipped only when this day's number is already cached; a pending or failed
        // fetch leaves the cache null, so the call fetches again.
        if (key == nextOrderSeqKey && nextOrderSeqCache != null) return
        nextOrderSeqKey = key
        val deviceId = settings.value.tabletNo
        viewModelScope.launch {
            // Failures are swallowed by runCatching and the cache stays as it was.
            runCatching { repo.nextOrderSeq(deviceId) }
                .onSuccess { repoSeq ->
                    if (key == nextOrderSeqKey) {
                        val cached = nextOrderSeqCache
                        nextOrderSeqCache = if (cached == null) repoSeq else maxOf(repoSeq, cached)
                    }
                }
        }
    }

    private fun consumeOrderId(): String {
        val key = orderSeqKey()
        if (key != nextOrderSeqKey) {
            // 跨天：缓存属于旧的一天，换键后清空，由 refreshNextOrderSeq 重新拉取
            nextOrderSeqKey = key
            nextOrderSeqCache = null
            refreshNextOrderSeq()
        }
        // For example, a cache of 7 builds an ID from 7 and leaves 8 for the next order; an empty
        // cache yields 1.
        val seq = nextOrderSeqCache ?: 1
        nextOrderSeqCache = seq + 1
        return buildOrderId(settings.value.tabletNo, seq)
    }

    /**
     * Party size never goes below 1; the tip is floored at 0 and has no upper bound.
     */
    fun setPartySize(n: Int) { _partySize.value = n.coerceAtLeast(1) }
    fun setTipPct(pct: Double) { _tipPct.value = pct.coerceAtLeast(0.0) }
    /** 整单折扣。越权门控：目标折扣超出角色折扣上限则拒绝，除非 supervisorAuthorized（主管授权）。 */
    fun setOrderDiscountPct(pct: Double, supervisorAuthorized: Boolean = false): Boolean {
        val cap = currentMaxDiscountPct
        // With a cap of 10, a request of 15 is refused unless authorized, and the current discount
        // is kept.
        val target = pct.coerceIn(0.0, 100.0)
        if (target > cap && !supervisorAuthorized) {
            CrashLog.note("pos", "整单折扣 $target% 超过角色上限 $cap%，已拒绝")
            return false
        }
        _orderDiscountPct.value = target
        return true
    }

    /** 应用优惠券；空码则清除。成功返回 null，否则返回错误信息。应用后整单折扣清零。 */
    suspend fun applyCoupon(code: String): String? {
        if (code.isBlank()) {
            clearCoupon()
            return null
        }
        // When the code is not found, an error message is returned and any coupon already applied
        // stays in place.
        val found = repo.findCoupon(code) ?: return "Coupon \"$code\" not found."
        _coupon.value = found
        _couponCode.value = found.code
        _orderDiscountPct.value = 0.0
        return null
    }

    /**
     * Only the coupon is cleared; the order discount is left as it is.
     */
    fun clearCoupon() {
        _coupon.value = null
        _couponCode.value = ""
    }

    /** 免单/取消免单（同时清除行折扣）。无免单权限时需 supervisorAuthorized。 */
    fun compLine(itemId: String, comp: Boolean, supervisorAuthorized: Boolean = false): Boolean {
        val existing = _cart.value.firstOrNull { it.item.id == itemId }
        // The check applies only when comping a line that is not yet comped. Un-comping is always
        // allowed, and an itemId that is not in the cart changes nothing but still returns true.
        if (comp && existing?.comped != true && !canComp && !supervisorAuthorized) {
            CrashLog.note("pos", "免单需要主管授权（当前角色 ${_currentUser.value?.role?.name}）")
            return false
        }
        _cart.value = _cart.value.map {
            if (it.item.id == itemId) it.copy(discountPct = 0.0, comped = comp) else it
        }
        return true
    }

    /** 行折扣（同时取消免单）。仅当调高且超出角色上限时需 supervisorAuthorized。 */
    fun setLineDiscount(itemId: String, pct: Double, supervisorAuthorized: Boolean = false): Boolean {
        val cap = currentMaxDiscountPct
        val target = pct.coerceIn(0.0, 100.0)
        val existing = _cart.value.firstOrNull { it.item.id == itemId }
        // Lowering a discount is always allowed, even above the cap. With a cap of 10 and an
        // existing 30, a target of 20 passes, while an existing 5 with a target of 15 is refused.
        if (target > (existing?.discountPct ?: 0.0) && target > cap && !supervisorAuthorized) {
            CrashLog.note("pos", "行折扣 $target% 超过角色上限 $cap%，已拒绝")
            return false
        }
        _cart.value = _cart.value.map {
            if (it.item.id == itemId) it.copy(discountPct = target, comped = false) else it
        }
        return true
    }
}
