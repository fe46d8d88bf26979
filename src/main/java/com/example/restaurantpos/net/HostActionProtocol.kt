/*
 * Converts the point-of-sale data types to and from org.json objects so they can be exchanged with
 * a host device, and decodes queued outbox actions by their action tag. Each entity has an encoder
 * that writes every field under a fixed key and a decoder that reads the same keys back with the
 * opt getters, so a missing key yields a default instead of an exception. The list, map and nested
 * encoders are built from the single-entity functions. Composite records such as kitchen tickets,
 * split checks, shift reports and imported orders nest an order or shift object beside arrays of
 * related records. The object holds no state, so its functions can be called in any order.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.BestSeller
import com.example.restaurantpos.data.Coupon
import com.example.restaurantpos.data.Customer
import com.example.restaurantpos.data.DrawerShift
import com.example.restaurantpos.data.DrawerTransaction
import com.example.restaurantpos.data.KitchenTicket
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.MethodTotal
import com.example.restaurantpos.data.ModifierGroup
import com.example.restaurantpos.data.ModifierOption
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.OutboxAction
import com.example.restaurantpos.data.Payment
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.RestaurantTable
import com.example.restaurantpos.data.Role
import com.example.restaurantpos.data.ShiftReport
import com.example.restaurantpos.data.SplitCheck
import com.example.restaurantpos.data.Timecard
import com.example.restaurantpos.data.User

import org.json.JSONArray
import org.json.JSONObject

/**
 * The host-action protocol: JSON encoders/decoders for the data types exchanged with a host
 * device. Each `*ToJson` / `*FromJson` pair round-trips one entity. Pure JSON - no device
 * state - hence the single `object`.
 */
internal object HostActionProtocol {

    /**
     * Returns an empty array when the key is missing or does not hold an array, so the list
     * decoders that take its result always have something to walk and produce an empty list
     * instead of failing.
     */
    private fun arrayField(json: JSONObject, key: String): JSONArray =
        json.optJSONArray(key) ?: JSONArray()

    /**
     * Returns null when the key is absent or holds something other than an object; callers either
     * substitute an empty object or keep null as an absent optional value, as with the customer of
     * a commit.
     */
    private fun objectField(json: JSONObject, key: String): JSONObject? = json.optJSONObject(key)

    /**
     * A missing key reads as an empty string, which is how outbox order ids and table names
     * default when absent.
     */
    private fun stringField(json: JSONObject, key: String): String = json.optString(key)

    /**
     * Yields null for both an explicit JSON null and a missing key, unlike stringField, so
     * split-ticket fields can carry "no value" as distinct from an empty string.
     */
    private fun nullableStringField(json: JSONObject, key: String): String? =
        if (json.isNull(key) || !json.has(key)) null else json.optString(key)

    /**
     * The nullable image path and color are written as JSON null rather than dropped, so the key
     * is always present when menuItemFromJson runs its isNull check.
     */
    fun menuItemToJson(m: MenuItem): JSONObject = JSONObject().apply {
        put("id", m.id)
        put("name", m.name)
        put("price", m.price)
        put("category", m.category)
        put("available", m.available)
        put("imagePath", m.imagePath ?: JSONObject.NULL)
        put("color", m.color ?: JSONObject.NULL)
        put("barcode", m.barcode)
        put("stock", m.stock)
        put("lowStock", m.lowStock)
        put("publishOnline", m.publishOnline)
        put("description", m.description)
    }

    /**
     * Every field is read with a default: a missing stock becomes -1, a missing available or
     * publishOnline becomes true, lowStock becomes 0, and a missing price becomes NaN because
     * optDouble is given no fallback. Image path and color come back null for a JSON null, a
     * missing key or a blank string, so a path encoded as an empty string returns as null.
     */
    fun menuItemFromJson(o: JSONObject) = MenuItem(
        id = o.optString("id"),
        name = o.optString("name"),
        price = o.optDouble("price"),
        category = o.optString("category"),
        available = o.optBoolean("available", true),
        imagePath = if (o.isNull("imagePath")) null else o.optString("imagePath").ifBlank { null },
        color = if (o.isNull("color")) null else o.optString("color").ifBlank { null },
        barcode = o.optString("barcode"),
        stock = o.optInt("stock", -1),
        lowStock = o.optInt("lowStock", 0),
        publishOnline = o.optBoolean("publishOnline", true),
        description = o.optString("description"),
    )

    /**
     * Writes each order field under a key equal to its property name; orderFromJson reads the same
     * keys, so renaming a key here needs the same change there.
     */
    fun orderToJson(o: Order): JSONObject = JSONObject().apply {
        put("id", o.id)
        put("table", o.table)
        put("total", o.total)
        put("createdAt", o.createdAt)
        put("paid", o.paid)
        put("refunded", o.refunded)
        put("refundedBy", o.refundedBy)
        put("orderType", o.orderType)
        put("taxPct", o.taxPct)
        put("gratuityPct", o.gratuityPct)
        put("tipPct", o.tipPct)
        put("guests", o.guests)
        put("paymentMethod", o.paymentMethod)
        put("change", o.change)
        put("savedBy", o.savedBy)
        put("paidBy", o.paidBy)
        put("customerName", o.customerName)
        put("customerPhone", o.customerPhone)
        put("customerAddress", o.customerAddress)
        put("splitGroup", o.splitGroup)
        put("voided", o.voided)
        put("voidedBy", o.voidedBy)
        put("discount", o.discount)
        put("couponCode", o.couponCode)
        put("voidReason", o.voidReason)
    }

    /**
     * Defaults are chosen per field: paid is true, orderType is Dine In, guests is 1, strings are
     * empty, flags and createdAt are false or 0, and doubles such as total, taxPct or discount
     * become NaN. An empty JSONObject therefore decodes to a paid dine-in order for one guest with
     * a blank id.
     */
    fun orderFromJson(o: JSONObject) = Order(
        id = o.optString("id"),
        table = o.optString("table"),
        total = o.optDouble("total"),
        createdAt = o.optLong("createdAt"),
        paid = o.optBoolean("paid", true),
        refunded = o.optBoolean("refunded"),
        refundedBy = o.optString("refundedBy"),
        orderType = o.optString("orderType", "Dine In"),
        taxPct = o.optDouble("taxPct"),
        gratuityPct = o.optDouble("gratuityPct"),
        tipPct = o.optDouble("tipPct"),
        guests = o.optInt("guests", 1),
        paymentMethod = o.optString("paymentMethod"),
        change = o.optDouble("change"),
        savedBy = o.optString("savedBy"),
        paidBy = o.optString("paidBy"),
        customerName = o.optString("customerName"),
        customerPhone = o.optString("customerPhone"),
        customerAddress = o.optString("customerAddress"),
        splitGroup = o.optString("splitGroup"),
        voided = o.optBoolean("voided"),
        voidedBy = o.optString("voidedBy"),
        discount = o.optDouble("discount"),
        couponCode = o.optString("couponCode"),
        voidReason = o.optString("voidReason"),
    )

    /**
     * modifiers is sent as the single string the OrderItem already holds; it is not split or
     * parsed here.
     */
    fun orderItemToJson(i: OrderItem): JSONObject = JSONObject().apply {
        put("orderId", i.orderId)
        put("itemName", i.itemName)
        put("price", i.price)
        put("qty", i.qty)
        put("discountPct", i.discountPct)
        put("comped", i.comped)
        put("modifiers", i.modifiers)
        put("menuItemId", i.menuItemId)
        put("lineId", i.lineId)
        put("kitchenDone", i.kitchenDone)
        put("seatNumber", i.seatNumber)
        put("course", i.course)
        put("compReason", i.compReason)
    }

    /**
     * qty and course default to 1 while seatNumber defaults to 0, so an item missing all three
     * decodes as one unit on seat 0 in the first course. lineId is read as a long to match what
     * orderItemToJson writes.
     */
    fun orderItemFromJson(o: JSONObject) = OrderItem(
        orderId = o.optString("orderId"),
        itemName = o.optString("itemName"),
        price = o.optDouble("price"),
        qty = o.optInt("qty", 1),
        discountPct = o.optDouble("discountPct"),
        comped = o.optBoolean("comped"),
        modifiers = o.optString("modifiers"),
        menuItemId = o.optString("menuItemId"),
        lineId = o.optLong("lineId"),
        kitchenDone = o.optBoolean("kitchenDone"),
        seatNumber = o.optInt("seatNumber"),
        course = o.optInt("course", 1),
        compReason = o.optString("compReason"),
    )

    /**
     * Money values are written as numbers and createdAt as a long timestamp, the same shapes
     * paymentFromJson reads back.
     */
    fun paymentToJson(p: Payment): JSONObject = JSONObject().apply {
        put("orderId", p.orderId)
        put("method", p.method)
        put("amount", p.amount)
        put("tip", p.tip)
        put("cashReceived", p.cashReceived)
        put("createdAt", p.createdAt)
        put("paidBy", p.paidBy)
    }

    /**
     * A payment missing its numeric keys decodes with NaN amounts and a createdAt of 0; nothing
     * here checks that orderId names an existing order.
     */
    fun paymentFromJson(o: JSONObject) = Payment(
        orderId = o.optString("orderId"),
        method = o.optString("method"),
        amount = o.optDouble("amount"),
        tip = o.optDouble("tip"),
        cashReceived = o.optDouble("cashReceived"),
        createdAt = o.optLong("createdAt"),
        paidBy = o.optString("paidBy"),
    )

    /**
     * Customer spend travels as whole cents in a long, while order and payment money travel as
     * doubles.
     */
    fun customerToJson(c: Customer): JSONObject = JSONObject().apply {
        put("phone", c.phone)
        put("name", c.name)
        put("address", c.address)
        put("ordersCount", c.ordersCount)
        put("points", c.points)
        put("totalSpentCents", c.totalSpentCents)
    }

    /**
     * Missing counts read as 0 and a missing phone, name or address as an empty string.
     */
    fun customerFromJson(o: JSONObject) = Customer(
        phone = o.optString("phone"),
        name = o.optString("name"),
        address = o.optString("address"),
        ordersCount = o.optInt("ordersCount"),
        points = o.optInt("points"),
        totalSpentCents = o.optLong("totalSpentCents"),
    )

    fun tableToJson(t: RestaurantTable): JSONObject = JSONObject().apply {
        put("name", t.name)
        put("seats", t.seats)
        put("status", t.status)
        put("section", t.section)
    }

    /**
     * A table missing its keys decodes with 2 seats, status free and section Ungrouped.
     */
    fun tableFromJson(o: JSONObject) = RestaurantTable(
        name = o.optString("name"),
        seats = o.optInt("seats", 2),
        status = o.optString("status", "free"),
        section = o.optString("section", "Ungrouped"),
    )

    /**
     * The role goes out as its enum constant's name and the PIN only as its stored hash;
     * userFromJson maps the name back through Role.fromName.
     */
    fun userToJson(u: User): JSONObject = JSONObject().apply {
        put("username", u.username)
        put("role", u.role.name)
        put("displayName", u.displayName)
        put("pinHash", u.pinHash)
    }

    /**
     * The constructor arguments follow a different order from the encoder's keys, which is
     * harmless because every key is read by name.
     */
    fun userFromJson(o: JSONObject) = User(
        username = o.optString("username"),
        pinHash = o.optString("pinHash"),
        role = Role.fromName(o.optString("role")),
        displayName = o.optString("displayName"),
    )

    fun modifierGroupToJson(g: ModifierGroup): JSONObject = JSONObject().apply {
        put("id", g.id)
        put("name", g.name)
        put("minSelect", g.minSelect)
        put("maxSelect", g.maxSelect)
        put("required", g.required)
    }

    /**
     * minSelect defaults to 0 and maxSelect to 99, so a group missing both decodes as allowing
     * zero to 99 selections; required defaults to false.
     */
    fun modifierGroupFromJson(o: JSONObject) = ModifierGroup(
        id = o.optString("id"),
        name = o.optString("name"),
        minSelect = o.optInt("minSelect"),
        maxSelect = o.optInt("maxSelect", 99),
        required = o.optBoolean("required"),
    )

    fun modifierOptionToJson(m: ModifierOption): JSONObject = JSONObject().apply {
        put("id", m.id)
        put("groupId", m.groupId)
        put("name", m.name)
        put("priceDelta", m.priceDelta)
    }

    /**
     * priceDelta is read as a double and becomes NaN when absent.
     */
    fun modifierOptionFromJson(o: JSONObject) = ModifierOption(
        id = o.optString("id"),
        groupId = o.optString("groupId"),
        name = o.optString("name"),
        priceDelta = o.optDouble("priceDelta"),
    )

    fun couponToJson(c: Coupon): JSONObject = JSONObject().apply {
        put("code", c.code)
        put("discountType", c.discountType)
        put("value", c.value)
        put("active", c.active)
    }

    /**
     * A coupon missing its type or active flag decodes as an active percent coupon; value becomes
     * NaN when absent.
     */
    fun couponFromJson(o: JSONObject) = Coupon(
        code = o.optString("code"),
        discountType = o.optString("discountType", "percent"),
        value = o.optDouble("value"),
        active = o.optBoolean("active", true),
    )

    /**
     * Mirrors onlineRowFromJson key for key; payload is carried as an opaque string and not parsed
     * here.
     */
    fun onlineRowToJson(r: PosRepository.OnlineRow): JSONObject = JSONObject().apply {
        put("no", r.no)
        put("createdAt", r.createdAt)
        put("status", r.status)
        put("payload", r.payload)
        put("printedAt", r.printedAt)
        put("error", r.error)
        put("cashCollected", r.cashCollected)
        put("tries", r.tries)
        put("synced", r.synced)
        put("pickup", r.pickup)
        put("total", r.total)
        put("needsReview", r.needsReview)
    }

    /**
     * Timestamps createdAt and printedAt default to 0, tries to 0, flags to false and the money
     * fields to NaN.
     */
    fun onlineRowFromJson(o: JSONObject) = PosRepository.OnlineRow(
        no = o.optString("no"),
        createdAt = o.optLong("createdAt"),
        status = o.optString("status"),
        payload = o.optString("payload"),
        printedAt = o.optLong("printedAt"),
        error = o.optString("error"),
        cashCollected = o.optDouble("cashCollected"),
        tries = o.optInt("tries"),
        synced = o.optBoolean("synced"),
        pickup = o.optBoolean("pickup"),
        total = o.optDouble("total"),
        needsReview = o.optBoolean("needsReview"),
    )

    fun onlineOrderItemToJson(i: OnlineOrderClient.Item): JSONObject = JSONObject().apply {
        put("name", i.name)
        put("qty", i.qty)
        put("price", i.price)
        put("amount", i.amount)
    }

    /**
     * qty defaults to 1 while price and amount become NaN when absent.
     */
    fun onlineOrderItemFromJson(o: JSONObject) = OnlineOrderClient.Item(
        name = o.optString("name"),
        qty = o.optInt("qty", 1),
        price = o.optDouble("price"),
        amount = o.optDouble("amount"),
    )

    /**
     * Items are encoded inline through onlineOrderItemToJson, and the optional distance and ETA
     * are written as JSON null so the decoder can tell an absent value from zero.
     */
    fun onlineOrderToJson(o: OnlineOrderClient.Order): JSONObject = JSONObject().apply {
        put("no", o.no)
        put("createdAt", o.createdAt)
        put("customer", o.customer)
        put("phone", o.phone)
        put("address", o.address)
        put("borough", o.borough)
        put("distanceMiles", o.distanceMiles ?: JSONObject.NULL)
        put("etaMinutes", o.etaMinutes ?: JSONObject.NULL)
        put("remark", o.remark)
        put("items", JSONArray().apply { o.items.forEach { put(onlineOrderItemToJson(it)) } })
        put("subtotal", o.subtotal)
        put("discount", o.discount)
        put("tax", o.tax)
        put("taxRate", o.taxRate)
        put("tip", o.tip)
        put("deliveryFee", o.deliveryFee)
        put("total", o.total)
        put("payType", o.payType)
        put("pickup", o.pickup)
        put("pickupAt", o.pickupAt)
        put("paid", o.paid)
        put("needsManualReview", o.needsManualReview)
    }

    /**
     * Missing or non-array items give an empty list, and any element that is not an object decodes
     * from an empty object, yielding an item with an empty name and qty 1. distanceMiles and
     * etaMinutes stay null when the key holds JSON null or is absent, and createdAt and pickupAt
     * are read back as strings.
     */
    fun onlineOrderFromJson(o: JSONObject): OnlineOrderClient.Order {
        val items = o.optJSONArray("items") ?: JSONArray()
        return OnlineOrderClient.Order(
            no = o.optString("no"),
            createdAt = o.optString("createdAt"),
            customer = o.optString("customer"),
            phone = o.optString("phone"),
            address = o.optString("address"),
            borough = o.optString("borough"),
            distanceMiles = if (o.isNull("distanceMiles")) null else o.optDouble("distanceMiles"),
            etaMinutes = if (o.isNull("etaMinutes")) null else o.optInt("etaMinutes"),
            remark = o.optString("remark"),
            items = (0 until items.length()).map { onlineOrderItemFromJson(items.optJSONObject(it) ?: JSONObject()) },
            subtotal = o.optDouble("subtotal"),
            discount = o.optDouble("discount"),
            tax = o.optDouble("tax"),
            taxRate = o.optDouble("taxRate"),
            tip = o.optDouble("tip"),
            deliveryFee = o.optDouble("deliveryFee"),
            total = o.optDouble("total"),
            payType = o.optString("payType"),
            pickup = o.optBoolean("pickup"),
            pickupAt = o.optString("pickupAt"),
            paid = o.optBoolean("paid"),
            needsManualReview = o.optBoolean("needsManualReview"),
        )
    }

    /**
     * Each list encoder appends one element per entry in list order, and each list decoder walks
     * indices 0 until length, substituting an empty object for any element that is not an object.
     * One bad entry therefore yields a defaulted record instead of an exception: for example
     * [{"id":"a"}, 5] decodes to two menu items, the second with an empty id.
     */
    fun menuItemsToJson(list: List<MenuItem>): JSONArray =
        JSONArray().apply { list.forEach { put(menuItemToJson(it)) } }
    fun menuItemsFromJson(a: JSONArray): List<MenuItem> =
        (0 until a.length()).map { menuItemFromJson(a.optJSONObject(it) ?: JSONObject()) }

    fun ordersToJson(list: List<Order>): JSONArray =
        JSONArray().apply { list.forEach { put(orderToJson(it)) } }
    fun ordersFromJson(a: JSONArray): List<Order> =
        (0 until a.length()).map { orderFromJson(a.optJSONObject(it) ?: JSONObject()) }

    fun orderItemsToJson(list: List<OrderItem>): JSONArray =
        JSONArray().apply { list.forEach { put(orderItemToJson(it)) } }
    fun orderItemsFromJson(a: JSONArray): List<OrderItem> =
        (0 until a.length()).map { orderItemFromJson(a.optJSONObject(it) ?: JSONObject()) }

    fun paymentsToJson(list: List<Payment>): JSONArray =
        JSONArray().apply { list.forEach { put(paymentToJson(it)) } }
    fun paymentsFromJson(a: JSONArray): List<Payment> =
        (0 until a.length()).map { paymentFromJson(a.optJSONObject(it) ?: JSONObject()) }

    fun customersToJson(list: List<Customer>): JSONArray =
        JSONArray().apply { list.forEach { put(customerToJson(it)) } }
    fun customersFromJson(a: JSONArray): List<Customer> =
        (0 until a.length()).map { customerFromJson(a.optJSONObject(it) ?: JSONObject()) }

    fun tablesToJson(list: List<RestaurantTable>): JSONArray =
        JSONArray().apply { list.forEach { put(tableToJson(it)) } }
    fun tablesFromJson(a: JSONArray): List<RestaurantTable> =
        (0 until a.length()).map { tableFromJson(a.optJSONObject(it) ?: JSONObject()) }

    fun usersToJson(list: List<User>): JSONArray =
        JSONArray().apply { list.forEach { put(userToJson(it)) } }
    fun usersFromJson(a: JSONArray): List<User> =
        (0 until a.length()).map { userFromJson(a.optJSONObject(it) ?: JSONObject()) }

    fun groupsToJson(list: List<ModifierGroup>): JSONArray =
        JSONArray().apply { list.forEach { put(modifierGroupToJson(it)) } }
    fun groupsFromJson(a: JSONArray): List<ModifierGroup> =
        (0 until a.length()).map { modifierGroupFromJson(a.optJSONObject(it) ?: JSONObject()) }

    fun optionsToJson(list: List<ModifierOption>): JSONArray =
        JSONArray().apply { list.forEach { put(modifierOptionToJson(it)) } }
    fun optionsFromJson(a: JSONArray): List<ModifierOption> =
        (0 until a.length()).map { modifierOptionFromJson(a.optJSONObject(it) ?: JSONObject()) }

    /**
     * Each ticket becomes an object holding an order and an items array, the same shape that
     * splitCheckToJson and importedOrderToJson use.
     */
    fun kitchenTicketsToJson(list: List<KitchenTicket>): JSONArray = JSONArray().apply {
        list.forEach { t ->
            put(JSONObject().apply {
                put("order", orderToJson(t.order))
                put("items", orderItemsToJson(t.items))
            })
        }
    }

    /**
     * A ticket whose order key is missing gets an order decoded from an empty object, and a
     * missing items array gives an empty list rather than an error.
     */
    fun kitchenTicketsFromJson(a: JSONArray): List<KitchenTicket> =
        (0 until a.length()).map {
            val o = a.optJSONObject(it) ?: JSONObject()
            KitchenTicket(
                order = orderFromJson(o.optJSONObject("order") ?: JSONObject()),
                items = o.optJSONArray("items")?.let(::orderItemsFromJson) ?: emptyList(),
            )
        }

    fun stringsToJson(list: List<String>): JSONArray = JSONArray().apply { list.forEach { put(it) } }
    /**
     * Elements are read through optString, so a missing index reads as an empty string rather than
     * failing.
     */
    fun stringsFromJson(a: JSONArray): List<String> = (0 until a.length()).map { a.optString(it) }

    fun onlineRowsToJson(list: List<PosRepository.OnlineRow>): JSONArray =
        JSONArray().apply { list.forEach { put(onlineRowToJson(it)) } }
    fun onlineRowsFromJson(a: JSONArray): List<PosRepository.OnlineRow> =
        (0 until a.length()).map { onlineRowFromJson(a.optJSONObject(it) ?: JSONObject()) }

    fun splitCheckToJson(c: SplitCheck): JSONObject = JSONObject().apply {
        put("order", orderToJson(c.order))
        put("items", orderItemsToJson(c.items))
    }

    /**
     * Follows the same rules as kitchenTicketsFromJson: a missing order decodes from an empty
     * object and missing items become an empty list.
     */
    fun splitCheckFromJson(o: JSONObject) = SplitCheck(
        order = orderFromJson(o.optJSONObject("order") ?: JSONObject()),
        items = o.optJSONArray("items")?.let(::orderItemsFromJson) ?: emptyList(),
    )

    fun splitChecksToJson(list: List<SplitCheck>): JSONArray =
        JSONArray().apply { list.forEach { put(splitCheckToJson(it)) } }
    fun splitChecksFromJson(a: JSONArray): List<SplitCheck> =
        (0 until a.length()).map { splitCheckFromJson(a.optJSONObject(it) ?: JSONObject()) }

    /**
     * A null pair encodes to null rather than to an empty object, so pairFromJson gives null again
     * for an absent value.
     */
    fun pairToJson(p: Pair<String, String>?): JSONObject? = p?.let {
        JSONObject().apply { put("first", it.first); put("second", it.second) }
    }

    /**
     * A present object with missing keys decodes to a pair of empty strings, not to null.
     */
    fun pairFromJson(o: JSONObject?): Pair<String, String>? =
        o?.let { it.optString("first") to it.optString("second") }

    /**
     * Each (id, delta) pair becomes an object with id and delta keys; delta is an Int, so negative
     * changes keep their sign.
     */
    fun stockDeltasToJson(list: List<Pair<String, Int>>): JSONArray = JSONArray().apply {
        list.forEach { (id, delta) -> put(JSONObject().apply { put("id", id); put("delta", delta) }) }
    }

    /**
     * A missing id reads as an empty string and a missing delta as 0.
     */
    fun stockDeltasFromJson(a: JSONArray): List<Pair<String, Int>> =
        (0 until a.length()).map {
            val o = a.optJSONObject(it) ?: JSONObject()
            o.optString("id") to o.optInt("delta")
        }

    /**
     * The map is sent as an array of {orderId, items} entries because order ids become values
     * rather than JSON keys; the entries follow the map's iteration order.
     */
    fun itemsByOrderToJson(map: Map<String, List<OrderItem>>): JSONArray = JSONArray().apply {
        for ((orderId, items) in map) {
            put(JSONObject().apply { put("orderId", orderId); put("items", orderItemsToJson(items)) })
        }
    }

    /**
     * associate keeps the last entry for a repeated orderId, so [{orderId A, items [x]}, {orderId
     * A, items [y]}] decodes to A mapped to [y] only. Entries without an orderId all collapse onto
     * the empty-string key.
     */
    fun itemsByOrderFromJson(a: JSONArray): Map<String, List<OrderItem>> =
        (0 until a.length()).associate {
            val o = a.optJSONObject(it) ?: JSONObject()
            o.optString("orderId") to (o.optJSONArray("items")?.let(::orderItemsFromJson) ?: emptyList())
        }

    fun paymentsByOrderToJson(map: Map<String, List<Payment>>): JSONArray = JSONArray().apply {
        for ((orderId, payments) in map) {
            put(JSONObject().apply {
                put("orderId", orderId)
                put("payments", paymentsToJson(payments))
            })
        }
    }

    /**
     * The same duplicate rule as itemsByOrderFromJson holds: the last entry for an orderId wins,
     * and missing payments arrays become empty lists.
     */
    fun paymentsByOrderFromJson(a: JSONArray): Map<String, List<Payment>> =
        (0 until a.length()).associate {
            val o = a.optJSONObject(it) ?: JSONObject()
            o.optString("orderId") to (o.optJSONArray("payments")?.let(::paymentsFromJson) ?: emptyList())
        }

    fun methodTotalToJson(m: MethodTotal): JSONObject = JSONObject().apply {
        put("method", m.method)
        put("amount", m.amount)
        put("orders", m.orders)
    }

    /**
     * amount becomes NaN and orders 0 when absent.
     */
    fun methodTotalFromJson(o: JSONObject) = MethodTotal(
        method = o.optString("method"),
        amount = o.optDouble("amount"),
        orders = o.optInt("orders"),
    )

    fun methodTotalsToJson(list: List<MethodTotal>): JSONArray =
        JSONArray().apply { list.forEach { put(methodTotalToJson(it)) } }
    fun methodTotalsFromJson(a: JSONArray): List<MethodTotal> =
        (0 until a.length()).map { methodTotalFromJson(a.optJSONObject(it) ?: JSONObject()) }

    fun bestSellerToJson(b: BestSeller): JSONObject = JSONObject().apply {
        put("itemName", b.itemName)
        put("qty", b.qty)
        put("revenue", b.revenue)
    }

    /**
     * qty defaults to 0 and revenue to NaN when absent.
     */
    fun bestSellerFromJson(o: JSONObject) = BestSeller(
        itemName = o.optString("itemName"),
        qty = o.optInt("qty"),
        revenue = o.optDouble("revenue"),
    )

    fun bestSellersToJson(list: List<BestSeller>): JSONArray =
        JSONArray().apply { list.forEach { put(bestSellerToJson(it)) } }
    fun bestSellersFromJson(a: JSONArray): List<BestSeller> =
        (0 until a.length()).map { bestSellerFromJson(a.optJSONObject(it) ?: JSONObject()) }

    fun couponsToJson(list: List<Coupon>): JSONArray =
        JSONArray().apply { list.forEach { put(couponToJson(it)) } }
    fun couponsFromJson(a: JSONArray): List<Coupon> =
        (0 until a.length()).map { couponFromJson(a.optJSONObject(it) ?: JSONObject()) }

    fun onlineStatsToJson(s: PosRepository.OnlineStats): JSONObject = JSONObject().apply {
        put("orders", s.orders)
        put("printed", s.printed)
        put("done", s.done)
        put("failed", s.failed)
        put("delivery", s.delivery)
        put("pickup", s.pickup)
        put("sales", s.sales)
        put("cashExpected", s.cashExpected)
        put("cashCollected", s.cashCollected)
        put("needsReview", s.needsReview)
    }

    /**
     * The counts are ints defaulting to 0, while sales and the two cash figures are doubles
     * defaulting to NaN.
     */
    fun onlineStatsFromJson(o: JSONObject) = PosRepository.OnlineStats(
        orders = o.optInt("orders"),
        printed = o.optInt("printed"),
        done = o.optInt("done"),
        failed = o.optInt("failed"),
        delivery = o.optInt("delivery"),
        pickup = o.optInt("pickup"),
        sales = o.optDouble("sales"),
        cashExpected = o.optDouble("cashExpected"),
        cashCollected = o.optDouble("cashCollected"),
        needsReview = o.optInt("needsReview"),
    )

    /**
     * closedAt and closedBy are written for every shift, whatever its status.
     */
    fun drawerShiftToJson(s: DrawerShift): JSONObject = JSONObject().apply {
        put("id", s.id)
        put("openedAt", s.openedAt)
        put("closedAt", s.closedAt)
        put("openedBy", s.openedBy)
        put("closedBy", s.closedBy)
        put("startingCash", s.startingCash)
        put("actualCash", s.actualCash)
        put("expectedCash", s.expectedCash)
        put("notes", s.notes)
        put("status", s.status)
    }

    /**
     * A shift missing its status decodes as open; the id and both timestamps default to 0.
     */
    fun drawerShiftFromJson(o: JSONObject) = DrawerShift(
        id = o.optLong("id"),
        openedAt = o.optLong("openedAt"),
        closedAt = o.optLong("closedAt"),
        openedBy = o.optString("openedBy"),
        closedBy = o.optString("closedBy"),
        startingCash = o.optDouble("startingCash"),
        actualCash = o.optDouble("actualCash"),
        expectedCash = o.optDouble("expectedCash"),
        notes = o.optString("notes"),
        status = o.optString("status", "open"),
    )

    fun drawerShiftsToJson(list: List<DrawerShift>): JSONArray =
        JSONArray().apply { list.forEach { put(drawerShiftToJson(it)) } }
    fun drawerShiftsFromJson(a: JSONArray): List<DrawerShift> =
        (0 until a.length()).map { drawerShiftFromJson(a.optJSONObject(it) ?: JSONObject()) }

    fun drawerTxToJson(t: DrawerTransaction): JSONObject = JSONObject().apply {
        put("id", t.id)
        put("shiftId", t.shiftId)
        put("type", t.type)
        put("amount", t.amount)
        put("reason", t.reason)
        put("user", t.user)
        put("createdAt", t.createdAt)
    }

    /**
     * id and shiftId are read as longs and default to 0, which is also what an absent shift link
     * reads as.
     */
    fun drawerTxFromJson(o: JSONObject) = DrawerTransaction(
        id = o.optLong("id"),
        shiftId = o.optLong("shiftId"),
        type = o.optString("type"),
        amount = o.optDouble("amount"),
        reason = o.optString("reason"),
        user = o.optString("user"),
        createdAt = o.optLong("createdAt"),
    )

    fun drawerTxsToJson(list: List<DrawerTransaction>): JSONArray =
        JSONArray().apply { list.forEach { put(drawerTxToJson(it)) } }
    fun drawerTxsFromJson(a: JSONArray): List<DrawerTransaction> =
        (0 until a.length()).map { drawerTxFromJson(a.optJSONObject(it) ?: JSONObject()) }

    /**
     * Uses the same first and second keys as pairToJson but with a numeric second value.
     */
    fun stringDoublePairsToJson(list: List<Pair<String, Double>>): JSONArray =
        JSONArray().apply {
            list.forEach { (k, d) -> put(JSONObject().apply { put("first", k); put("second", d) }) }
        }

    /**
     * A missing second value becomes NaN and a missing first value an empty string.
     */
    fun stringDoublePairsFromJson(a: JSONArray): List<Pair<String, Double>> =
        (0 until a.length()).map {
            val o = a.optJSONObject(it) ?: JSONObject()
            o.optString("first") to o.optDouble("second")
        }

    /**
     * The shift is nested as a full shift object, its transactions as a transaction array and the
     * non-cash totals as first/second pairs, so the whole report round-trips in one object.
     */
    fun shiftReportToJson(r: ShiftReport): JSONObject = JSONObject().apply {
        put("shift", drawerShiftToJson(r.shift))
        put("cashSales", r.cashSales)
        put("cashRefunds", r.cashRefunds)
        put("paidIn", r.paidIn)
        put("paidOut", r.paidOut)
        put("expectedCash", r.expectedCash)
        put("actualCash", r.actualCash)
        put("difference", r.difference)
        put("transactions", drawerTxsToJson(r.transactions))
        put("nonCashTotals", stringDoublePairsToJson(r.nonCashTotals))
    }

    /**
     * The nested parts default independently: a missing shift decodes from an empty object, and
     * missing transaction or total arrays become empty lists.
     */
    fun shiftReportFromJson(o: JSONObject) = ShiftReport(
        shift = drawerShiftFromJson(o.optJSONObject("shift") ?: JSONObject()),
        cashSales = o.optDouble("cashSales"),
        cashRefunds = o.optDouble("cashRefunds"),
        paidIn = o.optDouble("paidIn"),
        paidOut = o.optDouble("paidOut"),
        expectedCash = o.optDouble("expectedCash"),
        actualCash = o.optDouble("actualCash"),
        difference = o.optDouble("difference"),
        transactions = o.optJSONArray("transactions")?.let(::drawerTxsFromJson) ?: emptyList(),
        nonCashTotals = o.optJSONArray("nonCashTotals")?.let(::stringDoublePairsFromJson) ?: emptyList(),
    )

    fun timecardToJson(t: Timecard): JSONObject = JSONObject().apply {
        put("id", t.id)
        put("userId", t.userId)
        put("userName", t.userName)
        put("clockIn", t.clockIn)
        put("clockOut", t.clockOut)
        put("notes", t.notes)
    }

    /**
     * clockIn and clockOut default to 0 when absent.
     */
    fun timecardFromJson(o: JSONObject) = Timecard(
        id = o.optLong("id"),
        userId = o.optString("userId"),
        userName = o.optString("userName"),
        clockIn = o.optLong("clockIn"),
        clockOut = o.optLong("clockOut"),
        notes = o.optString("notes"),
    )

    fun timecardsToJson(list: List<Timecard>): JSONArray =
        JSONArray().apply { list.forEach { put(timecardToJson(it)) } }
    fun timecardsFromJson(a: JSONArray): List<Timecard> =
        (0 until a.length()).map { timecardFromJson(a.optJSONObject(it) ?: JSONObject()) }

    /**
     * Bundles an order with its items and payments; importedOrderFromJson treats each of the three
     * parts as optional.
     */
    fun importedOrderToJson(imp: PosRepository.ImportedOrder): JSONObject = JSONObject().apply {
        put("order", orderToJson(imp.order))
        put("items", orderItemsToJson(imp.items))
        put("payments", paymentsToJson(imp.payments))
    }

    fun importedOrderFromJson(o: JSONObject) = PosRepository.ImportedOrder(
        order = orderFromJson(o.optJSONObject("order") ?: JSONObject()),
        items = o.optJSONArray("items")?.let(::orderItemsFromJson) ?: emptyList(),
        payments = o.optJSONArray("payments")?.let(::paymentsFromJson) ?: emptyList(),
    )

    fun importedOrdersToJson(list: List<PosRepository.ImportedOrder>): JSONArray =
        JSONArray().apply { list.forEach { put(importedOrderToJson(it)) } }
    fun importedOrdersFromJson(a: JSONArray): List<PosRepository.ImportedOrder> =
        (0 until a.length()).map { importedOrderFromJson(a.optJSONObject(it) ?: JSONObject()) }

    /**
     * Dispatches on the action string, and each branch builds one OutboxAction subtype from the
     * keys of that action. An unknown or missing action throws IllegalArgumentException, so
     * callers must handle it. In commitOrder, stockMultiplier defaults to -1, and customer and
     * tableUpdate stay null when their keys are missing. The split ticket's originalId and
     * occupyTable use nullableStringField, so absence becomes null, while other ids use
     * stringField and become empty strings. The void branch takes paid from the paid key and voidedBy
     * from voidedBy.
     */
    fun outboxActionFromJson(o: JSONObject): OutboxAction = when (stringField(o, "action")) {
        "commitOrder" -> OutboxAction.CommitOrder(
            order = orderFromJson(objectField(o, "order") ?: JSONObject()),
            items = orderItemsFromJson(arrayField(o, "items")),
            payments = paymentsFromJson(arrayField(o, "payments")),
            stockMultiplier = o.optInt("stockMultiplier", -1),
            tableUpdate = pairFromJson(objectField(o, "tableUpdate")),
            customer = objectField(o, "customer")?.let(::customerFromJson),
        )
        "commitOrderEdit" -> OutboxAction.CommitOrderEdit(
            order = orderFromJson(objectField(o, "order") ?: JSONObject()),
            items = orderItemsFromJson(arrayField(o, "items")),
            payments = paymentsFromJson(arrayField(o, "payments")),
            stockDeltas = stockDeltasFromJson(arrayField(o, "stockDeltas")),
            tableUpdate = pairFromJson(objectField(o, "tableUpdate")),
            customer = objectField(o, "customer")?.let(::customerFromJson),
        )
        "splitTicket" -> OutboxAction.SplitTicket(
            checks = splitChecksFromJson(arrayField(o, "checks")),
            originalId = nullableStringField(o, "originalId"),
            decrementStock = o.optBoolean("decrementStock"),
            occupyTable = nullableStringField(o, "occupyTable"),
        )
        "transferTicket" -> OutboxAction.TransferTicket(
            targetOrderId = stringField(o, "orderId"),
            newTable = stringField(o, "newTable"),
        )
        "mergeTickets" -> OutboxAction.MergeTickets(
            sourceIds = stringsFromJson(arrayField(o, "sourceIds")),
            targetOrderId = stringField(o, "targetOrderId"),
        )
        "deletePaidOrder" -> OutboxAction.DeletePaidOrder(stringField(o, "orderId"))
        "deleteOpenTicket" -> OutboxAction.DeleteOpenTicket(stringField(o, "orderId"))
        "voidOrderWithStock" -> OutboxAction.VoidOrderWithStock(
            targetOrderId = stringField(o, "orderId"),
            voidedBy = stringField(o, "voidedBy"),
            paid = o.optBoolean("paid"),
            reason = stringField(o, "reason"),
        )
        "refundOrderWithStock" -> OutboxAction.RefundOrderWithStock(
            targetOrderId = stringField(o, "orderId"),
            refundedBy = stringField(o, "refundedBy"),
            reason = stringField(o, "reason"),
        )
        else -> throw IllegalArgumentException("unknown outbox action: ${stringField(o, "action")}")
    }
}
