/*
 * Maps a list index to the content type computed for that element.
 */
package com.example.restaurantpos.ui

 class ContentTypeProvider<T>(private val contentType: (T) -> Any?, private val items: List<T>) :
     (Int) -> Any? {
     override operator fun invoke(index: Int): Any? =
         contentType(items[index])
 }
