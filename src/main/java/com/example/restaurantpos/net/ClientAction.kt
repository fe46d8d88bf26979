/*
 * Defines the fixed set of serializable actions a client can send, each a data class under one
 * sealed type.
 */
package com.example.restaurantpos.net

import kotlinx.serialization.Serializable

/**
 * Because the class is sealed, kotlinx.serialization can encode any subclass polymorphically and
 * tag it with its type.
 */
@Serializable
sealed class ClientAction {
    @Serializable
    data class Hello(val deviceName: String, val term: Long = 0) : ClientAction()
    @Serializable
    data class NewTicket(val table: String, val orderType: String) : ClientAction()
    @Serializable
    data class AddItem(val ticketId: String, val menuItemId: String, val qty: Int) : ClientAction()
    @Serializable
    data class RemoveItem(val ticketId: String, val menuItemId: String) : ClientAction()
    @Serializable
    data class Pay(val ticketId: String, val method: String, val amount: Double) : ClientAction()
}
