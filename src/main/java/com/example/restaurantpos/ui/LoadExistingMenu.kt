/*
 * Suspends while it fetches the full menu list from the view model's repository.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.MenuItem

internal suspend fun loadExistingMenu(vm: PosViewModel): List<MenuItem> = vm.repo.getMenu()
