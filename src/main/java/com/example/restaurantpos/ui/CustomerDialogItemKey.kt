/*
 * Maps a lazy-list index to a key by applying key to items[index].
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.Customer

internal class CustomerDialogItemKey(
    private val key: (Customer) -> Any,
    private val items: List<Customer>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
