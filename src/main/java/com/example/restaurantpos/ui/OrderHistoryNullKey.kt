/*
 * A key function that ignores its item and always returns null.
 */
package com.example.restaurantpos.ui

internal object OrderHistoryNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
