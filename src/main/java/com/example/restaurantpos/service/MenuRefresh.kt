/*
 * Counter flow whose value only ever grows, so collectors see every bump as a change.
 */
package com.example.restaurantpos.service

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * In-process "the menu changed" signal: bumped so open menu screens can re-read the local catalog.
 */
object MenuRefresh {
    val version = MutableStateFlow(0)

    fun bump() {
        version.value = version.value + 1
    }
}
