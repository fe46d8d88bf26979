/*
 * Routes point-of-sale repository calls to a remote host. Each override puts its arguments into a
 * JSONObject under an action name and hands it to a helper with two lambdas: one converts the
 * reply and one runs the inherited local version.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.KitchenTicket
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.RestaurantTable
import org.json.JSONObject

class RemotePosRepository : PosRepository() {

    /**
     * The table list that results, from either lambda, is passed to mirrorTables before it is
     * returned.
     */
    override suspend fun getTables(): List<RestaurantTable> = callOrFallback(
        "getTables",
        JSONObject(),
        { HostActionProtocol.tablesFromJson(asArr(it)) },
        { super.getTables() }
    ).also { mirrorTables(it) }

    /**
     * Unlike the other overrides, this one goes through callOrEnqueue and passes orderId as an
     * extra argument; parseRows turns the reply into the returned Int.
     */
    override suspend fun voidOrderWithStock(orderId: String, voidedBy: String, paid: Boolean, reason: String): Int = callOrEnqueue(
        "voidOrderWithStock",
        JSONObject().put("orderId", orderId).put("voidedBy", voidedBy).put("paid", paid).put("reason", reason),
        orderId,
        { parseRows(it) },
        { super.voidOrderWithStock(orderId, voidedBy, paid, reason) }
    )
    override suspend fun getKitchenTickets(): List<KitchenTicket> = callOrFallback(
        "getKitchenTickets", JSONObject(), { HostActionProtocol.kitchenTicketsFromJson(asArr(it)) }, { super.getKitchenTickets() }
    )
    /**
     * A reply that is not a Number, including null, becomes 0 instead of throwing; a reply of 1.0
     * becomes 1.
     */
    override suspend fun setKitchenLineDone(lineId: Long, done: Boolean): Int = callOrFallback(
        "setKitchenLineDone", JSONObject().put("lineId", lineId).put("done", done),
        { (it as? Number)?.toInt() ?: 0 }, { super.setKitchenLineDone(lineId, done) }
    )
    override suspend fun setTicketAllLinesDone(orderId: String, done: Boolean): Int = callOrFallback(
        "setTicketAllLinesDone", JSONObject().put("orderId", orderId).put("done", done),
        { (it as? Number)?.toInt() ?: 0 }, { super.setTicketAllLinesDone(orderId, done) }
    )
    /**
     * The reply lambda ignores the reply because these fire actions return Unit.
     */
    override suspend fun fireKitchenLine(lineId: Long) { callOrFallback("fireKitchenLine", JSONObject().put("lineId", lineId), { }, { super.fireKitchenLine(lineId) }) }
    override suspend fun fireAllKitchenLines(orderId: String) { callOrFallback("fireAllKitchenLines", JSONObject().put("orderId", orderId), { }, { super.fireAllKitchenLines(orderId) }) }
    override suspend fun fireCourse(orderId: String, course: Int) { callOrFallback("fireCourse", JSONObject().put("orderId", orderId).put("course", course), { }, { super.fireCourse(orderId, course) }) }
}
