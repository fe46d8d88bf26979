/*
 * Pairs an order with its items and derives kitchen progress from each item's kitchenDone flag,
 * recomputed on every read.
 */
package com.example.restaurantpos.data

/**
 * Ticket cuisine : une commande et ses articles.
 *
 *  - doneCount : nombre d'articles marqués terminés en cuisine.
 *  - allDone : vrai si le ticket a des articles et qu'ils sont tous terminés.
 */
data class KitchenTicket(
    val order: Order,
    val items: List<OrderItem>
) {
    val doneCount: Int get() = items.count { it.kitchenDone }
    /**
     * The isNotEmpty check is needed because all() returns true for an empty list.
     */
    val allDone: Boolean get() = items.isNotEmpty() && items.all { it.kitchenDone }
}
