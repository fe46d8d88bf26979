/*
 * Copies settings emissions into the view model's settings state.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.PosSettings
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsCollector(private val vm: PosViewModel) : FlowCollector<PosSettings?> {
    override suspend fun emit(s: PosSettings?) {
        // Null emissions are dropped, and a value equal to the current settings is not reassigned.
        if (s != null && s != vm.settings.value) {
            vm.settings.value = s
        }
    }
}
