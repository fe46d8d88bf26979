/*
 * Implements the POS repository by sending each operation to a remote host as a named action with
 * JSON parameters through callOrFallback, passing the inherited local implementation as the
 * trailing lambda. Each override pairs an action name, a parameter object and a parse function
 * that turns the host's JSON result into the method's return type. A PIN login that yields a user
 * with a stored hash also seeds the local store with that user and the full user list.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.User
import org.json.JSONObject

class RemotePosRepository private constructor(
    private val hostProvider: () -> String?,
    private val token: String?,
    private val fallbackLocal: Boolean,
) : PosRepository() {

    override suspend fun hasUsers(): Boolean = callOrFallback(
        action = "hasUsers",
        params = JSONObject(),
        parse = ::hasUsersParse
    ) { super.hasUsers() }

    override suspend fun loginByPin(pin: String): User? {
        val user = callOrFallback(
            action = "loginByPin",
            params = JSONObject().put("pin", pin),
            parse = ::loginByPinParse
        ) { super.loginByPin(pin) }

        // Seeding needs a non-blank pinHash because upsertUserWithHash stores the hash itself.
        // runCatching swallows any failure while seeding, so the login result is still returned.
        if (user != null && !user.pinHash.isNullOrBlank()) {
            // Seed the local store with this user and the full user list.
            runCatching {
                super.upsertUserWithHash(user.username, user.pinHash, user.role, user.displayName)
                // The user list is fetched through callOrFallback as well, so it may come from
                // super.getUsers() before being handed to mirrorUsers.
                val all = callOrFallback(
                    action = "getUsers",
                    params = JSONObject(),
                    parse = ::loginByPinAllParse
                ) { super.getUsers() }
                mirrorUsers(all)
            }
        }
        return user
    }

    override suspend fun getUser(username: String): User? = callOrFallback(
        action = "getUser",
        params = JSONObject().put("username", username),
        parse = ::getUserParse
    ) { super.getUser(username) }

    override suspend fun authenticateSupervisor(pin: String): Boolean = callOrFallback(
        action = "authenticateSupervisor",
        params = JSONObject().put("pin", pin),
        parse = ::authenticateSupervisorParse
    ) { super.authenticateSupervisor(pin) }

    override suspend fun setOnlineOrderStatus(
        no: String,
        status: String,
        error: String?,
        cashCollected: Double?,
        synced: Boolean?
    ) {
        callOrFallback(
            action = "setOnlineOrderStatus",
            params = JSONObject().apply {
                put("no", no)
                put("status", status)
                // With org.json, putting a null value removes the key, so a null error leaves
                // "error" out of the request entirely.
                put("error", error)
                // Nulls here become JSONObject.NULL, so the keys are still sent with an explicit
                // JSON null.
                put("cashCollected", cashCollected ?: JSONObject.NULL)
                put("synced", synced ?: JSONObject.NULL)
            },
            parse = ::setOnlineOrderStatusParse
        ) {
            super.setOnlineOrderStatus(no, status, error, cashCollected, synced)
        }
    }

    override suspend fun bumpOnlineTries(no: String) {
        callOrFallback(
            action = "bumpOnlineTries",
            params = JSONObject().put("no", no),
            parse = ::bumpOnlineTriesParse
        ) { super.bumpOnlineTries(no) }
    }

    private fun loginByPinParse(o: Any?): User? {
        // A JSON null result means no matching user. Any other result is read as an object.
        if (isNullNode(o)) return null
        return HostActionProtocol.userFromJson(asObj(o))
    }

    private fun loginByPinAllParse(o: Any?): List<User> {
        return HostActionProtocol.usersFromJson(asArr(o))
    }

    private fun getUserParse(o: Any?): User? {
        if (isNullNode(o)) return null
        return HostActionProtocol.userFromJson(asObj(o))
    }

    private fun authenticateSupervisorParse(o: Any?): Boolean {
        // Any result that is not a Boolean counts as a failed supervisor check.
        return (o as? Boolean) ?: false
    }

    /**
     * The host's reply is ignored, and only completing the call matters.
     */
    private fun setOnlineOrderStatusParse(o: Any?): Unit {
        return Unit
    }

    private fun bumpOnlineTriesParse(o: Any?): Unit {
        return Unit
    }

/**
 * Follows the same null-then-object pattern as the user parsers, yielding an OnlineRow.
 */
private fun getOnlineOrderParse(o: Any?): PosRepository.OnlineRow? {
    if (isNullNode(o)) return null
    return HostActionProtocol.onlineRowFromJson(asObj(o))
}
}
