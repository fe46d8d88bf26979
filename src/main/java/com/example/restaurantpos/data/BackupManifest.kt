/*
 * Metadata stored with a backup; the counts default to -1 when unknown.
 */
package com.example.restaurantpos.data

data class BackupManifest(
    val appId: String,
    val versionCode: Int,
    val versionName: String,
    val dbVersion: Int,
    val exportedAt: String,
    val deviceModel: String,
    val ordersCount: Int = -1,
    val itemsCount: Int = -1,
    val term: Long = 0L,
    val hostName: String = "",
)
