package com.example.restaurantpos.data

import kotlinx.serialization.Serializable

/**
 * Station d'impression cuisine associée à une imprimante.
 *
 * @property paperWidthMm Largeur du papier en millimètres. Par défaut 80 mm.
 *
 * @property printerLanguage Langage de l'imprimante, `"escpos"` par défaut.
 *
 * @property enabled Indique si la station est active. Par défaut `true`.
 */
@Serializable
data class KitchenPrinterStation(
    val id: String,
    val name: String,
    val printerKey: String,
    val paperWidthMm: Int = 80,
    val printerLanguage: String = "escpos",
    val enabled: Boolean = true
)
