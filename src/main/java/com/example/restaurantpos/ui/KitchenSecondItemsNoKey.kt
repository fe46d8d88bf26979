/*
 * A stateless singleton: the argument is never read, so one instance serves every caller.
 */
package com.example.restaurantpos.ui

/**
 * Default per-item callback for the second lazy list: yields null for every item.
 */
object KitchenSecondItemsNoKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
