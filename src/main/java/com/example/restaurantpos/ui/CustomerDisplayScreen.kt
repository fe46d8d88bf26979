/*
 * The customer-facing display: the welcome message while idle, the items and totals while ordering
 * and paying, and the receipt summary with thanks once paid. Reads CustomerDisplayHub's state and
 * returns to idle through its auto-clear.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.restaurantpos.data.CustomerDisplayHub
import com.example.restaurantpos.data.CustomerDisplayItem
import com.example.restaurantpos.data.CustomerDisplayMode
import kotlinx.coroutines.delay

/**
 * Converts integer cents to dollars before formatting: 1250 becomes 12.5, and negative amounts
 * stay negative.
 */
private fun cents(c: Long): String = formatUsd(c / 100.0)

@Composable
fun CustomerDisplayScreen() {
    // This is a delegated read, so every access, including the one inside the effect below, sees
    // the hub's latest state.
    val s by CustomerDisplayHub.state.collectAsState()
    // The effect is keyed on mode and timestamp, so a new completed state restarts the wait from
    // zero. While the mode is COMPLETED, it calls maybeAutoClear every 5 seconds; the loop ends
    // once the mode changes.
    LaunchedEffect(s.mode, s.timestamp) {
        while (s.mode == CustomerDisplayMode.COMPLETED) { delay(5_000); CustomerDisplayHub.maybeAutoClear() }
    }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (s.storeName.isNotBlank()) Text(s.storeName, style = MaterialTheme.typography.headlineSmall)
            if (s.notice.isNotBlank()) Text(s.notice)
            // Returns early from the Column, so the idle screen shows only the store name, the
            // notice and the welcome text.
            if (s.mode == CustomerDisplayMode.WELCOME) {
                Text(tr(s.welcomeMessage), style = MaterialTheme.typography.displaySmall)
                return@Column
            }
            // The phone and points parts fall back to empty text, so a customer with only a name
            // still gets a line.
            s.customerName?.let { name -> Text("$name ${s.customerPhoneMasked.orEmpty()}  ${s.customerPoints?.let { "⭐ $it" }.orEmpty()}") }
            LazyColumn(Modifier.weight(1f)) {
                val content = OrderingViewItemsContent(s.items)
                // No item keys are given. Each row's content type comes from
                // OrderingViewItemsContentTypeAt, and OrderingViewItemsContent draws the row at
                // its index.
                items(s.items.size, null, OrderingViewItemsContentTypeAt({ null }, s.items)) { content(this, it) }
            }
            TotalRow(tr("Subtotal"), s.subtotalCents)
            // Both discounts are summed into one negative row: 200 plus 100 cents is shown as
            // cents(-300), which is -3.0 dollars.
            if (s.discountCents + s.loyaltyDiscountCents > 0) TotalRow(tr("Discount"), -(s.discountCents + s.loyaltyDiscountCents))
            TotalRow(tr("Tax"), s.taxCents)
            if (s.tipCents > 0) TotalRow(tr("Tip"), s.tipCents)
            TotalRow(tr("Total"), s.totalCents)
            // Change appears only when it is non-null, and the points balance only when it is
            // above zero.
            if (s.mode == CustomerDisplayMode.COMPLETED) {
                s.changeCents?.let { TotalRow(tr("Change"), it) }
                s.newPointsBalance?.takeIf { it > 0 }?.let { Text("⭐ $it") }
                Text(tr("Thank you for dining with us!"), style = MaterialTheme.typography.headlineSmall)
            }
        }
    }
}

@Composable
private fun TotalRow(label: String, cents: Long) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text(label); Text(cents(cents)) }
}

@Composable
fun CustomerItemRow(item: CustomerDisplayItem) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("${item.quantity} × ${item.name}")
            // A non-blank formattedPrice takes priority; otherwise the item's total in cents is
            // formatted here.
            Text(item.formattedPrice.ifBlank { cents(item.totalPriceCents) })
        }
        item.modifiers.forEach { Text("  + $it", style = MaterialTheme.typography.bodySmall) }
        if (item.note.isNotBlank()) Text("  ${item.note}", style = MaterialTheme.typography.bodySmall)
    }
}
