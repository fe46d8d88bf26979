package com.example.restaurantpos.ui

import android.os.Looper
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.printToString
import org.robolectric.Shadows.shadowOf

/**
 * Idles the main looper and compose until [done] holds, at most [tries] times 20 ms apart; fails with the screen's tree.
 * Each try also runs what is queued on the test clock's dispatcher without moving its time: a coroutine of a composition
 * set by the rule that resumes from another thread waits there, and waitForIdle only runs it when a frame is due.
 */
internal fun ComposeTestRule.settleUntil(tries: Int, done: () -> Boolean) {
    repeat(tries) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        mainClock.advanceTimeBy(0, ignoreFrameDuration = true)
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("not settled: " + onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
}
