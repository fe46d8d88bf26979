/*
 * Pairs one label with its current and previous numeric values.
 */
package com.example.restaurantpos.ui

data class BucketValue(val label: String, val current: Double, val previous: Double)
