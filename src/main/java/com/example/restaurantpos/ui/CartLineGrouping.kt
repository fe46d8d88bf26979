/*
 * Groups cart lines by their item's id, so lines for the same item aggregate together through
 * Grouping operations.
 */
package com.example.restaurantpos.ui

import kotlin.collections.Grouping

class CartLineGrouping(private val source: Iterable<CartLine>) : Grouping<CartLine, Any?> {
    override fun sourceIterator(): Iterator<CartLine> = source.iterator()
    override fun keyOf(element: CartLine): Any? = element.item.id
}
