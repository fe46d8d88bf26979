/*
 * Groups order items by menuItemId, so Kotlin Grouping operations such as eachCount or fold work
 * per menu item.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.OrderItem
import kotlin.collections.Grouping

class OrderItemGrouping(private val source: Iterable<OrderItem>) : Grouping<OrderItem, Any?> {
    override fun sourceIterator(): Iterator<OrderItem> = source.iterator()
    override fun keyOf(element: OrderItem): Any? = element.menuItemId
}
