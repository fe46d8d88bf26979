/*
 * Describes one outbox conflict, naming the order, reason and rerouted table.
 */
package com.example.restaurantpos.net

data class OutboxConflictNotice(
    val txId: String,
    val orderId: String,
    val reason: String,
    val originalTable: String,
    val reroutedTo: String,
    val message: String
)
