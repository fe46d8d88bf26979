/*
 * Sends BOOT_COMPLETED to BootReceiver and checks that MainActivity is always launched. It then
 * collects every service the receiver started. With default settings no service starts. With a
 * site URL, publish key and host mode saved, OnlineOrderService and then HostModeService start, in
 * that order.
 */
package com.example.restaurantpos.service

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.example.restaurantpos.MainActivity
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.SettingsStore
import com.example.restaurantpos.net.HostModeService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BootReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Context>() as Application

    /**
     * Each boot asserts the activity launch, then drains the started-service queue.
     */
    private fun boot(): List<String?> {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // nextStartedService consumes one entry and gives null once empty, which ends the
        // sequence; so each boot() returns only that boot's services, in start order.
        return generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
    }

    @Test fun bootStartsOnlyTheServicesTheSettingsAskFor() {
        assertEquals(emptyList<String>(), boot())
        SettingsStore(app).save(PosSettings(siteUrl = "http://127.0.0.1:9", sitePublishKey = "k", hostModeEnabled = true, hostModePin = "1234"))
        assertEquals(listOf(OnlineOrderService::class.java.name, HostModeService::class.java.name), boot())
    }
}
