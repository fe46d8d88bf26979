package com.example.restaurantpos.ui

import androidx.compose.runtime.Composable

@Composable
fun ReportsScreen(vm: PosViewModel, onNavigate: (PosRoute) -> Unit) {
    DestinationLabel(PosRoute.Reports)
}
