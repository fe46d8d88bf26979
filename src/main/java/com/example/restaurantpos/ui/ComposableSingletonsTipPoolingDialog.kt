/*
 * Holds fixed composable lambdas for a tip pooling dialog's buttons, close icon, amount prefix and
 * notice card, kept as top-level values so each lambda instance is created once and reused as slot
 * content.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * In a RowScope the icon, the 6 dp spacer and the label sit side by side, and the icon's content
 * description is null because the label already names the button.
 */
internal val printTipReportButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Print,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(tr("Print Tip Report"))
}

internal val closeButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("Close"))
}

/**
 * Here the tr result is the icon's content description, since no visible text accompanies it.
 */
internal val closeIconContent: @Composable () -> Unit = {
    Icon(Icons.Default.Close, tr("Close"))
}

// Currency prefix shown in the amount field
internal val dollarPrefixContent: @Composable () -> Unit = {
    Text("\$")
}

/**
 * The notice is padded by 10 dp and uses a fixed ARGB color rather than a theme color, while its
 * typography still comes from MaterialTheme.
 */
internal val flsaNoticeCardContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "ℹ️ ${tr("US FLSA compliant: Managers and Owners are excluded from the tip pool by default. Toggle checkbox to adjust.")}",
        modifier = Modifier.padding(10.dp),
        color = Color(0xFF166534),
        style = MaterialTheme.typography.bodySmall
    )
}
