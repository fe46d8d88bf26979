/*
 * Extends the local PosRepository so that each catalog and coupon lookup is sent to the host as a
 * named action with a JSON argument object, and the reply is decoded through HostActionProtocol.
 * The superclass result is used whenever callOrFallback takes its fallback lambda. Catalog results
 * go to a mirror method before they are returned, so the local copy matches whichever source
 * answered.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.Coupon
import com.example.restaurantpos.data.ModifierGroup
import com.example.restaurantpos.data.ModifierOption
import com.example.restaurantpos.data.PosRepository
import org.json.JSONObject

class RemotePosRepository : PosRepository() {

    // Catalog: ask the host, falling back to the inherited local data, then mirror the result locally.
    override suspend fun getCategories(): List<String> {
        val cats = callOrFallback(
            "getCategories",
            JSONObject(),
            { HostActionProtocol.stringsFromJson(asArr(it)) },
        ) { super.getCategories() }
        // Mirroring runs on both paths, so even fallback data is passed back to mirrorCategories.
        mirrorCategories(cats)
        return cats
    }
    override suspend fun getModifierGroups(): List<ModifierGroup> {
        val groups = callOrFallback(
            "getModifierGroups",
            JSONObject(),
            { HostActionProtocol.groupsFromJson(asArr(it)) },
        ) { super.getModifierGroups() }
        mirrorModifierGroups(groups)
        return groups
    }
    override suspend fun getModifierOptions(groupId: String): List<ModifierOption> {
        val opts = callOrFallback(
            "getModifierOptions",
            JSONObject().put("groupId", groupId),
            { HostActionProtocol.optionsFromJson(asArr(it)) },
        ) { super.getModifierOptions(groupId) }
        // The decoded options are mirrored under the groupId that was requested.
        mirrorModifierOptions(groupId, opts)
        return opts
    }
    override suspend fun getModifierGroupsForItem(itemId: String): List<ModifierGroup> {
        val groups = callOrFallback(
            "getModifierGroupsForItem",
            JSONObject().put("itemId", itemId),
            { HostActionProtocol.groupsFromJson(asArr(it)) },
        ) { super.getModifierGroupsForItem(itemId) }
        // Item-scoped groups use the same mirror as the full group list.
        mirrorModifierGroups(groups)
        return groups
    }
    // A null node from the host means no coupon matches the code.
    override suspend fun findCoupon(code: String): Coupon? =
        callOrFallback(
            "findCoupon",
            JSONObject().put("code", code),
            { if (isNullNode(it)) null else HostActionProtocol.couponFromJson(asObj(it)) },
        ) { super.findCoupon(code) }

}
