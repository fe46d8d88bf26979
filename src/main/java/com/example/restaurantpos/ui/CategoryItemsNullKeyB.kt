/*
 * A key function that returns null for any category row.
 */
package com.example.restaurantpos.ui

private object CategoryItemsNullKeyB : (CategoryRow) -> Any? {
    override fun invoke(item: CategoryRow): Any? = null
}
