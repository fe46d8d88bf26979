/*
 * Keeps at most one customer presentation on a secondary display, and shows, moves or removes it
 * whenever the enabled flag or the set of displays changes. start registers the manager as a
 * display listener and stop unregisters it and dismisses the presentation. Every change ends in
 * updatePresentation, which either dismisses, keeps or replaces the current presentation.
 */
package com.example.restaurantpos.ui

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display

/**
 * Hosts the customer-facing screen on a secondary display when one is present.
 *
 * A dedicated presentation display is preferred; otherwise any display other than the
 * default one is used. The presentation follows display changes while the manager is enabled.
 */
class CustomerDisplayPresentationManager(
    private val activity: Activity,
) : DisplayManager.DisplayListener {

    private val displayManager =
        activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private var presentation: CustomerPresentation? = null
    private var enabled: Boolean = false

    /**
     * A null handler makes display callbacks run on the calling thread's looper.
     */
    fun start(enabled: Boolean) {
        this.enabled = enabled
        displayManager.registerDisplayListener(this, null)
        updatePresentation()
    }

    fun setEnabled(enabled: Boolean) {
        if (this.enabled != enabled) {
            this.enabled = enabled
            updatePresentation()
        }
    }

    fun stop() {
        displayManager.unregisterDisplayListener(this)
        dismissPresentation()
    }

    /** Dedicated presentation display when Android exposes one; otherwise the first non-default display. */
    fun getSecondaryDisplay(): Display? {
        val presentationDisplays =
            displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        if (presentationDisplays.isNotEmpty()) return presentationDisplays[0]

        return displayManager.displays.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
    }

    private fun updatePresentation() {
        // A finishing or destroyed activity can't host a presentation, so any one shown is
        // dismissed instead.
        if (!enabled || activity.isFinishing || activity.isDestroyed) {
            dismissPresentation()
            return
        }

        val display = getSecondaryDisplay()
        if (display == null) {
            dismissPresentation()
            return
        }

        // The current presentation is kept only if it already sits on the chosen display; for
        // example, display 2 shown and display 2 still chosen means nothing is rebuilt.
        val current = presentation
        if (current != null) {
            if (current.display?.displayId == display.displayId) return
        }

        // The old presentation goes first, so two never show at once.
        dismissPresentation()
        // show() may throw; presentation is assigned only after it succeeds.
        runCatching {
            CustomerPresentation(activity, display).also {
                it.show()
                presentation = it
            }
        }.onFailure {
            // A failure to show the customer display is ignored.
            presentation = null
        }
    }

    private fun dismissPresentation() {
        // Dismiss errors are swallowed and the reference is cleared either way.
        runCatching { presentation?.dismiss() }
        presentation = null
    }

    /**
     * Adding, removing or changing any display reruns the same decision.
     */
    override fun onDisplayAdded(displayId: Int) = updatePresentation()
    override fun onDisplayRemoved(displayId: Int) = updatePresentation()
    override fun onDisplayChanged(displayId: Int) = updatePresentation()
}
