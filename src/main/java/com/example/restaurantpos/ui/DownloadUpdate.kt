/*
 * Downloads the release's update package, turning a null download or verification result into a
 * failed Result with a message.
 */
package com.example.restaurantpos.ui

import android.content.Context
import com.example.restaurantpos.data.AppUpdater
import com.example.restaurantpos.data.Latest
import java.io.File

internal suspend fun downloadUpdate(context: Context, latest: Latest): Result<File> = runCatching {
    AppUpdater.downloadUpdate(context, latest)
        ?: error("Failed to download or verify update package")
}
