/*
 * Downloads the given update and launches the install only if the download returns a file; a null
 * result does nothing.
 */
package com.example.restaurantpos.ui

import android.content.Context
import com.example.restaurantpos.data.AppUpdater
import com.example.restaurantpos.data.Latest

fun installLatestUpdate(
    appContext: Context,
    latestUpd: Latest
) {
    AppUpdater.downloadUpdate(appContext, latestUpd)?.let { apk ->
        AppUpdater.launchInstall(appContext, apk, latestUpd.versionName, latestUpd.versionCode)
    }
}
