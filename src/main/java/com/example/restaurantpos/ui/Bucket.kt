/*
 * Names a labelled range bounded by start and end values.
 */
package com.example.restaurantpos.ui

data class Bucket(val label: String, val start: Long, val end: Long)
