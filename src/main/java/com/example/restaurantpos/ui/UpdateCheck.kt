/*
 * Checks whether a newer release exists and returns any failure as a failed Result.
 */
package com.example.restaurantpos.ui

import android.content.Context
import com.example.restaurantpos.data.AppUpdater
import com.example.restaurantpos.data.Latest

internal suspend fun checkForUpdate(context: Context): Result<Latest?> = runCatching {
    val latest = AppUpdater.fetchLatest()
        ?: error("Failed to fetch update manifest")
    // The second part of the installed version is the integer version code.
    val installedVersionCode = AppUpdater.getInstalledVersion(context).second
    // A success holding null means no update is needed.
    if (AppUpdater.shouldUpdate(installedVersionCode, latest)) latest else null
}
