/*
 * Returns null for every item, so no item gets a content type.
 */
package com.example.restaurantpos.ui

/** Default content type lambda: no item has a content type. */
internal object TablePickerNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
