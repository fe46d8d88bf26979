/*
 * Invoking the action suspends on deleteCategory with the target first and the destination second,
 * both fixed at construction.
 */
package com.example.restaurantpos.ui

import kotlinx.coroutines.CoroutineScope

// Deletes a category, handing its items over to the destination category.
internal class DeleteCategoryIntoAction(
    private val model: PosViewModel,
    private val target: String,
    private val dest: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.deleteCategory(target, dest)
    }
}
