/*
 * Sends order writes and queries to a host as named actions with JSON parameters, each paired with
 * the inherited PosRepository behavior. Write methods serialize their arguments through
 * HostActionProtocol and give callOrEnqueue the action name, the parameters, an order id, a reply
 * parser and a block that runs the base method with the same arguments. Read methods give
 * callOrFallback a parser that turns the reply into domain objects and a block that calls the base
 * query.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.Payment
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.SplitCheck
import org.json.JSONObject

/**
 * Only the three writes and four reads below are overridden, so every other PosRepository member
 * keeps its base behavior.
 */
class RemotePosRepository : PosRepository() {

    override suspend fun commitOrder(
        order: Order,
        items: List<OrderItem>,
        payments: List<Payment>,
        stockMultiplier: Int,
        tableUpdate: Pair<String, String>?,
        customer: Customer?
    ) {
        // An absent tableUpdate or customer is written as JSONObject.NULL, because org.json
        // removes the key when put gets a Kotlin null, so the host always receives every field.
        val params = JSONObject().apply {
            put("order", HostActionProtocol.orderToJson(order))
            put("items", HostActionProtocol.orderItemsToJson(items))
            put("payments", HostActionProtocol.paymentsToJson(payments))
            put("stockMultiplier", stockMultiplier)
            put("tableUpdate", HostActionProtocol.pairToJson(tableUpdate) ?: JSONObject.NULL)
            put("customer", customer?.let { HostActionProtocol.customerToJson(it) } ?: JSONObject.NULL)
        }
        // The parser returns Unit because this method returns nothing from the reply; order.id is
        // the id passed along with the action.
        callOrEnqueue("commitOrder", params, order.id, { Unit }) {
            super.commitOrder(order, items, payments, stockMultiplier, tableUpdate, customer)
        }
    }

    override suspend fun commitOrderEdit(
        order: Order,
        items: List<OrderItem>,
        payments: List<Payment>,
        stockDeltas: List<Pair<String, Int>>,
        tableUpdate: Pair<String, String>?,
        customer: Customer?
    ) {
        val params = JSONObject().apply {
            put("order", HostActionProtocol.orderToJson(order))
            put("items", HostActionProtocol.orderItemsToJson(items))
            put("payments", HostActionProtocol.paymentsToJson(payments))
            // Unlike commitOrder, an edit sends one stock delta per pair instead of a single
            // multiplier.
            put("stockDeltas", HostActionProtocol.stockDeltasToJson(stockDeltas))
            put("tableUpdate", HostActionProtocol.pairToJson(tableUpdate) ?: JSONObject.NULL)
            put("customer", customer?.let { HostActionProtocol.customerToJson(it) } ?: JSONObject.NULL)
        }
        callOrEnqueue("commitOrderEdit", params, order.id, { Unit }) {
            super.commitOrderEdit(order, items, payments, stockDeltas, tableUpdate, customer)
        }
    }

    override suspend fun splitTicket(
        checks: List<SplitCheck>,
        originalId: String?,
        decrementStock: Boolean,
        occupyTable: String?
    ) {
        val params = JSONObject().apply {
            put("checks", HostActionProtocol.splitChecksToJson(checks))
            put("originalId", originalId ?: JSONObject.NULL)
            put("decrementStock", decrementStock)
            put("occupyTable", occupyTable ?: JSONObject.NULL)
        }
        // Uses originalId when given, otherwise the first check's order id, otherwise an empty
        // string when checks is empty; for example, a null originalId with checks [A, B] yields
        // A's order id.
        val orderId = originalId ?: checks.firstOrNull()?.order?.id.orEmpty()
        callOrEnqueue("splitTicket", params, orderId, { Unit }) {
            super.splitTicket(checks, originalId, decrementStock, occupyTable)
        }
    }

    // --- Lectura: se consulta al host, con la implementación base como respaldo.
    override suspend fun getPayments(orderId: String): List<Payment> {
        return callOrFallback(
            "getPayments",
            JSONObject().put("orderId", orderId),
            { HostActionProtocol.paymentsFromJson(asArr(it)) }
        ) { super.getPayments(orderId) }
    }

    override suspend fun getOrder(id: String): Order? {
        // The parser maps a JSON null reply to a null Order and parses only non-null replies as an
        // order object.
        return callOrFallback(
            "getOrder",
            JSONObject().put("id", id),
            { if (isNullNode(it)) null else HostActionProtocol.orderFromJson(asObj(it)) }
        ) { super.getOrder(id) }
    }

    override suspend fun getItemsForOrder(orderId: String): List<OrderItem> {
        return callOrFallback(
            "getItemsForOrder",
            JSONObject().put("orderId", orderId),
            { HostActionProtocol.orderItemsFromJson(asArr(it)) }
        ) { super.getItemsForOrder(orderId) }
    }

    override suspend fun getTransactionHistory(startMillis: Long?, limit: Int): List<Order> {
        // A null startMillis is sent as JSON null so the key is kept, while limit is passed
        // through unchanged.
        val params = JSONObject().apply {
            put("startMillis", startMillis ?: JSONObject.NULL)
            put("limit", limit)
        }
        return callOrFallback(
            "getTransactionHistory",
            params,
            { HostActionProtocol.ordersFromJson(asArr(it)) }
        ) { super.getTransactionHistory(startMillis, limit) }
    }

}
