/*
 * Presentation window that renders the customer display screen with Compose on a secondary
 * display. Its ComposeView takes the host activity as lifecycle, view model store and saved-state
 * owner, each only if the activity implements that interface.
 */
package com.example.restaurantpos.ui

import android.app.Activity
import android.app.Presentation
import android.os.Bundle
import android.view.Display
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

class CustomerPresentation(
    private val outerActivity: Activity,
    display: Display,
) : Presentation(outerActivity, display) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view uses the presentation's own context, which belongs to the target display.
        val composeView = ComposeView(context)
        (outerActivity as? LifecycleOwner)?.let { composeView.setViewTreeLifecycleOwner(it) }
        (outerActivity as? ViewModelStoreOwner)?.let { composeView.setViewTreeViewModelStoreOwner(it) }
        (outerActivity as? SavedStateRegistryOwner)?.let { composeView.setViewTreeSavedStateRegistryOwner(it) }
        // The owners above are set before setContentView attaches the view, since ComposeView
        // looks them up when it attaches.
        composeView.setContent { CustomerDisplayScreen() }
        setContentView(composeView)
    }
}
