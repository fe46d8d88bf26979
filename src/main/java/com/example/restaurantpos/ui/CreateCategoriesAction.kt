/*
 * Applies a menu import plan through the view model's repository in a fixed order: categories,
 * then items with any photos, then modifier groups, options and finally item-to-group links. It
 * returns the list that ensureCategories produced.
 */
package com.example.restaurantpos.ui

import android.content.Context
import com.example.restaurantpos.data.MenuImportPlan
import kotlinx.coroutines.CoroutineScope

internal class CreateCategoriesAction(
    private val model: PosViewModel,
    private val plan: MenuImportPlan,
    private val context: Context,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<String> {
        val repo = model.repo
        // Categories are ensured before any item is written, and names arrive one per item with
        // repeats included.
        val created = repo.ensureCategories(plan.items.map { it.category })
        // Write each item, storing its photo first if the plan carries one.
        plan.items.forEach { item ->
            val bytes = plan.images[item.id]
            val finalItem = if (bytes != null) {
                val path = repo.saveMenuImageBytes(context, item.id, bytes)
                // When saveMenuImageBytes returns an empty path, the item keeps its original
                // imagePath.
                if (path.isNotEmpty()) item.copy(imagePath = path) else item
            } else item
            repo.upsertMenuItem(finalItem)
        }
        // Groups and their options are written first, then each item's link list.
        plan.modifierGroups.forEach { repo.upsertModifierGroup(it) }
        plan.modifierOptions.forEach { repo.upsertModifierOption(it) }
        if (plan.itemModifierLinks.isNotEmpty()) {
            // Only link items that are part of this import.
            val writtenIds = plan.items.mapTo(HashSet()) { it.id }
            plan.itemModifierLinks
                .filterKeys { it in writtenIds }
                .forEach { (itemId, groupIds) ->
                    repo.setItemModifierGroups(itemId, groupIds)
                }
        }
        return created
    }
}
