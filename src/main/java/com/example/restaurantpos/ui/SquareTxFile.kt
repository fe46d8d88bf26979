/*
 * Pairs a content Uri with its file name.
 */
package com.example.restaurantpos.ui

import android.net.Uri

internal data class SquareTxFile(val uri: Uri, val name: String)
