/*
 * Holds the point-of-sale screen state in mutable state flows, exposing read-only views and
 * version counters that the UI watches in order to reload. Bill totals are recomputed on demand
 * from the cart, party size, tip, coupon or manual discount, and loyalty settings. Voiding a held
 * ticket and PIN login go through the repository, then bump version counters or update the failure
 * count. The repo and every lateinit flow must be assigned before any member here is used, or
 * access throws.
 */
package com.example.restaurantpos.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import com.example.restaurantpos.data.Coupon
import com.example.restaurantpos.data.CrashLog
import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.StateMessageRules
import com.example.restaurantpos.data.User
import com.example.restaurantpos.net.OnlineOrderClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PosViewModel : ViewModel() {

    private lateinit var repo: PosRepository

    /** 当前点单 */
    internal lateinit var _cart: MutableStateFlow<List<CartLine>>
    /** 当前选中的座位；关闭按座位点单时归 0。 */
    private lateinit var _activeSeat: MutableStateFlow<Int>
    /** 当前选中的道次；关闭按道上菜时归 0。 */
    private lateinit var _activeCourse: MutableStateFlow<Int>
    /** 订单操作的错误提示（如作废失败）。 */
    private lateinit var _orderActionError: MutableStateFlow<String?>

    /** 当前顾客（null = 散客），可用积分抵扣。 */
    internal lateinit var _currentCustomer: MutableStateFlow<Customer?>

    /** 本单是否用积分抵扣（需已选顾客且积分足）。 */
    internal lateinit var _redeemLoyaltyPoints: MutableStateFlow<Boolean>

    private lateinit var settings: MutableStateFlow<PosSettings>

    /** 就餐人数；超过阈值时自动加服务费。 */
    internal lateinit var _partySize: MutableStateFlow<Int>

    /** 小费百分比。 */
    internal lateinit var _tipPct: MutableStateFlow<Double>

    /** 整单折扣百分比（无券时生效）。 */
    internal lateinit var _orderDiscountPct: MutableStateFlow<Double>

    /**
     * 优惠券码 + 已查询到的券。有券时取代手动整单折扣（不叠加）。
     */
    internal lateinit var _couponCode: MutableStateFlow<String>
    private lateinit var _coupon: MutableStateFlow<Coupon?>
    private lateinit var coupon: StateFlow<Coupon?>

    // 数据变更时递增的版本号，供界面重新加载。
    internal lateinit var _menuVersion: MutableStateFlow<Int>
    lateinit var menuVersion: StateFlow<Int>
        private set
    lateinit var catVersion: StateFlow<Int>
        private set

    private lateinit var _ticketsVersion: MutableStateFlow<Int>
    lateinit var ticketsVersion: StateFlow<Int>
        private set

    private lateinit var _ordersVersion: MutableStateFlow<Int>
    lateinit var ordersVersion: StateFlow<Int>
        private set

    lateinit var tablesVersion: StateFlow<Int>
        private set
    lateinit var sectionsVersion: StateFlow<Int>
        private set
    lateinit var userVersion: StateFlow<Int>
        private set

    private lateinit var _currentUser: MutableStateFlow<User?>
    lateinit var currentUser: StateFlow<User?>
        private set

    /**
     * Counts consecutive failed PIN logins. It is reset to 0 only by a successful login, and
     * pinLocked compares it with maxPinAttempts.
     */
    private var pinFailures = 0
    private val maxPinAttempts: Int

    /** 作废挂单：无退款权限时需主管 PIN 授权。 */
    suspend fun voidTicketWithPin(orderId: String, pin: String, online: Boolean, reason: String): Boolean {
        _orderActionError.value = null
        // Users with refund rights skip the PIN check. Because || short-circuits,
        // authorizeSupervisor runs only when canRefund is false.
        val authorized = canRefund || authorizeSupervisor(pin)
        if (!authorized) { _orderActionError.value = "口令不对"; return false }
        // An empty username is passed to the repository when nobody is logged in.
        val user = _currentUser.value?.username ?: ""
        val code = repo.voidOrderWithStock(orderId, user, reason = reason)
        // The counters are bumped before the result is checked, so menu, ticket and order views
        // reload whether or not the void took effect.
        _menuVersion.value += 1
        _ticketsVersion.value += 1
        _ordersVersion.value += 1
        // A code of 0 takes the failure path. The message comes from
        // StateMessageRules.flipFailure, or a fixed text when that returns null, and it is both
        // shown to the user and logged.
        if (code == 0) {
            val msg = StateMessageRules.flipFailure(code, "作废") ?: "作废没有生效"
            _orderActionError.value = msg
            CrashLog.note("pos", "挂单作废失败：$msg (orderId=$orderId)")
            return false
        }
        // The remote status is reported only when a local online-order record exists, and the
        // reply is stored as accepted. runCatching swallows any exception, so a network failure
        // still returns true.
        if (online) runCatching {
            val ext = repo.getOnlineOrder(orderId)
            if (ext != null) {
                val current = settings.value
                val reported = OnlineOrderClient.reportStatus(current.siteUrl, current.sitePublishKey, orderId, "void")
                repo.setOnlineOrderStatus(orderId, "void", accepted = reported)
                refreshOnlineOrders()
            }
        }
        return true
    }

    fun saveSettings(s: PosSettings) {
        val sanitized = s.sanitized()
        settings.value = sanitized
        // Turning off seat ordering or course pacing resets the active seat or course to 0, so no
        // stale selection survives.
        if (!sanitized.seatOrderingEnabled) _activeSeat.value = 0
        if (!sanitized.coursePacingEnabled) _activeCourse.value = 0
        repo.saveSettings(sanitized)
        refreshLowStockAlerts()
    }

    /** 收银金额统一保留两位小数。 */
    private fun round2(v: Double): Double = Math.rint(v * 100.0) / 100.0
    /** 单行原价合计（含加料）。 */
    private fun lineGross(line: CartLine): Double =
        round2(line.item.price * line.qty + line.modifiers.sumOf { it.priceDelta } * line.qty)
    /** 单行折后金额；赠送为 0。 */
    private fun lineNet(line: CartLine): Double {
        if (line.comped) return 0.0
        val gross = lineGross(line)
        // The percent is clamped to 0–100. For example, a gross of 25.00 at 20% nets 20.00.
        val pct = line.discountPct.coerceIn(0.0, 100.0) / 100.0
        return round2(gross * (1.0 - pct))
    }

    /**
     * 计算当前票面合计。
     */
    fun billBreakdown(): BillBreakdown {
        val cart = _cart.value
        // itemAdjust is the amount that line discounts and comps removed. For example, lines
        // grossing 30.00 with one 10.00 line comped give an itemAdjust of 10.00.
        val gross = round2(cart.sumOf { lineGross(it) })
        val net = cart.sumOf { lineNet(it) }
        val itemAdjust = round2(gross - net)
        val s = settings.value
        val guests = _partySize.value
        val tipPct = _tipPct.value
        val cust = _currentCustomer.value
        // Redemption needs the feature enabled, a selected customer with at least
        // loyaltyRedeemPoints points, and the redeem toggle on.
        val canRedeem = s.loyaltyEnabled && cust != null && cust.points >= s.loyaltyRedeemPoints
        val loyaltyRedeem = if (_redeemLoyaltyPoints.value && canRedeem) {
            val baseForRedeem = (gross - itemAdjust).coerceAtLeast(0.0)
            // The redemption is capped at the post-item subtotal, so a 5.00 redemption on a 3.00
            // subtotal becomes 3.00.
            round2(s.loyaltyRedeemDiscount.coerceAtMost(baseForRedeem))
        } else 0.0
        val orderDisc = when {
            // A coupon counts only when a code is entered and a coupon has been loaded, and it
            // then replaces the manual percent. An "amount" coupon subtracts its value, while any
            // other type multiplies the post-item subtotal by value.
            _couponCode.value.isNotBlank() && _coupon.value != null -> {
                val c = _coupon.value!!
                round2(if (c.discountType == "amount") c.value else (gross - itemAdjust).coerceAtLeast(0.0) * c.value)
            }
            else -> {
                // The manual percent applies after the loyalty redemption. For example, a subtotal
                // of 50.00 with 10.00 redeemed at 10% gives 4.00.
                val base = (gross - itemAdjust - loyaltyRedeem).coerceAtLeast(0.0)
                round2(base * (_orderDiscountPct.value.coerceIn(0.0, 100.0) / 100.0))
            }
        }
        val discount = round2(orderDisc + loyaltyRedeem)
        val taxable = (gross - itemAdjust - discount).coerceAtLeast(0.0)
        val tax = round2(s.taxRate * taxable)
        // Gratuity applies only when guests strictly exceed autoGratuityMinGuests. Like the tip,
        // it is taken on gross before any discount.
        val gratuity = if (guests > s.autoGratuityMinGuests) round2(s.autoGratuityPct * gross) else 0.0
        val tip = round2(gross * tipPct)
        // The total adds tax, gratuity and tip to the discounted, non-negative taxable amount.
        val total = round2(taxable + tax + gratuity + tip)
        return BillBreakdown(guests, gross, itemAdjust, discount, tax, gratuity, tipPct, tip, total, _couponCode.value, loyaltyRedeem)
    }

    // ---- 登录 ----
    /** PIN 连续失败达到上限后锁定登录。 */
    val pinLocked: Boolean get() = pinFailures >= maxPinAttempts
    val isLoggedIn: Boolean get() = _currentUser.value != null
    /** 记住上次登录的用户名（不含 PIN）。 */
    private fun persistSession(username: String?) {
        // Any failure writing preferences is ignored, and apply() writes asynchronously.
        runCatching { repo.context.getSharedPreferences("pos_session", Context.MODE_PRIVATE).edit().putString("user", username).apply() }
    }

    private fun clearPersistedSession() {
        runCatching { repo.context.getSharedPreferences("pos_session", Context.MODE_PRIVATE).edit().clear().apply() }
    }

    /** @return 是否登录成功；失败时累计错误次数。 */
    suspend fun login(pin: String): Boolean {
        // While locked, the repository is not called and no further failure is counted.
        if (pinLocked) return false
        return try {
            // A null user and a thrown exception each count as one failed attempt.
            val user = repo.loginByPin(pin)
            if (user != null) {
                _currentUser.value = user
                persistSession(user.username)
                pinFailures = 0
                refreshTimecards()
                true
            } else{ pinFailures++ ; false }
        } catch (e: Exception) { pinFailures++; false }
    }

}
