/*
 * Adapts a per-row key function into a lookup by index into items.
 */
package com.example.restaurantpos.ui

private class CategoryItemsKeyA(
    private val key: (CategoryRow) -> Any,
    private val items: List<CategoryRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
