/*
 * Ignores its argument entirely, so calling it has no side effects.
 */
package com.example.restaurantpos.ui

// Default per-item lambda: yields no value for any item.
private object ItemsDefaultKeyLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
