/*
 * Overrides PosRepository's menu, category and section writes. Each method builds a JSON parameter
 * object and an action name, then passes both to callOrFallback with two lambdas: a decoder for
 * the reply value and a call to the inherited method.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.PosRepository
import org.json.JSONObject

// Menu, category and section calls, each sent as a JSON action with the local
// implementation as fallback.
class RemotePosRepository : PosRepository() {

    /**
     * The decoder accepts any JSON number, so an Int or Long reply both become Int. A missing or
     * non-numeric reply yields 0 rather than failing.
     */
    override suspend fun deleteMenuItem(id: String): Int =
        callOrFallback("deleteMenuItem", JSONObject().put("id", id), { ((it as? Number)?.toInt()) ?: 0 }) { super.deleteMenuItem(id) }
    /**
     * Unit-returning actions pass an empty decoder, so the reply value is ignored.
     */
    override suspend fun setMenuItemPublished(id: String, publishOnline: Boolean) =
        callOrFallback("setMenuItemPublished", JSONObject().put("id", id).put("publishOnline", publishOnline), { }) { super.setMenuItemPublished(id, publishOnline) }

    override suspend fun setMenuItemAvailable(id: String, available: Boolean): Int =
        callOrFallback("setMenuItemAvailable", JSONObject().put("id", id).put("available", available), { ((it as? Number)?.toInt()) ?: 0 }) { super.setMenuItemAvailable(id, available) }

    /**
     * Names travel as a JSON array both ways, and the reply array is turned back into strings by
     * the same protocol helpers.
     */
    override suspend fun ensureCategories(names: List<String>): List<String> =
        callOrFallback("ensureCategories", JSONObject().put("names", HostActionProtocol.stringsToJson(names)), { HostActionProtocol.stringsFromJson(asArr(it)) }) { super.ensureCategories(names) }

    override suspend fun addCategory(name: String) =
        callOrFallback("addCategory", JSONObject().put("name", name), { }) { super.addCategory(name) }

    /**
     * A null target is sent as JSONObject.NULL because org.json's put with a null value removes
     * the key instead of storing an explicit null.
     */
    override suspend fun deleteCategory(name: String, moveItemsTo: String?): Boolean =
        callOrFallback("deleteCategory", JSONObject().put("name", name).put("moveItemsTo", moveItemsTo ?: JSONObject.NULL), { (it as? Boolean) ?: false }) { super.deleteCategory(name, moveItemsTo) }

    /**
     * Any non-Boolean reply is read as false.
     */
    override suspend fun renameCategory(old: String, new: String): Boolean =
        callOrFallback("renameCategory", JSONObject().put("old", old).put("new", new), { (it as? Boolean) ?: false }) { super.renameCategory(old, new) }

    override suspend fun setCategoryOrder(ordered: List<String>) =
        callOrFallback("setCategoryOrder", JSONObject().put("ordered", HostActionProtocol.stringsToJson(ordered)), { }) { super.setCategoryOrder(ordered) }

    /**
     * A numeric reply is converted to Long; anything else gives 0L.
     */
    override suspend fun addSection(name: String): Long =
        callOrFallback("addSection", JSONObject().put("name", name), { ((it as? Number)?.toLong()) ?: 0L }) { super.addSection(name) }

}
