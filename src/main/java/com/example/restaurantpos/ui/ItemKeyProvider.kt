/*
 * Maps a list index to the key of that list element.
 */
package com.example.restaurantpos.ui

 class ItemKeyProvider<T>(private val key: (T) -> Any, private val items: List<T>) :
     (Int) -> Any {
     override operator fun invoke(index: Int): Any =
         key(items[index])
 }
