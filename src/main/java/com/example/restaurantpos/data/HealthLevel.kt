package com.example.restaurantpos.data

/** Severity of a health signal. */
enum class HealthLevel { OK, WARN, CRIT, UNKNOWN }
