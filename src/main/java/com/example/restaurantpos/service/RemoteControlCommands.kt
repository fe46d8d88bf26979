/*
 * Handles remote commands and state reporting for the POS device. applyCommand reads a JSON
 * command's "cmd" (or "command") name and hands it to repository, settings, publishing,
 * health-check or token actions, then returns a success flag with a message. Remote setting
 * changes go through applySetting's allow-list and are saved only when it returns non-null.
 * sync_tables builds its changes with the pure planTableSync before it writes to the repository.
 * stateSnapshot gathers today's figures from midnight (startOfToday) up to now and puts them, with
 * app and settings info, into one JSON object; logTailText limits the crash log that log_tail
 * returns.
 */
package com.example.restaurantpos.service

import android.content.Context
import android.os.Build
import com.example.restaurantpos.data.CloudAuth
import com.example.restaurantpos.data.CrashLog
import com.example.restaurantpos.data.DeviceTokenStore
import com.example.restaurantpos.data.DiagReport
import com.example.restaurantpos.data.HealthActions
import com.example.restaurantpos.data.MethodTotal
import com.example.restaurantpos.data.PosDatabase
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.PosSettings
import com.example.restaurantpos.data.RestaurantTable
import com.example.restaurantpos.data.Role
import com.example.restaurantpos.data.SettingsStore
import com.example.restaurantpos.data.parseMenuImport
import com.example.restaurantpos.data.sanitizeMachineNo
import com.example.restaurantpos.net.SitePublisher
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar

/** Midnight today (local timezone) as epoch millis. */
fun startOfToday(ts: Long = System.currentTimeMillis()): Long =
    Calendar.getInstance().apply {
        // Calendar.getInstance uses the default timezone, and zeroing the time fields keeps the
        // calendar date of ts. For example, 14:35:10.250 local becomes 00:00:00.000 on the same
        // day.
        timeInMillis = ts
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

/**
 * Pure allow-list setter for the remote "set_setting" command. Only the keys below can be
 * changed remotely; every other key is rejected. Returns the new sanitized [PosSettings],
 * or null if the key is unknown or the value is invalid (bad number, non-boolean, empty list).
 */
fun applySetting(s: PosSettings, key: String, raw: String): PosSettings? {
    // The value is trimmed once for every key, so " 8.5 " parses as 8.5 and text fields never keep
    // leading or trailing blanks.
    val v = raw.trim()
    // Every accepted branch copies the settings and then runs sanitized(), so any normalising in
    // PosSettings also applies to remote changes. A null result means the change is rejected and
    // the caller saves nothing.
    return when (key) {
        "companyName" -> s.copy(companyName = v).sanitized()
        "companyAddress" -> s.copy(companyAddress = v).sanitized()
        "companyAddress2" -> s.copy(companyAddress2 = v).sanitized()
        "companyPhone" -> s.copy(companyPhone = v).sanitized()
        "companyExtra" -> s.copy(companyExtra = v).sanitized()
        "taxRate" -> { val d = v.toDoubleOrNull() ?: return null; s.copy(taxRate = d).sanitized() }
        "autoGratuityPct" -> { val d = v.toDoubleOrNull() ?: return null; s.copy(autoGratuityPct = d).sanitized() }
        "autoGratuityMinGuests" -> { val i = v.toIntOrNull() ?: return null; s.copy(autoGratuityMinGuests = i).sanitized() }
        "paperWidthMm" -> { val i = v.toIntOrNull() ?: return null; s.copy(paperWidthMm = i).sanitized() }
        "printerNo" -> s.copy(printerNo = sanitizeMachineNo(v)).sanitized()
        "tabletNo" -> s.copy(tabletNo = sanitizeMachineNo(v)).sanitized()
        "printerLanguage" -> s.copy(printerLanguage = v).sanitized()
        "selectedPrinter" -> s.copy(selectedPrinter = v).sanitized()
        "themeMode" -> s.copy(themeMode = v).sanitized()
        "themePreset" -> s.copy(themePreset = v).sanitized()
        "uiLanguage" -> if (v in setOf("auto", "zh", "en")) s.copy(uiLanguage = v).sanitized() else null
        "onlineOrdersEnabled" -> parseBooleanOrNull(v)?.let { s.copy(onlineOrdersEnabled = it).sanitized() }
        "hostModeEnabled" -> parseBooleanOrNull(v)?.let { s.copy(hostModeEnabled = it).sanitized() }
        "autoPublishMenu" -> parseBooleanOrNull(v)?.let { s.copy(autoPublishMenu = it).sanitized() }
        "barcodeScannerEnabled" -> parseBooleanOrNull(v)?.let { s.copy(barcodeScannerEnabled = it).sanitized() }
        "suggestedTips" -> {
            // Parts are compared with parsed values so that one bad entry rejects the whole list.
            // "15, 18,,20" gives [15, 18, 20], but "15,abc" gives two parts and one value, so it
            // returns null instead of silently dropping "abc".
            val parts = v.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            val values = parts.mapNotNull { it.toDoubleOrNull() }
            if (parts.isEmpty() || values.size != parts.size) null
            else s.copy(suggestedTips = values).sanitized()
        }
        "paymentMethods" -> {
            // Blank entries are dropped, so an input such as ",," ends up empty and is rejected. A
            // remote command therefore cannot clear every payment method.
            val list = v.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            if (list.isEmpty()) null else s.copy(paymentMethods = list).sanitized()
        }
        "footerLines" -> {
            // CR, LF or a pipe all split lines, so "Thanks|See you" gives two footer lines. Unlike
            // tips and payment methods, an empty result is accepted and clears the footer.
            val list = v.split("\r", "\n", "|").map { it.trim() }.filter { it.isNotEmpty() }
            s.copy(footerLines = list).sanitized()
        }
        // Not remotely settable: siteUrl, sitePublishKey, and any other key.
        else -> null
    }
}

/**
 * Matching is case-insensitive because of lowercase(). Any other text, including an empty string,
 * returns null, which rejects the setting instead of treating it as false.
 */
private fun parseBooleanOrNull(raw: String): Boolean? = when (raw.lowercase()) {
    "true", "1", "yes", "on" -> true
    "false", "0", "no", "off" -> false
    else -> null
}

/** Pure diff for "sync_tables": add missing desired tables, correct section/seats of existing
 *  ones, delete absent tables only if deletable, and keep the rest. */
fun planTableSync(
    existing: List<RestaurantTable>,
    desired: List<TableSpec>,
    deletable: Set<String>,
): TableSyncPlan {
    // Tables are matched by name only; if existing names repeat, associateBy keeps the last one.
    val byName = existing.associateBy { it.name }
    val desiredNames = desired.map { it.name }.toSet()
    val adds = desired.filter { it.name !in byName }
    // Only desired tables that already exist and differ in section or seats become edits;
    // unchanged ones appear in no list. For example, existing A(Main,4) with desired A(Main,6) is
    // an edit.
    val edits = desired.filter { d -> byName[d.name]?.let { it.section != d.section || it.seats != d.seats } ?: false }
    // Example: existing A, B and C, desired only A, deletable {B}. B goes into deletes and C goes
    // into the refused list, so C stays in place.
    val gone = existing.filter { it.name !in desiredNames }
    val deletes = gone.filter { it.name in deletable }.map { it.name }
    val refused = gone.filter { it.name !in deletable }.map { it.name }
    return TableSyncPlan(adds, edits, deletes, refused)
}

/**
 * The result's first value is success and the second is a human-readable message. Unknown command
 * names return false, and commands that change the menu or tables bump the matching refresh signal
 * after their writes.
 */
suspend fun applyCommand(
    context: Context,
    repo: PosRepository,
    s: PosSettings,
    command: JSONObject,
): Pair<Boolean, String> {
    // "cmd" wins, and "command" is read only when "cmd" is missing or blank.
    val cmdName = command.optString("cmd").ifBlank { command.optString("command") }.trim()
    when (cmdName) {
        // Pull this install's cloud menu and import it locally.
        "import_menu" -> {
            val installId = DiagReport.installId(context)
            // The menu endpoint is on the cloud service's host.
            val base = CloudAuth.baseUrl()
            val menuJson = runCatching {
                // The install id is URL-encoded into the query, and CloudAuth.apply adds
                // credentials to the connection before the request is sent.
                val conn = (URL("$base/v1/cloud/menu?install=${URLEncoder.encode(installId, "UTF-8")}")
                    .openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 30000
                    CloudAuth.apply(this, context)
                }
                // A non-2xx status gives null, and any thrown error such as a timeout is caught by
                // runCatching. Both end up as "menu fetch failed", and the connection is always
                // disconnected in finally.
                try { if (conn.responseCode !in 200..299) null else conn.inputStream.bufferedReader().use { it.readText() } }
                finally { conn.disconnect() }
            }.getOrNull()
            if (menuJson.isNullOrBlank()) return false to "menu fetch failed"
            // The plan is parsed against the current menu so that it can separate new ids from
            // updated ones. A parse error returns before any write happens.
            val plan = parseMenuImport(menuJson, repo.getMenu(), System.currentTimeMillis())
                .getOrElse { return false to "menu parse failed: ${it.message}" }
            // Categories are ensured before any item is written, so each imported item's category
            // already exists.
            repo.ensureCategories(plan.items.map { it.category })
            plan.items.forEach { item ->
                val bytes = plan.images[item.id]
                // Image bytes are stored locally first. If saving yields an empty path, the item
                // keeps the imageUrl it came with.
                val toSave = if (bytes != null) {
                    val path = repo.saveMenuImageBytes(context, item.id, bytes)
                    if (path.isNotEmpty()) item.copy(imagePath = path) else item
                } else item
                repo.upsertMenuItem(toSave)
            }
            // Modifier groups are written before options, and both before the item links that
            // refer to them.
            plan.modifierGroups.forEach { repo.upsertModifierGroup(it) }
            plan.modifierOptions.forEach { repo.upsertModifierOption(it) }
            if (plan.itemModifierLinks.isNotEmpty()) {
                // Links for item ids outside this import are skipped, so the import never rewires
                // items it did not bring in.
                val importedIds = plan.items.map { it.id }.toSet()
                plan.itemModifierLinks.forEach { (itemId, groupIds) ->
                    if (itemId in importedIds) repo.setItemModifierGroups(itemId, groupIds)
                }
            }
            // Publish to the site only when auto-publish is on and the site is configured.
            if (s.autoPublishMenu && s.siteUrl.isNotBlank() && s.sitePublishKey.isNotBlank()) {
                // The payload is built from the repository after the import, so the published menu
                // includes the newly imported items.
                val payload = SitePublisher.payload(
                    repo.getMenu(), repo.getCategories(), s, Build.MODEL ?: "android",
                )
                // The publish result is not read here, so the import reports success whatever the
                // publish outcome.
                SitePublisher.publish(s.siteUrl, s.sitePublishKey, payload)
            }
            // Bumped after all writes so that anything watching the menu reloads the final state.
            MenuRefresh.bump()
            return true to "imported ${plan.items.size} items (${plan.newIds.size} new, ${plan.updatedIds.size} updated)"
        }
        // Push this device's menu/categories/settings to the configured site (siteUrl/sitePublishKey).
        "publish_menu" -> {
            // Uses the stored siteUrl and sitePublishKey as they are, and passes the publisher's
            // ok flag and message straight back.
            val payload = SitePublisher.payload(
                repo.getMenu(), repo.getCategories(), s, Build.MODEL ?: "android",
            )
            val r = SitePublisher.publish(s.siteUrl, s.sitePublishKey, payload)
            return r.ok to r.message
        }
        "set_setting" -> {
            // Accepts key/value in args or at top level, args.raw, or a single-entry args object.
            val args = command.optJSONObject("args")
            // The key comes from args.key first, then from a top-level "key".
            var k = (args?.optString("key") ?: "").ifBlank { command.optString("key") }.trim()
            // The value comes from args.value, then the top-level value, then args.raw; isNull is
            // true both for missing fields and for JSON null. Numbers and booleans become text
            // through toString, so {"value":true} is handled as "true".
            var v: String? = when {
                args != null && !args.isNull("value") -> args.opt("value")?.toString()
                !command.isNull("value") -> command.opt("value")?.toString()
                args != null && !args.isNull("raw") -> args.opt("raw")?.toString()
                else -> null
            }
            // Shorthand form {"args":{"taxRate":"8"}}: when no explicit key was found, the first
            // key of args is the setting name and its value the new value.
            if (k.isEmpty() && args != null && args.length() > 0) { // {"key":"value"} shorthand
                val it = args.keys()
                if (it.hasNext()) { val rawKey = it.next(); k = rawKey.trim(); v = args.opt(rawKey)?.toString() }
            }
            if (k.isEmpty()) return false to "缺少设置项名称"
            // A missing value becomes an empty string. Text keys accept that, but numeric and
            // boolean keys reject it.
            val updated = applySetting(s, k, v ?: "")
                ?: return false to "拒绝修改设置项：$k（不支持的键或非法值）"
            // Success depends on whether the store saved, so a failed write is reported as false
            // together with the key.
            return if (SettingsStore(context).save(updated)) true to "已更新设置项：$k"
            else false to "写入设置失败（设备未保存）：$k"
        }
        // Make the table layout match the given list: add missing tables, correct section/seats,
        // and delete only vacant tables (not occupied, no open ticket) that are absent from the list.
        "sync_tables" -> {
            // Arguments may be nested under "args" or placed at the top level of the command.
            val args = command.optJSONObject("args") ?: command
            val arr = args.optJSONArray("tables")
            // LinkedHashMap keeps the order in which names first appear. A repeated name
            // overwrites the earlier spec but keeps its position.
            val desired = LinkedHashMap<String, TableSpec>()
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Names and sections are cut to 20 characters, and seats are clamped to 1..20 with
                // a default of 4. So "seats":0 becomes 1 and 50 becomes 20.
                val name = o.optString("name").trim().take(20)
                if (name.isEmpty()) continue
                val section = o.optString("section", "Ungrouped").trim().take(20).ifBlank { "Ungrouped" }
                val seats = o.optInt("seats", 4).coerceIn(1, 20)
                desired[name] = TableSpec(name, section, seats)
            }
            // An empty list is refused so that a malformed command cannot mark every table as
            // gone.
            if (desired.isEmpty()) return false to "sync_tables refused: empty desired list"
            val desiredList = desired.values.toList()
            val existing = repo.getTables()
            // A table is busy if any open ticket names it, even when its status is not "occupied".
            // Such tables are excluded from deletion.
            val busy = repo.getOpenTickets().map { it.table }.toSet()
            val deletable = existing.filter { it.status != "occupied" && it.name !in busy }.map { it.name }.toSet()
            val plan = planTableSync(existing, desiredList, deletable)
            val haveSections = repo.getSections().toSet()
            // Missing sections are created before adds and edits so that the tables can be placed
            // in them.
            desiredList.map { it.section }.distinct().filter { it !in haveSections }.forEach { repo.addSection(it) }
            plan.adds.forEach { repo.addTable(it.name, it.seats, it.section) }
            // The old and new names are the same here, so only seats and section change.
            plan.edits.forEach { repo.editTable(it.name, it.name, it.seats, it.section) }
            plan.deletes.forEach { repo.removeTable(it) }
            TablesRefresh.bump()
            // Example note: "tables synced: +2 ~1 -0 kept(in-use): T5".
            val note = buildString {
                append("tables synced: +${plan.adds.size} ~${plan.edits.size} -${plan.deletes.size}")
                if (plan.keptBlocked.isNotEmpty()) append(" kept(in-use): ${plan.keptBlocked.joinToString(",")}")
            }
            return true to note
        }
        // Add or edit a staff account with a pre-hashed PIN.
        "upsert_user" -> {
            val args = command.optJSONObject("args") ?: command
            val username = args.optString("username").trim()
            // Role defaults to CASHIER and is matched case-insensitively. An unknown name makes
            // valueOf throw, which is turned into the "bad user args" reply.
            val role = runCatching { Role.valueOf(args.optString("role", "CASHIER").trim().uppercase()) }.getOrNull()
                ?: return false to "bad user args"
            val hash = args.optString("pinHash").trim()
            if (username.isBlank()) return false to "bad user args"
            // The display name falls back to the username when "displayName" is absent.
            val display = args.optString("displayName", username)
            val ok = repo.upsertUserWithHash(username, hash, role, display)
            return ok to if (ok) "user upserted: $username" else "user upsert rejected"
        }
        "run_runbook" -> {
            // The runbook name is read from the top level first, then from args.runbook.
            val runbook = command.optString("runbook").ifBlank {
                command.optJSONObject("args")?.optString("runbook") ?: ""
            }.trim()
            if (runbook.isBlank()) return false to "缺少 runbook 名称"
            // The health action's own success flag is passed through, and its message is prefixed
            // with the runbook name.
            val result = HealthActions.runByName(context, s, runbook)
            return result.first to "runbook $runbook: ${result.second}"
        }
        "log_tail" -> return true to logTailText(CrashLog.report(context))
        "ping" -> return true to "pong"
        // Remove a staff account.
        "delete_user" -> {
            val args = command.optJSONObject("args") ?: command
            val username = args.optString("username").trim()
            if (username.isBlank()) return false to "missing username"
            // The repository's result decides success; the message is the same either way.
            val ok = repo.deleteUser(username)
            return ok to "delete_user $username"
        }
        // Store the given device token together with its tenant.
        "set_device_token" -> {
            val args = command.optJSONObject("args") ?: command
            val token = args.optString("token").trim()
            val tenantId = args.optString("tenantId").trim()
            val tenantName = args.optString("tenantName").trim()
            // Token and tenantId are required, while tenantName may be empty.
            if (token.isBlank() || tenantId.isBlank()) return false to "missing token/tenantId"
            DeviceTokenStore.save(context, token, tenantId, tenantName)
            return true to "device token bound to $tenantId"
        }
        else -> return false to "不认识的命令"
    }
}

/** Reads today's figures from the repository and builds the state snapshot. */
suspend fun stateSnapshot(
    context: Context,
    repo: PosRepository,
    s: PosSettings,
    now: Long = System.currentTimeMillis(),
): JSONObject {
    // Every query shares the same start and now, so all figures cover one consistent window from
    // local midnight.
    val start = startOfToday(now)
    return stateSnapshot(
        context,
        s,
        repo.getDaySummary(start, now),
        now,
        hourly = repo.getHourlySalesToday(start, now),
        topItems = repo.getTopSellingItemsToday(start, now, 10),
        categories = repo.getCategorySalesToday(start, now),
        activeTables = repo.getActiveTablesSummary(now),
        activeStaff = repo.getActiveStaffSummary(now),
        methodTotals = repo.getMethodTotals(start, now),
    )
}

/**
 * The device state payload: app/device info, selected settings, and today's figures
 * (flat legacy keys plus the `today` object with its analysis arrays).
 * The day summary and analysis lists are passed in, so the shape can be built without a database.
 */
fun stateSnapshot(
    context: Context,
    s: PosSettings,
    day: PosRepository.DaySummary,
    now: Long = System.currentTimeMillis(),
    hourly: List<PosRepository.HourlySalesStat> = emptyList(),
    topItems: List<PosRepository.TopSellingItemStat> = emptyList(),
    categories: List<PosRepository.CategorySalesStat> = emptyList(),
    activeTables: List<PosRepository.ActiveTableSummary> = emptyList(),
    activeStaff: List<PosRepository.ActiveStaffSummary> = emptyList(),
    methodTotals: List<MethodTotal> = emptyList(),
): JSONObject {
    // If the package lookup fails, the version name is reported blank and the version code as 0.
    val pi = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
    val vname = pi?.versionName ?: ""
    // API 28 and later use longVersionCode; older devices read the deprecated int versionCode and
    // widen it.
    val vcode = if (Build.VERSION.SDK_INT >= 28) pi?.longVersionCode ?: 0L else @Suppress("DEPRECATION") pi?.versionCode?.toLong() ?: 0L
    // The average ticket is rounded to cents. Gross 125.5 over 3 orders is 41.8333, ×100 gives
    // rint(4183.33) = 4183, so 41.83. Zero orders gives 0.0 and avoids a division.
    val avgTicket = if (day.orderCount > 0) Math.rint(day.gross / day.orderCount * 100) / 100.0 else 0.0
    // The day figures are written both as flat top-level keys and again inside "today", and open
    // tickets appear as both openTickets and openTicketCount.
    return JSONObject()
        .put("device", Build.MODEL ?: "")
        .put("model", Build.MODEL ?: "")
        .put("versionName", vname)
        .put("versionCode", vcode)
        .put("dbVersion", PosDatabase.DATABASE_VERSION)
        .put("at", now)
        // intakeOn reports the store's online-ordering switch.
        .put("intakeOn", s.onlineOrdersEnabled)
        .put("onlineOrdersEnabled", s.onlineOrdersEnabled)
        .put("printerLanguage", s.printerLanguage)
        .put("paperWidthMm", s.paperWidthMm)
        .put("selectedPrinter", s.selectedPrinter)
        .put("taxRate", s.taxRate)
        .put("suggestedTips", JSONArray(s.suggestedTips))
        .put("companyName", s.companyName)
        .put("orderCount", day.orderCount)
        .put("gross", day.gross)
        .put("cashCollected", day.cashCollected)
        .put("pickupCount", day.pickupCount)
        .put("dineInCount", day.dineInCount)
        .put("openTickets", day.openTickets)
        .put("openTicketCount", day.openTickets)
        .put("unprintedOnlineOrders", day.unprintedOnlineOrders)
        .put("today", JSONObject()
            .put("orderCount", day.orderCount)
            .put("gross", day.gross)
            .put("cashCollected", day.cashCollected)
            .put("pickupCount", day.pickupCount)
            .put("dineInCount", day.dineInCount)
            .put("openTickets", day.openTickets)
            .put("unprintedOnlineOrders", day.unprintedOnlineOrders)
            .put("avgTicket", avgTicket)
            .put("hourly", JSONArray().apply {
                // Each analysis list defaults to empty, so these arrays are present but empty when
                // no figures are passed in.
                hourly.forEach { stat ->
                    put(JSONObject()
                        .put("hour", stat.hour)
                        .put("count", stat.count)
                        .put("gross", stat.gross)
                        .put("dineIn", stat.dineInCount)
                        .put("pickup", stat.pickupCount))
                }
            })
            .put("topItems", JSONArray().apply {
                topItems.forEach { stat ->
                    put(JSONObject()
                        .put("name", stat.name)
                        .put("qty", stat.qty)
                        .put("amount", stat.amount))
                }
            })
            .put("categories", JSONArray().apply {
                categories.forEach { stat ->
                    put(JSONObject()
                        .put("category", stat.category)
                        .put("count", stat.count)
                        .put("gross", stat.gross))
                }
            })
            .put("activeTables", JSONArray().apply {
                activeTables.forEach { table ->
                    put(JSONObject()
                        .put("table", table.tableName)
                        .put("guests", table.guests)
                        .put("seatedMinutes", table.seatedMinutes)
                        .put("total", table.total)
                        .put("itemCount", table.itemCount)
                        .put("orderId", table.orderId))
                }
            })
            .put("activeStaff", JSONArray().apply {
                activeStaff.forEach { user ->
                    put(JSONObject()
                        .put("userId", user.userId)
                        .put("userName", user.userName)
                        .put("role", user.role)
                        .put("clockedInAt", user.clockedInAt)
                        .put("durationMinutes", user.durationMinutes))
                }
            })
            .put("paymentMethods", JSONArray().apply {
                // The "count" field carries each method's orders value.
                methodTotals.forEach { total ->
                    put(JSONObject()
                        .put("method", total.method)
                        .put("amount", total.amount)
                        .put("count", total.orders))
                }
            }))
}

/** Trims the report; if it is longer than [max], keeps only the last [max] characters with a note. */
fun logTailText(report: String?, max: Int = 6000): String {
    // A null or blank report returns a fixed placeholder message instead of an empty string.
    val t = report?.trim().orEmpty()
    if (t.isEmpty()) return "(没有错误记录)"
    // Example: a 10000-character report with max 6000 keeps the last 6000 characters, the newest
    // end of the log, after one header line that names the limit.
    return if (t.length <= max) t else "[截断，只保留最后 $max 字]\n" + t.takeLast(max)
}
