package com.example.restaurantpos.net

import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.User
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each override passes callOrFallback an action name, a JSON argument, a parser for the host reply
 * and a fallback that runs the inherited local query.
 */
class RemotePosRepository(
    private val client: HostActionClient
) : PosRepository() {

    companion object

    // Writes the users read from the host into the local store. Errors are swallowed.
    private suspend fun mirrorUsers(list: List<User>) {
        runCatching {
            // Users with a blank pinHash are dropped; if none remain, nothing is written or
            // deleted, so an empty host list never wipes local users.
            val realUsers = list.filter { it.pinHash.isNotBlank() }
            if (realUsers.isEmpty()) return
            // The super calls reach the inherited local store, not this class's overrides.
            val existingUsers = super.getUsers().associateBy { it.username }
            realUsers.forEach { user ->
                // Unchanged, skip.
                val existing = existingUsers[user.username]
                // Example: the same pinHash, role and displayName means no write, while a changed
                // role alone triggers an upsert.
                if (existing != null &&
                    existing.pinHash == user.pinHash &&
                    existing.role == user.role &&
                    existing.displayName == user.displayName) return@forEach
                super.upsertUserWithHash(user.username, user.pinHash, user.role, user.displayName)
            }
            // Delete local users that no longer exist on the host.
            val remoteUsernames = realUsers.map { it.username }.toSet()
            // Usernames are compared exactly, so a renamed user is upserted under the new name and
            // deleted under the old one.
            existingUsers.keys.filter { it !in remoteUsernames }.forEach { super.deleteUser(it) }
        }
    }

    /**
     * Both Kotlin null and JSONObject.NULL count as absent, so findItemByBarcode returns null for
     * either.
     */
    private fun isNullNode(v: Any?) = v == null || v == org.json.JSONObject.NULL
    /**
     * A node of the wrong type becomes an empty container instead of throwing a cast error.
     */
    private fun asObj(v: Any?) = v as? JSONObject ?: JSONObject()
    private fun asArr(v: Any?) = v as? JSONArray ?: JSONArray()

    /**
     * The resulting menu, from the host or the fallback, goes to mirrorMenu before it is returned.
     */
    override suspend fun getMenu() = callOrFallback("getMenu", JSONObject(), parse = { HostActionProtocol.menuItemsFromJson(asArr(it)) }, fallback = { super.getMenu() })
        .also { mirrorMenu(it) }
    override suspend fun getMenuByCategory(category: String) = callOrFallback("getMenuByCategory", JSONObject().put("category", category), { HostActionProtocol.menuItemsFromJson(asArr(it)) }, { super.getMenuByCategory(category) })
    override suspend fun findItemByBarcode(code: String) = callOrFallback("findItemByBarcode", JSONObject().put("code", code), { if (isNullNode(it)) null else HostActionProtocol.menuItemFromJson(asObj(it)) }, { super.findItemByBarcode(code) })
}
