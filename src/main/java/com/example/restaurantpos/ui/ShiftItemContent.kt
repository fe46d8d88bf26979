/*
 * Renders each shift of a lazy list as a card: the index selects a shift, its close time is
 * formatted and its counted-minus-expected cash computed, and a bordered full-width card hands
 * these to ShiftCardContent together with the scope, repository and report state passed in.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.restaurantpos.data.DrawerShift
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.ShiftReport

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope

 class ShiftItemContent(
     private val items: List<DrawerShift>,
     private val scope: CoroutineScope,
     private val repo: PosRepository,
     private val shiftReportToShow: MutableState<ShiftReport?>,
 ) {
     @Composable
    fun LazyItemScope.invoke(index: Int) {
        val shift = items[index]
        // closedAt is read by Date as epoch milliseconds, and a new formatter is built on each
        // composition.
        val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(shift.closedAt))
        // Positive when more cash was counted than expected and negative when short, so 95.0
        // counted against 100.0 expected gives -5.0.
        val diff = shift.actualCash - shift.expectedCash

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = PosRadius.cardShape,
            colors = CardDefaults.cardColors(
                containerColor =MaterialTheme.colorScheme.surface
            ),
            border = androidx.compose.foundation.BorderStroke(1.dp, posHairlineColor()),
        ) {
            ShiftCardContent(
                shift = shift,
                dateStr = dateStr,
                diff = diff,
                scope = scope,
                repo = repo,
                shiftReportToShow = shiftReportToShow,
            )
        }
    }
}
