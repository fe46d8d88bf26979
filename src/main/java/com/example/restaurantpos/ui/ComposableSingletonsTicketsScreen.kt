/*
 * Holds the fixed contents of the tickets screen's buttons, search field label and icons as
 * top-level composable lambdas, so each is created once when the file's values are initialized and
 * then shared. Lambdas with a RowScope receiver fit a Row-scoped content slot such as a Material3
 * button's, while the plain () -> Unit ones fit label and icon slots.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The icon has no content description because the text beside it names the action, and maxLines =
 * 1 with ellipsis keeps the label on one line in a narrow button.
 */
internal val historyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.History, null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text(tr("History"), overflow = TextOverflow.Ellipsis, maxLines = 1)
}

internal val searchOpenTicketsLabel: @Composable () -> Unit = {
    Text(tr("Search open tickets"))
}

/**
 * No content description, so accessibility services skip this icon.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, null)
}

/**
 * Unlike the search icon, this one carries a description, because no visible text names the clear
 * action.
 */
internal val clearIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, tr("Clear"))
}

internal val mergeSelectedButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Merge selected (into first)"))
}

internal val clearSelectionButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Clear selection"))
}

internal val deliveredCashButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Delivered + cash"), fontWeight = FontWeight.Bold, maxLines = 1)
}

internal val recallButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Recall"), fontWeight = FontWeight.Bold, maxLines = 1)
}

/**
 * The emoji is joined outside the tr call, so tr receives only "Fire (All)".
 */
internal val fireAllButtonContent: @Composable RowScope.() -> Unit = {
    Text("🔥 " + tr("Fire (All)"), style = MaterialTheme.typography.labelMedium)
}

internal val kitchenButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Kitchen"), style = MaterialTheme.typography.labelMedium)
}

internal val transferButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Transfer"), style = MaterialTheme.typography.labelMedium)
}

internal val voidButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Void"), style = MaterialTheme.typography.labelMedium)
}

internal val voidReasonNoteLabel: @Composable () -> Unit = {
    Text(tr("Specify void reason note"))
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Cancel"))
}

/**
 * Same text as voidButtonContent but in the default text style rather than labelMedium.
 */
internal val voidConfirmButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Void"))
}
