/*
 * Content-type function that gives every list index the same null type.
 */
package com.example.restaurantpos.ui

internal object LineEditItemNoContentType : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        null
}
