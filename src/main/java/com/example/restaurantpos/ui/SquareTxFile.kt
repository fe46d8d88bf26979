/*
 * Pairs a content Uri with its file name; visible only within this file.
 */
package com.example.restaurantpos.ui

import android.net.Uri

private data class SquareTxFile(val uri: Uri, val name: String)
