package com.example.restaurantpos.ui

import androidx.compose.runtime.Composable

@Composable
fun SettingsScreen(vm: PosViewModel, onNavigate: (PosRoute) -> Unit) {
    DestinationLabel(PosRoute.Settings)
}
