/*
 * A key function that maps every category row to null.
 */
package com.example.restaurantpos.ui

private object CategoryItemsNullKeyA : (CategoryRow) -> Any? {
    override fun invoke(item: CategoryRow): Any? = null
}
