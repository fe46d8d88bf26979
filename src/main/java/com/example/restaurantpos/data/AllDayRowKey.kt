package com.example.restaurantpos.data

// Key para una fila del reporte (mesa + held + seat + modifiers).
internal data class AllDayRowKey(val table: String, val held: Boolean, val seat: Int, val modifiers: String)
