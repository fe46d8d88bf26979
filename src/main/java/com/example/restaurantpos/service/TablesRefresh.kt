/*
 * Incrementing always yields a new value, since StateFlow ignores assignments equal to its current
 * one.
 */
package com.example.restaurantpos.service

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * In-process "the table layout changed" signal: bumped so screens showing tables can re-read them.
 */
object TablesRefresh {
    val version = MutableStateFlow(0)

    fun bump() {
        version.value = version.value + 1
    }
}
