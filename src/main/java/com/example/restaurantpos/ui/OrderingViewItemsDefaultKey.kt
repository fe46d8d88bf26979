/*
 * Key selector that maps every item to null, whatever its value.
 */
package com.example.restaurantpos.ui

object OrderingViewItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
