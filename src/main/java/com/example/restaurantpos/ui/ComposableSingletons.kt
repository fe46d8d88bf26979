/*
 * Holds every fixed icon and text slot of the order history screen as a composable lambda stored
 * in a singleton field. Each lambda is built once when the object initializes and the same
 * instance is handed out every time, so callers pass identical slot objects on each recomposition.
 * The lambdas take no parameters and read no state. The only varying input is the string each one
 * passes through tr.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Static icon and label contents used by the order history screen. */
internal object ComposableSingletons {
    /**
     * closeIcon and dialogCloseIcon draw the same Close icon with the same description but are
     * separate instances. Editing one does not change the other.
     */
    internal val closeIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Filled.Close, contentDescription = tr("Close")) }
    internal val exportIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Filled.Share, contentDescription = tr("Export")) }
    internal val refreshIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Filled.Refresh, contentDescription = tr("Refresh")) }
    /**
     * The description is null, so accessibility services treat this magnifier as decoration. The
     * field's meaning comes from the placeholder text instead.
     */
    internal val searchIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Filled.Search, contentDescription = null) }
    internal val clearSearchIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Filled.Close, contentDescription = tr("Clear")) }
    internal val dateFilterIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Filled.CalendarMonth, contentDescription = tr("Filter by date")) }
    /**
     * The hint is long, so it is kept to one line with an ellipsis. A narrow search field
     * truncates the hint instead of growing taller.
     */
    internal val searchPlaceholder: @Composable (() -> Unit) = { Text(tr("Search order ID, date (yyyy-MM-dd), or customer…"), maxLines = 1, overflow = TextOverflow.Ellipsis) }
    /**
     * Tab icons are fixed at 18dp and carry no description, because the matching label beside each
     * one already names the tab.
     */
    internal val transactionsTabIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.AutoMirrored.Filled.ReceiptLong, contentDescription = null, modifier = Modifier.size(18.dp)) }
    internal val transactionsTabLabel: @Composable (() -> Unit) = { Text(tr("Transactions"), maxLines = 1, overflow = TextOverflow.Ellipsis) }
    internal val dashboardTabIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Filled.BarChart, contentDescription = null, modifier = Modifier.size(18.dp)) }
    internal val dashboardTabLabel: @Composable (() -> Unit) = { Text(tr("Dashboard"), maxLines = 1, overflow = TextOverflow.Ellipsis) }
    /**
     * The RowScope receiver matches the content slot type of Material3 buttons such as TextButton,
     * so these can be passed directly as button content.
     */
    internal val applyLabel: @Composable (RowScope.() -> Unit) = { Text(tr("Apply")) }
    internal val cancelLabel: @Composable (RowScope.() -> Unit) = { Text(tr("Cancel")) }
    internal val exportDialogTitle: @Composable (() -> Unit) = { Text(tr("Export Order History"), fontWeight = FontWeight.Bold) }
    /**
     * The layout is an 18dp icon, then a 6dp spacer, then the label. This puts 24dp of fixed width
     * before the text, and the same spacing is reused by the other icon buttons below.
     */
    internal val shareFileButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(tr("Share File"))
    }
    /**
     * This label ellipsizes because the button may sit in a dialog row beside another button,
     * where the text could otherwise wrap.
     */
    internal val saveToDeviceButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Filled.Download, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(tr("Save to Device"), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    /**
     * This is a separate instance from cancelLabel even though its content is identical.
     */
    internal val exportCancelLabel: @Composable (RowScope.() -> Unit) = { Text(tr("Cancel")) }
    internal val dialogCloseIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Filled.Close, contentDescription = tr("Close")) }
    internal val dialogCloseLabel: @Composable (RowScope.() -> Unit) = { Text(tr("Close"), maxLines = 1, overflow = TextOverflow.Ellipsis) }
    internal val viewReceiptButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ReceiptLong, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(tr("View Receipt"), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    /**
     * This uses the same icon-spacer-label layout as viewReceiptButtonContent, with only the icon
     * and text changed.
     */
    internal val reprintReceiptButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Filled.Print, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(tr("Reprint Receipt"), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
