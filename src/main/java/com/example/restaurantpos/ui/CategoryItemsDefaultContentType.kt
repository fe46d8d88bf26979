/*
 * A shared function object that returns null as the content type for any item.
 */
package com.example.restaurantpos.ui

/**
 * Default `contentType` for category rows: every item maps to no content type.
 */
object CategoryItemsDefaultContentType : (Any?) -> Void? {

    override fun invoke(item: Any?): Void? = null
}
