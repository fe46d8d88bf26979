package com.example.restaurantpos.data

/** One measured signal. `level` is its severity; `detail` is the human string. */
data class HealthSignal(val key: String, val level: HealthLevel, val detail: String = "")
