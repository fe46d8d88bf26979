/*
 * Maps repository operations onto named host actions. Each override builds a JSONObject of
 * arguments and passes it to callOrFallback for reads or to callOrEnqueue for changes, together
 * with a reply parser and a lambda that runs the inherited PosRepository implementation. Both
 * paths must yield the same type.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.PosRepository
import org.json.JSONObject

/**
 * Subclassing PosRepository lets this class be used wherever the base repository is, while super
 * calls keep the inherited behavior reachable.
 */
class RemotePosRepository : PosRepository() {

    /**
     * The reply is parsed by getItemsForOrdersParse rather than by a HostActionProtocol helper,
     * unlike payments below.
     */
    override suspend fun getItemsForOrders(orderIds: List<String>): Map<String, List<com.example.restaurantpos.data.OrderItem>> {
        return callOrFallback(
            action = "getItemsForOrders",
            params = JSONObject().put("orderIds", HostActionProtocol.stringsToJson(orderIds)),
            parse = { getItemsForOrdersParse(it) },
            fallback = { super.getItemsForOrders(orderIds) },
        )
    }

    override suspend fun getPaymentsForOrders(orderIds: List<String>): Map<String, List<com.example.restaurantpos.data.Payment>> {
        return callOrFallback(
            action = "getPaymentsForOrders",
            params = JSONObject().put("orderIds", HostActionProtocol.stringsToJson(orderIds)),
            parse = { HostActionProtocol.paymentsByOrderFromJson(asArr(it)) },
            fallback = { super.getPaymentsForOrders(orderIds) },
        )
    }

    /**
     * Sends an empty JSONObject because the action takes no arguments.
     */
    override suspend fun getOpenTickets(): List<com.example.restaurantpos.data.Order> =
        callOrFallback(
            action = "getOpenTickets",
            params = JSONObject(),
            parse = { HostActionProtocol.ordersFromJson(asArr(it)) },
            fallback = { super.getOpenTickets() },
        )

    override suspend fun transferTicket(orderId: String, newTable: String) {
        // The empty parse lambda discards any reply, since this method returns Unit.
        callOrEnqueue("transferTicket", JSONObject().put("orderId", orderId).put("newTable", newTable), orderId, { }) {
            super.transferTicket(orderId, newTable)
        }
    }

    override suspend fun mergeTickets(sourceIds: List<String>, targetOrderId: String) {
        // The key passed is targetOrderId, not the sources: merging ["A","B"] into "C" sends
        // {"sourceIds":[...],"targetOrderId":"C"} with "C" as the third argument.
        callOrEnqueue("mergeTickets", JSONObject().put("sourceIds", HostActionProtocol.stringsToJson(sourceIds)).put("targetOrderId", targetOrderId), targetOrderId, { }) {
            super.mergeTickets(sourceIds, targetOrderId)
        }
    }

    override suspend fun deleteOpenTicket(orderId: String) {
        callOrEnqueue("deleteOpenTicket", JSONObject().put("orderId", orderId), orderId, { }) {
            super.deleteOpenTicket(orderId)
        }
    }

    // Falls back to 1 when the host does not return a number.
    override suspend fun nextOrderSeq(tabletNo: String): Int =
        callOrFallback(
            action = "nextOrderSeq",
            params = JSONObject().put("tabletNo", tabletNo),
            parse = { (it as? Number)?.toInt() ?: 1 },
            fallback = { super.nextOrderSeq(tabletNo) },
        )

    /**
     * Unlike the ticket changes, parseRows turns the reply into the returned Int.
     */
    override suspend fun deletePaidOrder(orderId: String): Int =
        callOrEnqueue("deletePaidOrder", JSONObject().put("orderId", orderId), orderId, { parseRows(it) }) {
            super.deletePaidOrder(orderId)
        }

    override suspend fun refundOrderWithStock(orderId: String, refundedBy: String, reason: String): Int =
        callOrEnqueue(
            "refundOrderWithStock",
            JSONObject().put("orderId", orderId).put("refundedBy", refundedBy).put("reason", reason),
            orderId,
            { refundOrderWithStockParse(it) },
        ) { super.refundOrderWithStock(orderId, refundedBy, reason) }

}
