/*
 * A stateless singleton: the argument is never read, so all callers share one instance.
 */
package com.example.restaurantpos.ui

/**
 * Default per-item callback for the chip list's lazy items: yields null for
 * every item.
 */
object KitchenItemsNoKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
