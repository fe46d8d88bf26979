package com.example.restaurantpos.ui

import androidx.compose.runtime.Composable

@Composable
fun KitchenScreen(vm: PosViewModel, onNavigate: (PosRoute) -> Unit) {
    DestinationLabel(PosRoute.Kitchen)
}
