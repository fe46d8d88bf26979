/*
 * Maps a list index to a content type, possibly null, via contentType(items[index]).
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.Customer

internal class CustomerDialogItemContentType(
    private val contentType: (Customer) -> Any?,
    private val items: List<Customer>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
