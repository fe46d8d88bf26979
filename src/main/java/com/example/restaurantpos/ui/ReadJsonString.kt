/*
 * Reads all the content behind a Uri as UTF-8 text, or returns null when no stream opens.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri

import java.io.InputStreamReader

import kotlin.io.buffered
import kotlin.io.readText
import kotlin.io.use
import kotlin.text.Charsets

internal suspend fun readJsonString(context: Context, uri: Uri): String? {
    val stream = context.contentResolver.openInputStream(uri) ?: return null
    // use closes the stream even when reading throws.
    return stream.use { input ->
        InputStreamReader(input, Charsets.UTF_8).buffered().readText()
    }
}
