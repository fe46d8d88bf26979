package com.example.restaurantpos.ui

import androidx.compose.runtime.Composable

@Composable
fun SaleScreen(vm: PosViewModel, onNavigate: (PosRoute) -> Unit) {
    DestinationLabel(PosRoute.Sale)
}
