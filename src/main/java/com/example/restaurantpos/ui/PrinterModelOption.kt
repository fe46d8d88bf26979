/*
 * Holds a selectable printer model's id, display label and description.
 */
package com.example.restaurantpos.ui

data class PrinterModelOption(val id: String, val label: String, val desc: String)
