package com.example.restaurantpos.net

import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.PosRepository
import org.json.JSONObject

// Overrides that forward PosRepository queries and writes to the host as JSON actions,
// falling back to the local implementation when the host call does not succeed.
class RemotePosRepository(
    private val client: HostClient,
) : PosRepository() {
    /**
     * The order number goes under the "no" key. A JSON null reply becomes a Kotlin null before any
     * object parsing, so a missing order reads the same as a local miss.
     */
    override suspend fun getOnlineOrder(no: String): PosRepository.OnlineRow? = callOrFallback(
        "getOnlineOrder", JSONObject().put("no", no),
        parse = { if (isNullNode(it)) null else HostActionProtocol.onlineRowFromJson(asObj(it)) },
        fallback = { super.getOnlineOrder(no) },
    )
    /**
     * The limit is passed to the host unchanged, and the reply is read as an array of online rows.
     */
    override suspend fun recentOnlineOrders(limit: Int): List<PosRepository.OnlineRow> = callOrFallback(
        "recentOnlineOrders", JSONObject().put("limit", limit),
        parse = { HostActionProtocol.onlineRowsFromJson(asArr(it)) },
        fallback = { super.recentOnlineOrders(limit) },
    )
    /**
     * The host reply carries nothing this method needs, so parsing just yields Unit. The order is
     * serialized through HostActionProtocol under the "order" key.
     */
    override suspend fun recordOnlineSale(o: OnlineOrderClient.Order) = callOrFallback(
        "recordOnlineSale", JSONObject().put("order", HostActionProtocol.onlineOrderToJson(o)),
        parse = { Unit },
        fallback = { super.recordOnlineSale(o) },
    )
    /**
     * This handles nulls the same way as getOnlineOrder: a JSON null reply means no menu item
     * matched the name.
     */
    override suspend fun findMenuItemByName(name: String): MenuItem? = callOrFallback(
        "findMenuItemByName", JSONObject().put("name", name),
        parse = { if (isNullNode(it)) null else HostActionProtocol.menuItemFromJson(asObj(it)) },
        fallback = { super.findMenuItemByName(name) },
    )
    /**
     * Both bounds are sent under startMillis and endMillis, and the reply is read as an array of
     * orders.
     */
    override suspend fun getOrdersBetween(startMillis: Long, endMillis: Long): List<Order> = callOrFallback(
        "getOrdersBetween", JSONObject().put("startMillis", startMillis).put("endMillis", endMillis),
        parse = { HostActionProtocol.ordersFromJson(asArr(it)) },
        fallback = { super.getOrdersBetween(startMillis, endMillis) },
    )
    /**
     * This sends the same startMillis/endMillis payload as getOrdersBetween, but the reply array
     * holds line items rather than orders.
     */
    override suspend fun getAllItemsBetween(startMillis: Long, endMillis: Long): List<OrderItem> = callOrFallback(
        "getAllItemsBetween", JSONObject().put("startMillis", startMillis).put("endMillis", endMillis),
        parse = { HostActionProtocol.orderItemsFromJson(asArr(it)) },
        fallback = { super.getAllItemsBetween(startMillis, endMillis) },
    )

    /**
     * Any non-numeric reply, including JSON null, yields null. A numeric reply goes through
     * toLong, so a fractional 12.9 would become 12.
     */
    override suspend fun maxOrderCreatedAt(): Long? = callOrFallback(
        "maxOrderCreatedAt", JSONObject(),
        parse = { (it as? Number)?.toLong() },
        fallback = { super.maxOrderCreatedAt() },
    )

    /**
     * A non-numeric reply counts as 0 items sold rather than null, which keeps the Int return
     * non-nullable.
     */
    override suspend fun totalItemsSoldBetween(startMillis: Long, endMillis: Long): Int = callOrFallback(
        "totalItemsSoldBetween", JSONObject().put("startMillis", startMillis).put("endMillis", endMillis),
        parse = { (it as? Number)?.toInt() ?: 0 },
        fallback = { super.totalItemsSoldBetween(startMillis, endMillis) },
    )

    /**
     * The reply is always passed to asObj and parsed as stats. Unlike the single-row lookups,
     * there is no null-node branch here.
     */
    override suspend fun onlineStats(): PosRepository.OnlineStats? = callOrFallback(
        "onlineStats", JSONObject(),
        parse = { HostActionProtocol.onlineStatsFromJson(asObj(it)) },
        fallback = { super.onlineStats() },
    )
}
