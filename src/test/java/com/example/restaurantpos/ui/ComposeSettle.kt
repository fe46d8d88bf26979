package com.example.restaurantpos.ui

import android.os.Looper
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.printToString
import org.robolectric.Shadows.shadowOf

/** Idles the main looper and compose until [done] holds, at most [tries] times 20 ms apart; fails with the screen's tree. */
internal fun ComposeTestRule.settleUntil(tries: Int, done: () -> Boolean) {
    repeat(tries) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("not settled: " + onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
}
