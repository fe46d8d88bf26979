/*
 * Sends user and modifier-menu edits to a host as named actions. Each method packs its arguments
 * into a JSON object keyed by parameter name and uses its own name as the action name. A
 * per-method lambda converts the raw reply into the declared return type, and a trailing lambda
 * calls the same method on the parent repository. The class holds no fields of its own.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.ModifierGroup
import com.example.restaurantpos.data.ModifierOption
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.Role
import org.json.JSONObject

// Each override sends its action to the host; the fallback runs the inherited implementation.
class RemotePosRepository : PosRepository() {

    override suspend fun upsertUser(username: String, pin: String, role: Role, displayName: String): Boolean {
        val params = JSONObject()
            .put("username", username)
            .put("pin", pin)
            .put("role", role.name)
            .put("displayName", displayName)
        // Any reply that is not a Boolean, including null, becomes false instead of throwing.
        return callOrFallback("upsertUser", params, { (it as? Boolean) ?: false }) {
            super.upsertUser(username, pin, role, displayName)
        }
    }

    override suspend fun updateUserRole(username: String, role: Role) {
        val params = JSONObject()
            .put("username", username)
            .put("role", role.name)
        // Whatever the host returns is discarded, because the mapper always yields Unit.
        callOrFallback("updateUserRole", params, { Unit }) { super.updateUserRole(username, role) }
    }

    override suspend fun changePin(username: String, newPin: String): Boolean {
        val params = JSONObject()
            .put("username", username)
            .put("newPin", newPin)
        return callOrFallback("changePin", params, { (it as? Boolean) ?: false }) {
            super.changePin(username, newPin)
        }
    }

    override suspend fun deleteUser(username: String): Boolean {
        val params = JSONObject().put("username", username)
        return callOrFallback("deleteUser", params, { (it as? Boolean) ?: false }) {
            super.deleteUser(username)
        }
    }

    override suspend fun upsertModifierGroup(group: ModifierGroup): Long {
        // The group is nested as a JSON object under "group", in the form HostActionProtocol
        // produces.
        val params = JSONObject().put("group", HostActionProtocol.modifierGroupToJson(group))
        // A numeric reply is truncated to Long, so 7.9 becomes 7, and a non-numeric reply becomes
        // 0.
        return callOrFallback("upsertModifierGroup", params, { (it as? Number)?.toLong() ?: 0L }) {
            super.upsertModifierGroup(group)
        }
    }

    override suspend fun deleteModifierGroup(groupId: String): Int {
        val params = JSONObject().put("groupId", groupId)
        // A Long reply outside the Int range wraps when narrowed by toInt, and a non-numeric reply
        // yields 0.
        return callOrFallback("deleteModifierGroup", params, { (it as? Number)?.toInt() ?: 0 }) {
            super.deleteModifierGroup(groupId)
        }
    }

    override suspend fun upsertModifierOption(option: ModifierOption): Long {
        // The option is nested under "option" in the same way groups are nested under "group".
        val params = JSONObject().put("option", HostActionProtocol.modifierOptionToJson(option))
        return callOrFallback("upsertModifierOption", params, { (it as? Number)?.toLong() ?: 0L }) {
            super.upsertModifierOption(option)
        }
    }

    override suspend fun deleteModifierOption(optionId: String): Int {
        val params = JSONObject().put("optionId", optionId)
        return callOrFallback("deleteModifierOption", params, { (it as? Number)?.toInt() ?: 0 }) {
            super.deleteModifierOption(optionId)
        }
    }

}
