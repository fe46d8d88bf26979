/*
 * A key function that ignores its argument and always returns null.
 */
package com.example.restaurantpos.ui

internal object SaleMenuAreaNullKey {
    operator fun invoke(item: Any?): Any? = null
}
