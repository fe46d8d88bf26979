package com.example.restaurantpos.ui

/** Translates [key] through [T]. */
fun tr(key: String): String = T.tr(key)
