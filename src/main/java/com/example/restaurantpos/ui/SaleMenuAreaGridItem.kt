/*
 * Draws one menu item card in a lazy grid by index. Tapping writes the item into the shared
 * pendingItem state, and long-pressing writes it into quickActionItem, leaving other code to act
 * on either. Images show only when both showImages and the design's hero-image option are true.
 */
package com.example.restaurantpos.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.PosSettings

internal class SaleMenuAreaGridItem(
    private val items: List<MenuItem>,
    private val context: Context,
    private val showImages: Boolean,
    private val design: PosDesignTokens,
    private val settingsState: State<PosSettings>,
    private val pendingItem: MutableState<MenuItem?>,
    private val quickActionItem: MutableState<MenuItem?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Reading settingsState.value during composition subscribes this card to settings changes,
        // so it recomposes when they change.
        val settings = settingsState.value
        val onOpen = remember(item, context) { { pendingItem.value = item } }
        val onLongPress = remember(item) { { quickActionItem.value = item } }
        MenuItemCard(item, settings, onOpen, onLongPress, showImages && design.showItemHeroImage)
    }
}
