/*
 * Passes the folder straight to listSquareTxFiles and returns its list unchanged.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri

internal suspend fun listBackupFiles(context: Context, folderUri: Uri): List<SquareTxFile> {
    return listSquareTxFiles(context, folderUri)
}
