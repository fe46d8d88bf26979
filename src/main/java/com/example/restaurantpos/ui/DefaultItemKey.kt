/*
 * A key function that returns null for any item.
 */
package com.example.restaurantpos.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
