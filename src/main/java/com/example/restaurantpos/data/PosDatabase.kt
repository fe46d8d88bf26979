/*
 * Owns the app's single SQLite file and keeps its schema in step with the CREATE_* strings in the
 * companion. On first creation onCreate builds every table and seeds menu, tables, categories and
 * sections; onUpgrade replays guarded ALTERs for each version step that was skipped. Every open
 * then repairs the file in a fixed order: turn on foreign keys, rebuild tables whose money columns
 * are not INTEGER cents, rebuild order_items and payments without FOREIGN KEY, ensure the outbox
 * tables, then add any missing columns. The companion holds one shared helper tied to the
 * application context; init must run before db or writable is read, and close drops the helper so
 * the next access reopens the file.
 */
package com.example.restaurantpos.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLiteOpenHelper picks onCreate or onUpgrade from the stored user_version compared with
 * DATABASE_VERSION, then calls onOpen on every open, so the repair steps in onOpen also run right
 * after a create or an upgrade.
 */
class PosDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {


    /**
     * Runs only on a file with no schema, so it can use the plain CREATE TABLE strings; the outbox
     * DDL uses IF NOT EXISTS and would be harmless even if that table already existed.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_MENU)
        db.execSQL(CREATE_ORDERS)
        db.execSQL(CREATE_ORDER_ITEMS)
        db.execSQL(CREATE_PAYMENTS)
        db.execSQL(CREATE_COUPONS)
        db.execSQL(CREATE_MODIFIER_GROUPS)
        db.execSQL(CREATE_MODIFIER_OPTIONS)
        db.execSQL(CREATE_MENU_MODIFIERS)
        db.execSQL(CREATE_TABLES)
        db.execSQL(CREATE_CATEGORIES)
        db.execSQL(CREATE_SECTIONS)
        db.execSQL(CREATE_USERS)
        db.execSQL(CREATE_CUSTOMERS)
        db.execSQL(CREATE_ONLINE_ORDERS)
        db.execSQL(CREATE_DRAWER_SHIFTS)
        db.execSQL(CREATE_DRAWER_TRANSACTIONS)
        db.execSQL(CREATE_TIMECARDS)
        db.execSQL(CREATE_OFFLINE_OUTBOX)
        db.execSQL(CREATE_HOST_APPLIED_TX)
        // Seeds run after all tables exist, and each one inserts only when its table is empty. The
        // final ensureSchemaMatches adds nothing here, because every ADDED_COLUMNS entry also
        // appears in the CREATE_* strings just executed.
        seedMenu(db); seedTables(db); seedCategories(db); seedSections(db); ensureSchemaMatches(db)
    }


    /**
     * Each repair step is wrapped in its own runCatching, so a failure is logged and the later
     * steps still run; the database is opened even when a step fails.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // 每次打开都显式开启外键，ON DELETE CASCADE 才会生效
        runCatching { db.execSQL("PRAGMA foreign_keys = ON") }
            .onFailure { CrashLog.note("", "开启外键失败", it) }
        // 金额列转为整数分；成功才清除失败标记，失败则保持 true。
        // 须在外键重建之前：那次重建把美元小数原样拷进 INTEGER 列，这里就再认不出要转换
        runCatching { ensureMoneyInCents(db) }
            .onSuccess { moneyMigrationFailed = false }
            .onFailure { moneyMigrationFailed = true; CrashLog.note("", "", it) }
        // 建表语句里没有 FOREIGN KEY 的旧表在这里自愈，不依赖版本号
        runCatching { ensureForeignKeys(db) }
            .onFailure { CrashLog.note("", "", it) }
        // 保证离线 outbox 与幂等流水表存在；单独捕获，不影响后面的步骤
        runCatching {
            db.execSQL(CREATE_OFFLINE_OUTBOX)
            db.execSQL(CREATE_HOST_APPLIED_TX)
        }.onFailure { CrashLog.note("", "离线 outbox 表自愈失败", it) }
        // 按期望结构扫一遍真实表，缺哪列补哪列（幂等）
        runCatching { ensureSchemaMatches(db) }
            .onFailure { CrashLog.note("", "开库补列失败（可能有查询会报 no such column）", it) }
    }


    /**
     * Every block whose bound is above oldVersion runs, in ascending order. For example, an
     * upgrade from 20 runs the blocks for 21, 22, 23, 24, 25, 30, 31 and 32, and there is no block
     * for 26 to 29. The tableExists and columnExists guards let a block run against a file that
     * already has the change without failing.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) { db.execSQL(CREATE_TABLES); seedTables(db) }
        if (oldVersion < 3) { db.execSQL(CREATE_CATEGORIES); seedCategories(db) }
        // A newly added ord column is 0 on every row, so reseedCategoryOrder renumbers the rows by
        // name. For example, rows Drinks and Apps, both at ord 0, become Apps=0 and Drinks=1.
        if (oldVersion < 4) { if (!columnExists(db, "categories", "ord")) db.execSQL("ALTER TABLE categories ADD COLUMN ord INTEGER DEFAULT 0"); reseedCategoryOrder(db) }
        if (oldVersion < 5) {
            // The default 'Ungrouped' matches the last entry of DEFAULT_SECTIONS, which
            // seedSections inserts next, so existing tables land in a section that exists.
            if (!columnExists(db, "tables", "section")) db.execSQL("ALTER TABLE tables ADD COLUMN section TEXT DEFAULT 'Ungrouped'")
            if (!tableExists(db, "sections")) db.execSQL(CREATE_SECTIONS)
            seedSections(db)
        }
        if (oldVersion < 6) { if (!tableExists(db, "users")) db.execSQL(CREATE_USERS) }
        if (oldVersion < 7) { if (!columnExists(db, "orders", "order_type")) db.execSQL("ALTER TABLE orders ADD COLUMN order_type TEXT DEFAULT 'Dine In'") }
        if (oldVersion < 8) {
            if (!columnExists(db, "orders", "")) db.execSQL("ALTER TABLE orders ADD COLUMN tax_pct REAL DEFAULT 0")
            if (!columnExists(db, "orders", "gratuity_pct")) db.execSQL("ALTER TABLE orders ADD COLUMN gratuity_pct REAL DEFAULT 0")
            if (!columnExists(db, "orders", "")) db.execSQL("ALTER TABLE orders ADD COLUMN tip_pct REAL DEFAULT 0")
        }
        if (oldVersion < 9) { if (!columnExists(db, "orders", "guests")) db.execSQL("ALTER TABLE orders ADD COLUMN guests INTEGER DEFAULT 1") }
        if (oldVersion < 10) { if (!columnExists(db, "orders", "payment_method")) db.execSQL("ALTER TABLE orders ADD COLUMN payment_method TEXT DEFAULT ''") }
        // This step adds change as REAL, holding dollars. On the next open ensureMoneyInCents sees
        // a non-INTEGER declaration on a money column of orders, rebuilds orders and multiplies
        // the stored values by 100.
        if (oldVersion < 11) { if (!columnExists(db, "orders", "change")) db.execSQL("ALTER TABLE orders ADD COLUMN change REAL DEFAULT 0") }
        if (oldVersion < 12) { if (!columnExists(db, "orders", "refunded")) db.execSQL("ALTER TABLE orders ADD COLUMN refunded INTEGER DEFAULT 0") }
        if (oldVersion < 13) {
            if (!columnExists(db, "orders", "saved_by")) db.execSQL("ALTER TABLE orders ADD COLUMN saved_by TEXT DEFAULT ''")
            if (!columnExists(db, "orders", "paid_by")) db.execSQL("ALTER TABLE orders ADD COLUMN paid_by TEXT DEFAULT ''")
        }
        if (oldVersion < 14) { if (!columnExists(db, "menu_items", "image")) db.execSQL("ALTER TABLE menu_items ADD COLUMN image TEXT") }
        if (oldVersion < 15) { if (!columnExists(db, "menu_items", "color")) db.execSQL("ALTER TABLE menu_items ADD COLUMN color TEXT") }
        if (oldVersion < 16) {
            if (!columnExists(db, "orders", "customer_name")) db.execSQL("ALTER TABLE orders ADD COLUMN customer_name TEXT DEFAULT ''")
            if (!columnExists(db, "orders", "customer_phone")) db.execSQL("ALTER TABLE orders ADD COLUMN customer_phone TEXT DEFAULT ''")
            if (!columnExists(db, "orders", "customer_address")) db.execSQL("ALTER TABLE orders ADD COLUMN customer_address TEXT DEFAULT ''")
            if (!tableExists(db, "customers")) db.execSQL(CREATE_CUSTOMERS)
        }
        if (oldVersion < 17) {
            if (!tableExists(db, "payments")) db.execSQL(CREATE_PAYMENTS)
            if (!columnExists(db, "orders", "split_group")) db.execSQL("ALTER TABLE orders ADD COLUMN split_group TEXT DEFAULT ''")
        }
        if (oldVersion < 18) {
            if (!columnExists(db, "orders", "voided")) db.execSQL("ALTER TABLE orders ADD COLUMN voided INTEGER DEFAULT 0")
            if (!columnExists(db, "orders", "voided_by")) db.execSQL("ALTER TABLE orders ADD COLUMN voided_by TEXT DEFAULT ''")
            if (!columnExists(db, "orders", "discount")) db.execSQL("ALTER TABLE orders ADD COLUMN discount REAL DEFAULT 0")
            if (!columnExists(db, "orders", "coupon_code")) db.execSQL("ALTER TABLE orders ADD COLUMN coupon_code TEXT DEFAULT ''")
            if (!columnExists(db, "order_items", "discount_pct")) db.execSQL("ALTER TABLE order_items ADD COLUMN discount_pct REAL DEFAULT 0")
            if (!columnExists(db, "order_items", "comped")) db.execSQL("ALTER TABLE order_items ADD COLUMN comped INTEGER DEFAULT 0")
            if (!tableExists(db, "coupons")) db.execSQL(CREATE_COUPONS)
        }
        if (oldVersion < 19) {
            if (!tableExists(db, "modifier_groups")) db.execSQL(CREATE_MODIFIER_GROUPS)
            if (!tableExists(db, "modifier_options")) db.execSQL(CREATE_MODIFIER_OPTIONS)
            if (!tableExists(db, "menu_modifiers")) db.execSQL(CREATE_MENU_MODIFIERS)
            if (!columnExists(db, "order_items", "modifiers")) db.execSQL("ALTER TABLE order_items ADD COLUMN modifiers TEXT DEFAULT ''")
        }
        if (oldVersion < 20) { if (!columnExists(db, "menu_items", "barcode")) db.execSQL("ALTER TABLE menu_items ADD COLUMN barcode TEXT DEFAULT ''") }
        if (oldVersion < 21) {
            if (!columnExists(db, "menu_items", "stock")) db.execSQL("ALTER TABLE menu_items ADD COLUMN stock INTEGER DEFAULT -1")
            if (!columnExists(db, "menu_items", "low_stock")) db.execSQL("ALTER TABLE menu_items ADD COLUMN low_stock INTEGER DEFAULT 0")
            if (!columnExists(db, "order_items", "menu_item_id")) db.execSQL("ALTER TABLE order_items ADD COLUMN menu_item_id TEXT DEFAULT ''")
        }
        if (oldVersion < 22) { if (!columnExists(db, "order_items", "kitchen_done")) db.execSQL("ALTER TABLE order_items ADD COLUMN kitchen_done INTEGER DEFAULT 0") }
        if (oldVersion < 23) { if (!columnExists(db, "orders", "refunded_by")) db.execSQL("ALTER TABLE orders ADD COLUMN refunded_by TEXT DEFAULT ''") }
        if (oldVersion < 24) {
            if (!tableExists(db, "online_orders")) db.execSQL(CREATE_ONLINE_ORDERS)
        }
        if (oldVersion < 25) {
            if (!columnExists(db, "online_orders", "pickup")) db.execSQL("ALTER TABLE online_orders ADD COLUMN pickup INTEGER DEFAULT 0")
            // total is added as REAL here. ensureMoneyInCents later rebuilds online_orders with an
            // INTEGER total and scales the stored values by 100.
            if (!columnExists(db, "online_orders", "total")) db.execSQL("ALTER TABLE online_orders ADD COLUMN total REAL DEFAULT 0")
            if (!columnExists(db, "online_orders", "needs_review")) db.execSQL("ALTER TABLE online_orders ADD COLUMN needs_review INTEGER DEFAULT 0")
        }
        if (oldVersion < 30) { if (!columnExists(db, "menu_items", "description")) db.execSQL("ALTER TABLE menu_items ADD COLUMN description TEXT DEFAULT ''") }
        // The payments tip column is created as INTEGER, so it needs no conversion to cents later.
        if (oldVersion < 31) { if (!columnExists(db, "payments", "tip")) db.execSQL("ALTER TABLE payments ADD COLUMN tip INTEGER DEFAULT 0") }
        if (oldVersion < 32) {
            // Both statements use CREATE TABLE IF NOT EXISTS, so running them again on a file that
            // already has the tables changes nothing.
            db.execSQL(CREATE_OFFLINE_OUTBOX)
            db.execSQL(CREATE_HOST_APPLIED_TX)
        }
        // 无条件补齐缺失的表和列（幂等，只补缺失的，不动已有数据）
        ensureSchemaMatches(db)
    }


    /** 返回 [targetDdl] 里声明、且在真实 [table] 中已存在的列，供重建时 INSERT…SELECT 拷贝。 */
    internal fun columnsForRebuild(db: SQLiteDatabase, table: String, targetDdl: String): List<String> {
        val existingInRealTable = mutableSetOf<String>()
        db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            while (cursor.moveToNext()) existingInRealTable.add(cursor.getString(1))
        }
        // The result keeps the order of the target DDL and keeps only names found in the real
        // table. The caller can therefore use one list for both the INSERT columns and the SELECT
        // columns. Old columns that the target lacks are dropped, and the result is empty when no
        // names overlap.
        return parseColumns(targetDdl).map { it.first }.filter { it in existingInRealTable }
    }

    // 旧表建表语句里没有 FOREIGN KEY 时，按目标结构重建一次并重放原有索引
    private fun ensureForeignKeys(db: SQLiteDatabase) {
        // Only order_items and payments are checked here; drawer_transactions is created with its
        // foreign key from the start.
        for ((table, targetDdl) in listOf("order_items" to CREATE_ORDER_ITEMS, "payments" to CREATE_PAYMENTS)) {
            if (!tableExists(db, table)) continue
            // sqlite_master.sql keeps the CREATE text of the table, with any ALTER ADD COLUMN
            // changes applied. A missing row skips the table.
            val currentSql = db.rawQuery("SELECT sql FROM sqlite_master WHERE type='table' AND name=?", arrayOf(table)).use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            } ?: continue
            // This is a text check on the stored CREATE statement. Once the rebuild has installed
            // the target DDL the check matches, so each table is rebuilt at most once.
            if (currentSql.contains("FOREIGN KEY", ignoreCase = true)) continue
            val indexSqls = mutableListOf<String>()
            // DROP TABLE removes the table's indexes, so their CREATE INDEX text is saved first
            // for replay. Indexes that SQLite creates itself have NULL sql and are left out.
            db.rawQuery("SELECT name, sql FROM sqlite_master WHERE type='index' AND tbl_name=? AND sql IS NOT NULL", arrayOf(table)).use { c ->
                while (c.moveToNext()) { val sql = c.getString(1); if (!sql.isNullOrBlank()) indexSqls += sql }
            }
            val tmpTable = "${table}" + "_fk_migration_tmp"
            // This relies on the DDL starting exactly with "CREATE TABLE <table> " followed by a
            // space. That prefix is swapped so the new table is built under the temporary name
            // while the old one still holds the data.
            val tmpDdl = targetDdl.replaceFirst("CREATE TABLE $table ", "CREATE TABLE $tmpTable ")
            // 重建期间临时关闭外键校验，结束后恢复
            db.execSQL("PRAGMA foreign_keys = OFF")
            db.beginTransaction()
            try {
                db.execSQL(tmpDdl)
                // 只拷贝旧表与新表共有的列，新列由 DEFAULT 自动填
                val cols = columnsForRebuild(db, table, tmpDdl)
                // Throwing here skips setTransactionSuccessful, so endTransaction rolls back the
                // temporary table. The exception then reaches onOpen's runCatching.
                if (cols.isEmpty()) throw IllegalStateException("$table 时找不到可拷贝的列")
                val colList = cols.joinToString(", ")
                db.execSQL("INSERT INTO $tmpTable ($colList) SELECT $colList FROM $table")
                db.execSQL("DROP TABLE $table")
                // The rename gives the new table the original name. Its FOREIGN KEY clause points
                // at orders(id), which is unchanged.
                db.execSQL("ALTER TABLE $tmpTable RENAME TO $table")
                // The saved index statements name the original table, so they can run only after
                // the rename.
                indexSqls.forEach { db.execSQL(it) }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                // This sits in finally so foreign keys are turned back on even when the rebuild
                // throws.
                db.execSQL("PRAGMA foreign_keys = ON")
            }
            val violations = db.rawQuery("PRAGMA foreign_key_check($table)", null).use { it.count }
            if (violations > 0) {
                val memo = if (table == "order_items") { "" } else { "" }
                CrashLog.note("", "$violations$memo")
            }
        }
    }


    // 金额列声明不是 INTEGER 时，按目标结构重建整表（保留历史多余列、默认值和索引）
    private fun ensureMoneyInCents(db: SQLiteDatabase) {
        val moneyTables = listOf(
            Triple("menu_items", CREATE_MENU, setOf("price")),
            Triple("orders", CREATE_ORDERS, setOf("total", "change", "discount")),
            Triple("payments", CREATE_PAYMENTS, setOf("amount", "cash_received", "")),
            Triple("modifier_options", CREATE_MODIFIER_OPTIONS, setOf("price_delta")),
            Triple("order_items", CREATE_ORDER_ITEMS, setOf("price")),
            Triple("online_orders", CREATE_ONLINE_ORDERS, setOf("total", "cash_collected"))
        )
        // Each entry pairs a table with its target DDL and the columns that hold money. A table is
        // rebuilt when any of those columns exists with a declared type other than INTEGER.
        for ((table, create, moneyColumns) in moneyTables) {
            if (!tableExists(db, table)) continue
            val cols = mutableMapOf<String, String>()          // name -> declaredType
            val colDefaults = mutableMapOf<String, String?>()        // name -> defaultValue
            db.rawQuery("PRAGMA table_info($table)", null).use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(1)
                    val decl = c.getString(2) ?: ""
                    val dv = c.getString(4)
                    cols[name] = decl; colDefaults[name] = dv
                }
            }
            // A listed money column that the table lacks does not trigger a rebuild. A declared
            // type of REAL, or any text other than INTEGER in any letter case, does.
            val needFix = moneyColumns.any { c ->
                val decl = cols[c] ?: return@any false // 列不存在跳过
                !decl.equals("INTEGER", ignoreCase = true)
            }
            if (!needFix) continue

            val indexSqls = mutableListOf<String>()
            db.rawQuery(
                "SELECT name, sql FROM sqlite_master WHERE type='index' AND tbl_name=? AND sql IS NOT NULL",
                arrayOf(table)
            ).use { c -> while (c.moveToNext()) { val sql = c.getString(1); if (!sql.isNullOrBlank()) indexSqls += sql } }

            // 旧表里有、目标结构里没有的列也要带到新表，否则拷贝会丢数据
            val targetCols = parseColumns(create).map { it.first }.toSet()
            // These are columns present in the real table but absent from the target DDL. They are
            // appended to the new table so the copy below keeps their data.
            val extraHistoricalCols = cols.keys.filter { it !in targetCols }
            val tmp = table + "_tmp"
            // The extra columns are spliced in before the final closing parenthesis of the DDL.
            // For example, an old column legacy TEXT with default 'x' turns "…, void_reason TEXT
            // DEFAULT '')" into "…, void_reason TEXT DEFAULT '', legacy TEXT DEFAULT 'x')".
            val newCreate = create.replaceFirst(
                "CREATE TABLE $table ", "CREATE TABLE $tmp "
            ).let { base ->
                if (extraHistoricalCols.isEmpty()) base else
                    Regex("\\)$").replaceFirst(base,
                    ", " + extraHistoricalCols.joinToString(", ") { c ->
                        val decl = if (c in moneyColumns) "INTEGER" else cols[c].let {
                            // An extra column with no declared type is recreated as TEXT, and an
                            // extra money column is forced to INTEGER.
                            if (it.isNullOrBlank()) "TEXT" else it
                        }
                        val def = colDefaults[c]?.let { d -> if (d.isNotBlank()) d else null }
                        // dflt_value is already SQL literal text, so it can follow DEFAULT
                        // unchanged. A default is not carried over for a money column, because its
                        // old value would be in dollars.
                        if (def != null && c !in moneyColumns) "${c} ${decl} DEFAULT $def" else "${c} ${decl}"
                    } + ")"
                )
            }
            // Every old column exists in the new table, either from the target DDL or as an
            // appended extra, so all of them are copied. Columns found only in the target take
            // their DEFAULT.
            val colList = cols.keys.joinToString(", ")
            val selectList = cols.keys.joinToString(", ") { c ->
                when {
                    // Only money columns not yet declared INTEGER are scaled. For example, a price
                    // of 12.5 becomes ROUND(1250.0), and 3.456 becomes ROUND(345.6)=346.0. An
                    // INTEGER column stores such whole reals as integers, so the values end up as
                    // 1250 and 346.
                    c in moneyColumns && !(cols[c]?.trim()?.uppercase() ?: "").startsWith("INTEGER") -> "ROUND(" + c + " * 100) AS " + c
                    else -> c
                }
            }

            // 重建期间临时关闭外键校验，结束后恢复
            db.execSQL("PRAGMA foreign_keys = OFF")
            db.beginTransaction()
            try {
                db.execSQL(newCreate)
                // The SELECT list mirrors colList name by name, so each value lands in the column
                // of the same name, with money columns scaled on the way in.
                db.execSQL("INSERT INTO $tmp ($colList) SELECT $selectList FROM $table")
                db.execSQL("DROP TABLE $table")
                db.execSQL("ALTER TABLE ${tmp} RENAME TO $table")
                // The saved indexes are recreated on the renamed table, and all of this happens
                // inside the same transaction.
                indexSqls.forEach { db.execSQL(it) }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
                db.execSQL("PRAGMA foreign_keys = ON")
            }
        }
    }


    /**
     * The table name is passed as a bound argument, and the cursor is closed before the result is
     * returned.
     */
    private fun tableExists(db: SQLiteDatabase, name: String): Boolean {
        val c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", arrayOf(name))
        val has = c.moveToFirst(); c.close(); return has
    }


    /** 对照期望结构补齐缺失的表和列。 */
    private fun ensureSchemaMatches(db: SQLiteDatabase) {
        // The CREATE string for each table is the expected shape. A table missing from the file is
        // created whole, and for an existing table only the missing columns are added.
        val wantedTables = listOf(
            "menu_items" to CREATE_MENU,
            "orders" to CREATE_ORDERS,
            "order_items" to CREATE_ORDER_ITEMS,
            "payments" to CREATE_PAYMENTS,
            "coupons" to CREATE_COUPONS,
            "modifier_groups" to CREATE_MODIFIER_GROUPS,
            "modifier_options" to CREATE_MODIFIER_OPTIONS,
            "menu_modifiers" to CREATE_MENU_MODIFIERS,
            "tables" to CREATE_TABLES,
            "categories" to CREATE_CATEGORIES,
            "sections" to CREATE_SECTIONS,
            "users" to CREATE_USERS,
            "customers" to CREATE_CUSTOMERS,
            "online_orders" to CREATE_ONLINE_ORDERS,
            "drawer_shifts" to CREATE_DRAWER_SHIFTS,
            "drawer_transactions" to CREATE_DRAWER_TRANSACTIONS,
            "timecards" to CREATE_TIMECARDS,
            "offline_outbox" to CREATE_OFFLINE_OUTBOX,
            "host_applied_tx" to CREATE_HOST_APPLIED_TX
        )
        for ((table, create) in wantedTables) {
            // A table created here already has every column in its DDL, so the column scan is
            // skipped.
            if (!tableExists(db, table)) { db.execSQL(create); continue }
            val existing = mutableSetOf<String>()
            db.rawQuery("PRAGMA table_info($table)", null).use { c ->
                while (c.moveToNext()) existing += c.getString(1)
            }
            // CREATE_* 解析出的「全量期望列」= 单一来源 of truth
            val wanted = mutableMapOf<String, String>() // name -> columnDef
            for ((n, d) in parseColumns(create)) wanted[n] = d
            // 追加 ADDED_COLUMNS 里历史补过的列
            for (added in ADDED_COLUMNS.filter { it.substringBefore('|') == table }) {
                val spec = added.split('|')
                val name = spec[1]; val def = spec[2]
                if (name !in wanted) wanted[name] = def
            }
            for ((name, def) in wanted) {
                if (name !in existing) {
                    // ALTER TABLE ADD COLUMN adds the column to existing rows with its DEFAULT. If
                    // a statement throws, the remaining columns and tables are skipped, and
                    // onOpen's runCatching logs the error.
                    db.execSQL("ALTER TABLE ${table} ADD COLUMN ${name} $def")
                }
            }
        }
    }


    /** 解析 CREATE TABLE 的列定义（名 + 类型串）。只取真正的"列"声明，跳过约束行。 */
    private fun parseColumns(ddl: String): List<Pair<String, String>> {
        // The body is the text between the first '(' and the last ')'; DDL without '(' gives an
        // empty body and an empty result.
        val body = ddl.substringAfter('(', "").substringBeforeLast(')')
        // 手写括号计数,把 body 切成顶层逗号分隔的片段(默认值里可能有逗号/括号)
        val decls = mutableListOf<String>()
        val sb = StringBuilder()
        var depth = 0
        // Commas are treated as separators only at parenthesis depth 0. For CREATE_MENU_MODIFIERS
        // the body "item_id TEXT, group_id TEXT, PRIMARY KEY (item_id, group_id)" therefore splits
        // into three pieces, and the comma inside "(item_id, group_id)" does not split.
        for (ch in body) {
            when (ch) {
                '(' -> { depth++; sb.append(ch) }
                ')' -> { depth--; sb.append(ch) }
                ',' -> if (depth == 0) { decls += sb.toString(); sb.setLength(0) } else sb.append(ch)
                else -> sb.append(ch)
            }
        }
        if (sb.isNotBlank()) decls += sb.toString()
        val skip = setOf("PRIMARY", "UNIQUE", "FOREIGN", "CHECK", "CONSTRAINT")
        val out = mutableListOf<Pair<String, String>>()
        for (raw in decls) {
            val t = raw.trim()
            if (t.isEmpty()) continue
            val firstWord = t.substringBefore(' ').substringBefore('(').trim()
            // Pieces that start with a constraint keyword are dropped, so the PRIMARY KEY (...)
            // and FOREIGN KEY(...) pieces are skipped. In the example above this leaves (item_id,
            // TEXT) and (group_id, TEXT).
            if (firstWord.uppercase() in skip) continue
            val name = firstWord.takeIf { it.isNotEmpty() } ?: continue
            // The definition is everything after the first space, for example "INTEGER PRIMARY KEY
            // AUTOINCREMENT" for line_id. A bare name with no type gets an empty definition.
            val rest = t.substringAfter(' ', "").trim()
            out += name to rest
        }
        return out
    }


    private fun columnExists(db: SQLiteDatabase, table: String, column: String): Boolean {
        val c = db.rawQuery("PRAGMA table_info($table)", null)
        var found = false
        while (c.moveToNext()) if (c.getString(1) == column) { found = true; break }
        c.close(); return found
    }


    // 历次新增过的列（表|列|定义），由 ensureSchemaMatches 对照真实表结构补齐，列已存在则跳过
    private val ADDED_COLUMNS: List<String> = listOf(
        "menu_items|image|TEXT", "menu_items|color|TEXT",
        "menu_items|barcode|TEXT DEFAULT ''",
        "menu_items|stock|INTEGER DEFAULT -1",
        "menu_items|low_stock|INTEGER DEFAULT 0",
        "menu_items|publish_online|INTEGER DEFAULT 1",
        "menu_items|description|TEXT DEFAULT ''",
        "customers|orders_count|INTEGER DEFAULT 0",
        "customers|points|INTEGER DEFAULT 0",
        "customers|total_spent_cents|INTEGER DEFAULT 0",
        "orders|refunded|INTEGER DEFAULT 0",
        "orders|order_type|TEXT DEFAULT 'Dine In'",
        "orders|tax_pct|REAL DEFAULT 0", "orders|gratuity_pct|REAL DEFAULT 0", "orders|tip_pct|REAL DEFAULT 0",
        "orders|guests|INTEGER DEFAULT 1",
        "orders|payment_method|TEXT DEFAULT ''", "orders|change|INTEGER DEFAULT 0",
        "orders|saved_by|TEXT DEFAULT ''", "orders|paid_by|TEXT DEFAULT ''",
        "orders|customer_name|TEXT DEFAULT ''", "orders|customer_phone|TEXT DEFAULT ''", "orders|customer_address|TEXT DEFAULT ''",
        "orders|split_group|TEXT DEFAULT ''",
        "orders|voided|INTEGER DEFAULT 0", "orders|voided_by|TEXT DEFAULT ''",
        "orders|discount|INTEGER DEFAULT 0", "orders|coupon_code|TEXT DEFAULT ''",
        "orders|refunded_by|TEXT DEFAULT ''",
        "orders|void_reason|TEXT DEFAULT ''",
        "order_items|discount_pct|REAL DEFAULT 0", "order_items|comped|INTEGER DEFAULT 0",
        "order_items|modifiers|TEXT DEFAULT ''", "order_items|menu_item_id|TEXT DEFAULT ''",
        "order_items|kitchen_done|INTEGER DEFAULT 0",
        "order_items|seat_number|INTEGER DEFAULT 0",
        "order_items|course_number|INTEGER DEFAULT 1",
        "order_items|comp_reason|TEXT DEFAULT ''",
        "tables|section|TEXT DEFAULT 'Ungrouped'",
        "categories|ord|INTEGER DEFAULT 0",
        "online_orders|pickup|INTEGER DEFAULT 0",
        "online_orders|total|INTEGER DEFAULT 0",
        "online_orders|needs_review|INTEGER DEFAULT 0",
        "payments|tip|INTEGER DEFAULT 0"
    )


    private fun seedSections(db: SQLiteDatabase) {
        // Only an empty sections table is seeded, and ord takes the list index 0 to 3, so rows a
        // user has already added or renamed are never replaced.
        if (getCount(db, "SELECT COUNT(*) FROM sections") == 0) {
            DEFAULT_SECTIONS.forEachIndexed { i, name ->
                db.insert("sections", null, ContentValues().apply { put("name", name); put("ord", i) })
            }
        }
    }


    private fun seedCategories(db: SQLiteDatabase) {
        if (getCount(db, "SELECT COUNT(*) FROM categories") == 0) {
            // Categories come from SeedData in list order, with ord set to their index. This runs
            // only while the table is empty.
            SeedData.categories.forEachIndexed { i, c ->
                db.insert("categories", null, ContentValues().apply { put("name", c); put("ord", i) })
            }
        }
    }


    private fun reseedCategoryOrder(db: SQLiteDatabase) {
        // The ORDER BY ord, name gives ties at the same ord a stable order by name. Each row read
        // is then numbered from 0 upward.
        val c = db.rawQuery("SELECT name FROM categories ORDER BY ord, name", null)
        var i = 0
        // The update is bound on the category name, which is the primary key, so each row receives
        // exactly one new ord.
        while (c.moveToNext()) { db.execSQL("UPDATE categories SET ord = ? WHERE name = ?", arrayOf<Any>(i++, c.getString(0))) }
        c.close()
    }


    private fun seedMenu(db: SQLiteDatabase) {
        if (getCount(db, "SELECT COUNT(*) FROM menu_items") == 0) {
            SeedData.menuItems.forEach { item ->
                val values = ContentValues().apply {
                    put("id", item.id); put("name", item.name)
                    // price is stored as INTEGER cents to match CREATE_MENU, which is why it goes
                    // through Money.toCents, while the Boolean fields are stored as 1 or 0.
                    put("price", Money.toCents(item.price)); put("category", item.category)
                    put("available", if (item.available) 1 else 0)
                    put("publish_online", if (item.publishOnline) 1 else 0)
                }
                db.insert("menu_items", null, values)
            }
        }
    }


    private fun seedTables(db: SQLiteDatabase) {
        if (getCount(db, "SELECT COUNT(*) FROM tables") == 0) {
            (1..8).forEach { i ->
                db.insert("tables", null, ContentValues().apply {
                    // This creates tables named "1" to "8". Tables 1 to 4 get 2 seats in Indoor
                    // and tables 5 to 8 get 4 seats in Patio, and all start with status free.
                    put("name", i.toString())
                    put("seats", if (i <= 4) 2 else 4)
                    put("status", "free")
                    put("section", if (i <= 4) "Indoor" else "Patio")
                })
            }
        }
    }


    private fun getCount(db: SQLiteDatabase, sql: String): Int {
        // Returns 0 when the query yields no row; otherwise it returns the first column of the
        // first row.
        val c = db.rawQuery(sql, null); val n = if (c.moveToFirst()) c.getInt(0) else 0; c.close(); return n
    }


    companion object {
        const val DATABASE_NAME = "pos_db"
        /**
         * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version, so a
         * new step needs a matching oldVersion block or ADDED_COLUMNS entry.
         */
        const val DATABASE_VERSION = 32
        private val DEFAULT_SECTIONS = listOf("Indoor", "Patio", "Bar", "Ungrouped")


        /** 金额转分迁移失败时为 true；onOpen 中迁移成功后清除。 */
        @Volatile var moneyMigrationFailed: Boolean = false
            /**
             * The setter is internal, so only code in this module can change the flag; onOpen sets
             * it after every money migration attempt.
             */
            internal set

        @Volatile private var appContext: Context? = null
        @Volatile private var helper: PosDatabase? = null

        /** Points the shared helper at [context]'s app; a new app (e.g. a new test run) drops the old helper. */
        @Synchronized fun init(context: Context) {
            // Falls back to the passed context when applicationContext is null, so the helper is
            // never bound to a null context.
            val app = context.applicationContext ?: context
            // The contexts are compared by identity. Calling init again with the same app keeps
            // the open helper, while a different app closes it so the next access builds a new
            // one.
            if (appContext !== app) { helper?.close(); helper = null; appContext = app }
        }

        /**
         * The helper is created lazily on first use and cached until init switches apps or close
         * runs. Calling it before init throws an IllegalStateException.
         */
        @Synchronized private fun helper(): PosDatabase =
            helper ?: PosDatabase(appContext ?: error("PosDatabase.init not called")).also { helper = it }

        /**
         * The first read of db or writable opens the file, which runs onCreate or onUpgrade as
         * needed and then onOpen.
         */
        val db: SQLiteDatabase get() = helper().readableDatabase
        val writable: SQLiteDatabase get() = helper().writableDatabase

        /** Closes the shared helper (backup/restore); the next access opens the file again. */
        @Synchronized fun close() { helper?.close(); helper = null }


        /**
         * Money columns such as price are declared INTEGER and hold cents, and ensureMoneyInCents
         * checks for exactly that declaration.
         */
        private const val CREATE_MENU = "CREATE TABLE menu_items (id TEXT PRIMARY KEY, name TEXT, price INTEGER, category TEXT, available INTEGER DEFAULT 1, image TEXT, color TEXT, barcode TEXT DEFAULT '', stock INTEGER DEFAULT -1, low_stock INTEGER DEFAULT 0, publish_online INTEGER DEFAULT 1, description TEXT DEFAULT '')"
        private const val CREATE_ORDERS = "CREATE TABLE orders (id TEXT PRIMARY KEY, table_name TEXT, total INTEGER, created_at INTEGER, paid INTEGER DEFAULT 1, refunded INTEGER DEFAULT 0, order_type TEXT DEFAULT 'Dine In', tax_pct REAL DEFAULT 0, gratuity_pct REAL DEFAULT 0, tip_pct REAL DEFAULT 0, guests INTEGER DEFAULT 1, payment_method TEXT DEFAULT '', change INTEGER DEFAULT 0, saved_by TEXT DEFAULT '', paid_by TEXT DEFAULT '', customer_name TEXT DEFAULT '', customer_phone TEXT DEFAULT '', customer_address TEXT DEFAULT '', split_group TEXT DEFAULT '', voided INTEGER DEFAULT 0, voided_by TEXT DEFAULT '', discount INTEGER DEFAULT 0, coupon_code TEXT DEFAULT '', void_reason TEXT DEFAULT '')"
        private const val CREATE_ORDER_ITEMS = "CREATE TABLE order_items (line_id INTEGER PRIMARY KEY AUTOINCREMENT, order_id TEXT, item_name TEXT, price INTEGER, qty INTEGER, discount_pct REAL DEFAULT 0, comped INTEGER DEFAULT 0, modifiers TEXT DEFAULT '', menu_item_id TEXT DEFAULT '', kitchen_done INTEGER DEFAULT 0, seat_number INTEGER DEFAULT 0, course_number INTEGER DEFAULT 1, comp_reason TEXT DEFAULT '', FOREIGN KEY(order_id) REFERENCES orders(id) ON DELETE CASCADE)"
        private const val CREATE_PAYMENTS = "CREATE TABLE payments (id INTEGER PRIMARY KEY AUTOINCREMENT, order_id TEXT, method TEXT, amount INTEGER, cash_received INTEGER DEFAULT 0, tip INTEGER DEFAULT 0, created_at INTEGER, paid_by TEXT DEFAULT '', FOREIGN KEY(order_id) REFERENCES orders(id) ON DELETE CASCADE)"
        private const val CREATE_COUPONS = "CREATE TABLE coupons (code TEXT PRIMARY KEY, discount_type TEXT DEFAULT 'percent', value REAL DEFAULT 0, active INTEGER DEFAULT 1)"
        private const val CREATE_MODIFIER_GROUPS = "CREATE TABLE modifier_groups (id TEXT PRIMARY KEY, name TEXT, min_select INTEGER DEFAULT 0, max_select INTEGER DEFAULT 99, required INTEGER DEFAULT 0)"
        // price_delta INTEGER（分）
        private const val CREATE_MODIFIER_OPTIONS = "CREATE TABLE modifier_options (id TEXT PRIMARY KEY, group_id TEXT, name TEXT, price_delta INTEGER DEFAULT 0)"
        /**
         * The composite primary key allows each item_id and group_id pair only once.
         */
        private const val CREATE_MENU_MODIFIERS = "CREATE TABLE menu_modifiers (item_id TEXT, group_id TEXT, PRIMARY KEY (item_id, group_id))"
        private const val CREATE_TABLES = "CREATE TABLE tables (name TEXT PRIMARY KEY, seats INTEGER DEFAULT 2, status TEXT DEFAULT 'free', section TEXT DEFAULT 'Ungrouped')"
        private const val CREATE_CATEGORIES = "CREATE TABLE categories (name TEXT PRIMARY KEY, ord INTEGER DEFAULT 0)"
        private const val CREATE_SECTIONS = "CREATE TABLE sections (name TEXT PRIMARY KEY, ord INTEGER DEFAULT 0)"
        private const val CREATE_USERS = "CREATE TABLE users (username TEXT PRIMARY KEY, pin_hash TEXT, role TEXT, display_name TEXT)"
        private const val CREATE_CUSTOMERS = "CREATE TABLE customers (phone TEXT PRIMARY KEY, name TEXT DEFAULT '', address TEXT DEFAULT '', last_used INTEGER DEFAULT 0, orders_count INTEGER DEFAULT 0, points INTEGER DEFAULT 0, total_spent_cents INTEGER DEFAULT 0)"
        private const val CREATE_ONLINE_ORDERS = "CREATE TABLE online_orders (no TEXT PRIMARY KEY, created_at INTEGER, status TEXT, payload TEXT, printed_at INTEGER DEFAULT 0, error TEXT DEFAULT '', cash_collected INTEGER DEFAULT 0, tries INTEGER DEFAULT 0, synced INTEGER DEFAULT 0, pickup INTEGER DEFAULT 0, total INTEGER DEFAULT 0, needs_review INTEGER DEFAULT 0)"
        private const val CREATE_DRAWER_SHIFTS = "CREATE TABLE drawer_shifts (id INTEGER PRIMARY KEY AUTOINCREMENT, opened_at INTEGER, closed_at INTEGER DEFAULT 0, opened_by TEXT, closed_by TEXT DEFAULT '', starting_cash INTEGER, actual_cash INTEGER DEFAULT 0, expected_cash INTEGER DEFAULT 0, notes TEXT DEFAULT '', status TEXT DEFAULT 'open')"
        private const val CREATE_DRAWER_TRANSACTIONS = "CREATE TABLE drawer_transactions (id INTEGER PRIMARY KEY AUTOINCREMENT, shift_id INTEGER, type TEXT, amount INTEGER, reason TEXT DEFAULT '', user TEXT DEFAULT '', created_at INTEGER, FOREIGN KEY(shift_id) REFERENCES drawer_shifts(id) ON DELETE CASCADE)"
        private const val CREATE_TIMECARDS = "CREATE TABLE timecards (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, user_name TEXT DEFAULT '', clock_in INTEGER, clock_out INTEGER DEFAULT 0, notes TEXT DEFAULT '')"


        // 离线同步：主机本地 outbox + 幂等流水表，CREATE ... IF NOT EXISTS 可重复执行
        const val OFFLINE_OUTBOX_TABLE = "offline_outbox"
        const val HOST_APPLIED_TX_TABLE = "host_applied_tx"

        /**
         * The statement is public and uses IF NOT EXISTS, so onCreate, onUpgrade and onOpen can
         * each run it. tx_id is the primary key, so a second row with the same tx_id is rejected.
         */
        const val CREATE_OFFLINE_OUTBOX = "CREATE TABLE IF NOT EXISTS $OFFLINE_OUTBOX_TABLE (tx_id TEXT PRIMARY KEY, action TEXT NOT NULL, order_id TEXT NOT NULL DEFAULT '', payload_json TEXT NOT NULL, created_at INTEGER NOT NULL, status TEXT NOT NULL DEFAULT 'PENDING', retry_count INTEGER NOT NULL DEFAULT 0, last_error TEXT NOT NULL DEFAULT '')"
        /**
         * result_json and applied_at are NOT NULL with no default, so every insert has to supply
         * them.
         */
        const val CREATE_HOST_APPLIED_TX = "CREATE TABLE IF NOT EXISTS $HOST_APPLIED_TX_TABLE (tx_id TEXT PRIMARY KEY, action TEXT NOT NULL DEFAULT '', order_id TEXT NOT NULL DEFAULT '', result_json TEXT NOT NULL, applied_at INTEGER NOT NULL)"
    }
}
