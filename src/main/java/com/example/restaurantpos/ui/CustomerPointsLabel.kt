/*
 * Shows a customer's points as a small padded label, for example "⭐ 120" followed by the
 * translated "pts". Its colour is the one Material pairs with secondary-container surfaces.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.Customer

@Composable
internal fun CustomerPointsLabel(c: Customer) {
    Text(
        "⭐ ${c.points} ${tr("pts")}",
        modifier = Modifier
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        style = MaterialTheme.typography.labelSmall,
    )
}
