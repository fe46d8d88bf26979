/*
 * Holds the current customer-display state in one process-wide StateFlow. update() pushes a new
 * value, collectors observe state, and current() reads the latest value without collecting.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 主机 + 客显同进程时用的"内存广播"，主机推、客显观察。
 * 单进程内有效。
 */
object CustomerDisplayHub {
    private val _state = MutableStateFlow(CustomerDisplayState())
    val state: StateFlow<CustomerDisplayState> = _state.asStateFlow()

    fun update(newState: CustomerDisplayState) { _state.value = newState }
    fun current(): CustomerDisplayState = _state.value

    /** Returns a finished sale's screen to the welcome screen once it has shown for a minute. */
    fun maybeAutoClear() {
        val s = _state.value
        if (s.mode == CustomerDisplayMode.COMPLETED && System.currentTimeMillis() - s.timestamp > 60_000) {
            _state.value = CustomerDisplayState(storeName = s.storeName, welcomeMessage = s.welcomeMessage, notice = s.notice)
        }
    }
}
