/*
 * Provides the kitchen screen's fixed button labels and badges as top-level composable lambdas
 * that callers pass into slots instead of building new lambdas on each recomposition. Button
 * labels take RowScope as receiver to fit a Button content slot, while badges take no receiver.
 * Most pass their text through tr; the warning badge shows only a symbol.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The type is inferred with no receiver, so this fits any slot taking a plain composable.
 */
internal val warningBadgeLabel =
  @Composable { Text(text = "⚠️", modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
      fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
}

internal val fireAllButtonLabel:
  @Composable
 RowScope.() -> Unit = { Text(text = ("🔥 " + tr("Fire (All)")), fontWeight =
      FontWeight.Bold, style = MaterialTheme.typography.labelMedium) }

internal val printButtonLabel:
  @Composable RowScope.() -> Unit =
 { Text(text = tr("Print"), style = MaterialTheme.typography.labelMedium) }

internal val bumpAllButtonLabel:
  @Composable RowScope.() -> Unit = { Text(text = tr("Bump (All)"), fontWeight =
      FontWeight.Bold, style = MaterialTheme.typography.labelMedium) }

internal val undoAllButtonLabel:
  @Composable RowScope.() -> Unit = { Text(text = tr("Undo All"), style =
      MaterialTheme.typography.labelMedium) }

/**
 * The HELD and HOLD badges share colour, padding and weight and differ only in their text.
 */
internal val heldBadgeLabel:
  @Composable
 () -> Unit = { Text(text = ("⏸️ " + tr("HELD")), modifier = Modifier.padding(horizontal
      = 6.dp, vertical = 2.dp), color = Color(0xFFBF360C), fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.labelSmall) }

/**
 * Takes its colour from the theme rather than a fixed value, so it follows the active colour
 * scheme.
 */
internal val doneBadgeLabel:
  @Composable
 () -> Unit = { Text(text = ("✓ " + tr("DONE")), modifier = Modifier.padding(horizontal =
      6.dp, vertical = 2.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight =
      FontWeight.Bold, style = MaterialTheme.typography.labelSmall) }

internal val holdBadgeLabel:
  @Composable
 () -> Unit = { Text(text = ("⏸️ " + tr("HOLD")), modifier = Modifier.padding(horizontal =
      6.dp, vertical = 2.dp), color = Color(0xFFBF360C), fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.labelSmall) }

internal val fireItemButtonLabel:
  @Composable
 RowScope.() -> Unit = { Text(text = ("🔥 " + tr("Fire item")), fontWeight =
      FontWeight.Bold, style = MaterialTheme.typography.labelSmall) }

/**
 * Uses titleMedium, a larger style than every other label here.
 */
internal val ticketCompletePrintButtonLabel
    : @Composable RowScope.() -> Unit = { Text(text = tr("Ticket complete — print"),
        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
