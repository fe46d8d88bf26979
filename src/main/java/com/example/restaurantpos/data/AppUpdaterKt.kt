/*
 * Exposes AppUpdater's parsing and update check as top-level functions under the JVM class name
 * AppUpdaterKt.
 */
@file:JvmName("AppUpdaterKt")

package com.example.restaurantpos.data

// Funciones top-level que delegan en AppUpdater.

fun parseLatest(text: String): Latest? = AppUpdater.parseLatest(text)

fun shouldUpdate(currentCode: Int, latest: Latest?): Boolean = AppUpdater.shouldUpdate(currentCode, latest)
