/*
 * Routes point-of-sale reads and writes for stats, payment-method totals, best sellers, coupons,
 * customers and menu items to a host by action name, sending a JSON argument object and converting
 * the reply into the repository's own types. Each method builds its own argument object, so its
 * key names must match what the host reads. List replies go through the HostActionProtocol
 * parsers, and write replies are turned into numbers.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.BestSeller
import com.example.restaurantpos.data.Coupon
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.MethodTotal
import com.example.restaurantpos.data.PosRepository
import org.json.JSONObject

// Each override asks the host through callOrFallback and, when that call cannot be made,
// falls back to the PosRepository implementation.
class RemotePosRepository : PosRepository() {

    /**
     * Both this repository and the reply are handed to onlineStatsLambda, which must produce the
     * OnlineStats value.
     */
    override suspend fun onlineStats(fromMillis: Long, toMillis: Long): PosRepository.OnlineStats =
        callOrFallback(
            "onlineStats",
            JSONObject().put("fromMillis", fromMillis).put("toMillis", toMillis),
            { onlineStatsLambda(this, it) }
        ) { super.onlineStats(fromMillis, toMillis) }

    override suspend fun getMethodTotals(startMillis: Long, endMillis: Long): List<MethodTotal> =
        callOrFallback(
            "getMethodTotals",
            JSONObject().put("startMillis", startMillis).put("endMillis", endMillis),
            { HostActionProtocol.methodTotalsFromJson(asArr(it)) }
        ) { super.getMethodTotals(startMillis, endMillis) }

    /**
     * limit is sent as a plain integer key next to the time range, and the super call gets the
     * same three arguments.
     */
    override suspend fun getBestSellers(startMillis: Long, endMillis: Long, limit: Int): List<BestSeller> =
        callOrFallback(
            "getBestSellers",
            JSONObject().put("startMillis", startMillis).put("endMillis", endMillis).put("limit", limit),
            { HostActionProtocol.bestSellersFromJson(asArr(it)) }
        ) { super.getBestSellers(startMillis, endMillis, limit) }

    /**
     * No arguments are needed, so an empty JSON object is sent.
     */
    override suspend fun getCoupons(): List<Coupon> =
        callOrFallback(
            "getCoupons",
            JSONObject(),
            { HostActionProtocol.couponsFromJson(asArr(it)) }
        ) { super.getCoupons() }

    /**
     * A reply that is not a Number, such as the string "7", becomes 0L rather than failing;
     * deleteCoupon and deleteCustomer follow the same rule with Int.
     */
    override suspend fun upsertCoupon(coupon: Coupon): Long =
        callOrFallback(
            "upsertCoupon",
            JSONObject().put("coupon", HostActionProtocol.couponToJson(coupon)),
            { (it as? Number)?.toLong() ?: 0L }
        ) { super.upsertCoupon(coupon) }

    override suspend fun deleteCoupon(code: String): Int =
        callOrFallback(
            "deleteCoupon",
            JSONObject().put("code", code),
            { (it as? Number)?.toInt() ?: 0 }
        ) { super.deleteCoupon(code) }

    override suspend fun updateCustomerPoints(phoneRaw: String, points: Int) {
        // The reply parser returns Unit and discards whatever the host sends back; phoneRaw goes
        // under the key "phone" unchanged.
        callOrFallback(
            "updateCustomerPoints",
            JSONObject().put("phone", phoneRaw).put("points", points),
            { },
            { super.updateCustomerPoints(phoneRaw, points) }
        )
    }

    override suspend fun deleteCustomer(phone: String): Int =
        callOrFallback(
            "deleteCustomer",
            JSONObject().put("phone", phone),
            { (it as? Number)?.toInt() ?: 0 }
        ) { super.deleteCustomer(phone) }

    override suspend fun upsertMenuItem(item: MenuItem): Long =
        callOrFallback(
            "upsertMenuItem",
            JSONObject().put("item", HostActionProtocol.menuItemToJson(item)),
            { (it as? Number)?.toLong() ?: 0L }
        ) { super.upsertMenuItem(item) }

}
