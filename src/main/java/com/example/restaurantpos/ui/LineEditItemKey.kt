/*
 * Maps a list index to a key via key(items[index]).
 */
package com.example.restaurantpos.ui

internal class LineEditItemKey(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
