/*
 * Turns an index into its item's key; an out-of-range index throws.
 */
package com.example.restaurantpos.ui

private class ItemsKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
