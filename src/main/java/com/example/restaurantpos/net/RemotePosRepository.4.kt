/*
 * Pushes local categories, modifier groups and modifier options to the server through the
 * inherited PosRepository calls. Each mirror reads the server's copy first, writes only what
 * differs and swallows any failure.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.ModifierGroup
import com.example.restaurantpos.data.ModifierOption
import com.example.restaurantpos.data.PosRepository

class RemotePosRepository : PosRepository() {

    /** Mirror the whole category working set to the server:
     *  ensure + explicit order + delete the extras the server has that we don't.
     *  Best-effort — a failed call just leaves the server stale. */
    private suspend fun mirrorCategories(names: List<String>) {
        runCatching {
            val remote = super.getCategories()
            // List equality is order-sensitive, so the same names in a new order still fall
            // through to the reorder below.
            if (remote == names) return@runCatching
            super.ensureCategories(names)
            super.setCategoryOrder(names)
            // Delete extras the server still has but the working set dropped.
            super.getCategories().filter { it !in names.toSet() }.forEach { super.deleteCategory(it, null) }
        }
    }

    // Modifier writes mirror only the rows that differ from the server's copy.
    // Best-effort, like the category mirror: any failure is swallowed.
    private suspend fun mirrorModifierGroups(groups: List<ModifierGroup>) {
        runCatching {
            val server = super.getModifierGroups().associateBy { it.id }
            // An id the server lacks looks up null, which never equals a group, so new groups are
            // upserted too; server groups absent locally are left untouched.
            groups.filter { server[it.id] != it }.forEach { super.upsertModifierGroup(it) }
        }
    }

    /**
     * Same diff as the group mirror, but limited to the options the server returns for groupId.
     */
    private suspend fun mirrorModifierOptions(groupId: String, options: List<ModifierOption>) {
        runCatching {
            val server = super.getModifierOptions(groupId).associateBy { it.id }
            options.filter { server[it.id] != it }.forEach { super.upsertModifierOption(it) }
        }
    }

}
