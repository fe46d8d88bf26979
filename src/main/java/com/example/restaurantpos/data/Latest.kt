package com.example.restaurantpos.data

/**
 * Informations sur la dernière version disponible.
 *
 *  - url : URL de téléchargement.
 *  - sha256 : empreinte SHA-256 attendue, vide par défaut.
 */
data class Latest(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String = ""
)
