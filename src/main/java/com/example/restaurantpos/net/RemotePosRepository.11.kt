/*
 * Sends each repository call to the host as a named action with a JSON object of parameters, and
 * otherwise runs the inherited PosRepository method. Every override hands callOrFallback the
 * action name, its parameters, a lambda that turns the host's reply into the return type, and a
 * fallback lambda calling super. Sections and users are also passed to mirror methods after either
 * path returns.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.User
import org.json.JSONObject

// Each call is first sent to the host; when the host cannot answer, the local
// implementation inherited from PosRepository is used instead.
class RemotePosRepository : PosRepository() {
    // ---- sections ----

    override suspend fun getSections(): List<String> {
        // Empty parameters are sent because the action needs no input, and the reply is read as an
        // array of strings.
        val sections = callOrFallback("getSections", JSONObject(),
            { HostActionProtocol.stringsFromJson(asArr(it)) },
            fallback = { super.getSections() }
        )
        // The list is mirrored whether it came from the host or from super.getSections(), so the
        // mirror gets the same data the caller does.
        mirrorSections(sections)
        return sections
    }

    // ---- table status ----

    override suspend fun setTableStatus(name: String, status: String): Int =
        callOrFallback("setTableStatus", JSONObject().put("name", name).put("status", status),
            { (it as? Number)?.toInt() ?: 0 },
            fallback = { super.setTableStatus(name, status) }
        )

    // ---- customers (loyalty) ----

    override suspend fun saveCustomer(customer: Customer) {
        // The parser returns Unit, so the host's reply content is ignored and only whether the
        // call went through or fell back matters.
        callOrFallback("saveCustomer", JSONObject().put("customer", HostActionProtocol.customerToJson(customer)),
            { Unit },
            fallback = { super.saveCustomer(customer) }
        )
    }

    override suspend fun getCustomers(limit: Int): List<Customer> = callOrFallback("getCustomers",
        JSONObject().put("limit", limit),
        { HostActionProtocol.customersFromJson(asArr(it)) },
        fallback = { super.getCustomers(limit) }
    )

    /**
     * A null node in the reply means no customer for that phone and becomes Kotlin null, matching
     * the nullable return type. Any other reply is parsed as a customer object.
     */
    override suspend fun getCustomer(phoneRaw: String): Customer? = callOrFallback("getCustomer",
        JSONObject().put("phone", phoneRaw),
        { if (isNullNode(it)) null else HostActionProtocol.customerFromJson(asObj(it)) },
        fallback = { super.getCustomer(phoneRaw) }
    )

    // The host returns the updated customer.
    override suspend fun applyCustomerLoyalty(phoneRaw: String, pointsEarned: Int, pointsRedeemed: Int, spentCents: Long, name: String, address: String): Customer = callOrFallback(
        "applyCustomerLoyalty",
        JSONObject()
            .put("phone", phoneRaw)
            .put("pointsEarned", pointsEarned)
            .put("pointsRedeemed", pointsRedeemed)
            .put("spentCents", spentCents)
            .put("name", name)
            .put("address", address),
        { HostActionProtocol.customerFromJson(asObj(it)) as Customer },
        fallback = { super.applyCustomerLoyalty(phoneRaw, pointsEarned, pointsRedeemed, spentCents, name, address) }
    )

    // ---- users / login ----

    override suspend fun getUsers(): List<User> {
        val users = callOrFallback("getUsers", JSONObject(),
            { HostActionProtocol.usersFromJson(asArr(it)) },
            fallback = { super.getUsers() }
        )
        // As with sections, mirrorUsers runs on the host result or the fallback result before the
        // list is returned.
        mirrorUsers(users)
        return users
    }

}
