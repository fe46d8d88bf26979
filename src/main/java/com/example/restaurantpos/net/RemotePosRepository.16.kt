/*
 * Routes section, table and user operations to a remote service, keeping no state of its own. Each
 * override builds a JSON body with one key per argument and tags it with the operation name. It
 * then gives callOrFallback a lambda that turns the raw reply into the method's return type, plus
 * a lambda that runs the parent implementation.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.Role
import org.json.JSONObject

/*
 * Remote calls for sections, tables and users. Each sends a JSON request through callOrFallback
 * and falls back to the inherited local implementation.
 */
class RemotePosRepository : PosRepository() {
    /**
     * Any reply that is not a Boolean, null included, maps to false.
     */
    override suspend fun deleteSection(name: String) = callOrFallback("deleteSection", JSONObject().put("name", name), { it as? Boolean ?: false }) { super.deleteSection(name) }
    override suspend fun renameSection(old: String, newName: String) = callOrFallback("renameSection", JSONObject().put("old", old).put("new", newName), { it as? Boolean ?: false }) { super.renameSection(old, newName) }
    /**
     * A numeric reply of any Number type widens to Long, so 7 becomes 7L; a non-number becomes 0L.
     */
    override suspend fun addTable(name: String, seats: Int, section: String) = callOrFallback("addTable", JSONObject().put("name", name).put("seats", seats).put("section", section), { (it as? Number)?.toLong() ?: 0L }) { super.addTable(name, seats, section) }
    /**
     * A fractional reply is truncated, so 3.9 becomes 3.
     */
    override suspend fun removeTable(name: String) = callOrFallback("removeTable", JSONObject().put("name", name), { (it as? Number)?.toInt() ?: 0 }) { super.removeTable(name) }
    /**
     * The empty mapper discards the reply and yields Unit.
     */
    override suspend fun editTable(oldName: String, newName: String, seats: Int, section: String) = callOrFallback("editTable", JSONObject().put("oldName", oldName).put("newName", newName).put("seats", seats).put("section", section), { }) { super.editTable(oldName, newName, seats, section) }
    override suspend fun transferTable(fromTable: String, toTable: String) = callOrFallback("transferTable", JSONObject().put("fromTable", fromTable).put("toTable", toTable), { }) { super.transferTable(fromTable, toTable) }
    override suspend fun mergeTables(sourceTable: String, targetTable: String, mergeTicketsIntoSingleOrder: Boolean) = callOrFallback("mergeTables", JSONObject().put("sourceTable", sourceTable).put("targetTable", targetTable).put("mergeTicketsIntoSingleOrder", mergeTicketsIntoSingleOrder), { }) { super.mergeTables(sourceTable, targetTable, mergeTicketsIntoSingleOrder) }
    /**
     * The role is sent as its enum constant name, not its ordinal.
     */
    override suspend fun addUser(username: String, pin: String, role: Role, displayName: String) = callOrFallback("addUser", JSONObject().put("username", username).put("pin", pin).put("role", role.name).put("displayName", displayName), { it as? Boolean ?: false }) { super.addUser(username, pin, role, displayName) }
}
