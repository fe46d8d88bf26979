/*
 * A function object that ignores its argument and always returns null.
 */
package com.example.restaurantpos.ui

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
