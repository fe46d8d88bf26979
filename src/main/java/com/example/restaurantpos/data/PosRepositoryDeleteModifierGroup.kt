/*
 * Deletes a modifier group, its options and its menu links; the returned count covers only the
 * menu_modifiers rows removed.
 */
package com.example.restaurantpos.data

/** [PosRepository.deleteModifierGroup] implementation. */
internal suspend fun PosRepository.deleteModifierGroupBlock(groupId: String): Int {
    wdb.delete("modifier_groups", "id = ?", arrayOf(groupId))
    wdb.delete("modifier_options", "group_id = ?", arrayOf(groupId))
    return wdb.delete("menu_modifiers", "group_id = ?", arrayOf(groupId))
}
