/*
 * Turns a versioned JSON menu export into a MenuImportPlan and writes nothing to storage.
 * parseMenuImport checks the version, then walks the categories and their items. Each valid item
 * is merged with the existing item that has the same id, or built as a new item. Embedded base64
 * images are decoded through decodeBase64 and kept by item id. Modifier groups, options and
 * item-to-group links are gathered in separate maps, and counts of dropped items and failed images
 * go with the plan so the caller can report them.
 */
package com.example.restaurantpos.data

import java.util.Base64
import org.json.JSONObject

/**
 * Returns null rather than throwing: an empty payload, invalid base64 or a failure in the
 * reflective fallback all end as null through runCatching and getOrNull.
 */
fun decodeBase64(raw: String): ByteArray? =
    runCatching {
        // A data URI payload is taken as is; anything else is stripped of whitespace.
        val clean = if (raw.startsWith("data:", ignoreCase = true) && raw.contains(";base64,")) {
            raw.substringAfter(";base64,")
        } else {
            (if (raw.contains("base64,")) raw.substringAfter("base64,") else raw)
                .trim().replace("\r", "").replace("\n", "").replace(" ", "")
        }
        if (clean.isEmpty()) null
        else try {
            Base64.getDecoder().decode(clean)
        } catch (e: IllegalArgumentException) {
            null
        } catch (e: Throwable) {
            // Falls back to android.util.Base64 where java.util.Base64 is unavailable.
            val cls = Class.forName("android.util.Base64")
            val m = cls.getMethod("decode", String::class.java, Int::class.javaPrimitiveType)
            m.invoke(null, clean, 0) as? ByteArray
        }
    }.getOrNull()

/**
 * existing supplies the items matched by id for update, and nowMs only seeds generated ids. The
 * result is a failure for unparsable JSON or any version other than 1, and a success otherwise,
 * even if every item is dropped.
 */
fun parseMenuImport(
    json: String,
    existing: List<MenuItem>,
    nowMs: Long,
): Result<MenuImportPlan> {
    val root = try {
        JSONObject(json)
    } catch (e: Exception) {
        return Result.failure(IllegalArgumentException("JSON 解析失败: ${e.message ?: "无效格式"}", e))
    }
    val version = root.optInt("v", -1)
    // has is checked separately because optInt gives -1 for a missing key. A string "1" passes
    // because optInt coerces it, while "v": 2 reports 2 in the message.
    if (!root.has("v") || version != 1) {
        val shown = if (root.has("v")) root.opt("v")?.toString() ?: "null" else "缺失"
        return Result.failure(
            IllegalArgumentException("不支持的版本: $shown，仅支持版本 1"),
        )
    }
    // Used for merging and for the category and description fallbacks; if ids repeat in existing,
    // the last item wins.
    val byId = existing.associateBy { it.id }

    val out = ArrayList<MenuItem>()
    val newIds = ArrayList<String>()
    val updatedIds = ArrayList<String>()
    // Insertion-ordered and keyed by item id, so a later item with the same id replaces an earlier
    // image or link list.
    val images = LinkedHashMap<String, ByteArray>()
    val links = LinkedHashMap<String, List<String>>()
    var dropped = 0
    var imagesFailed = 0
    // Items without an id in one import get imp_<nowMs>_1, imp_<nowMs>_2 and so on.
    var idSeq = 0
    var categories = 0

    val cats = root.optJSONArray("categories")
    if (cats != null) {
        // Counts every entry of the array, including those skipped below for not being objects or
        // for lacking items.
        categories = cats.length()
        for (i in 0 until cats.length()) {
            val catObj = cats.optJSONObject(i) ?: continue
            val catName = catObj.optString("name", "").trim()
            // A category without an items array is skipped and does not add to dropped.
            val items = catObj.optJSONArray("items") ?: continue
            for (j in 0 until items.length()) {
                val obj = items.optJSONObject(j) ?: run { dropped++; continue }

                val name = obj.optString("name", "").trim()
                if (name.isEmpty()) { dropped++; continue }
                // Numbers and numeric strings are accepted, so 12, 12.5 and " 12.5 " all become
                // prices, while "abc", true or null drop the item.
                val priceRaw = if (obj.has("price") && !obj.isNull("price")) obj.opt("price") else null
                val price: Double? = when (priceRaw) {
                    is Number -> priceRaw.toDouble()
                    is String -> priceRaw.trim().toDoubleOrNull()
                    else -> null
                }
                // Zero is allowed; negative, NaN and infinite prices drop the item.
                if (price == null || price < 0.0 || price.isNaN() || price.isInfinite()) {
                    dropped++; continue
                }

                var id = if (obj.has("id") && !obj.isNull("id")) {
                    obj.optString("id", "").trim()
                } else {
                    ""
                }
                if (id.isEmpty()) {
                    id = "imp_${nowMs}_${++idSeq}"
                }

                var category = if (obj.has("category") && !obj.isNull("category")) {
                    obj.optString("category", "").trim()
                } else {
                    ""
                }
                // Fallback order is the item's own category, then the enclosing category's name,
                // then the existing item's category, then empty.
                if (category.isEmpty()) {
                    category = when {
                        catName.isNotEmpty() -> catName
                        else -> byId[id]?.category ?: ""
                    }
                }

                // desc wins over description, and both are cut to 40 characters. When neither key
                // is present, the existing description is kept, or empty for a new item.
                val desc = when {
                    obj.has("desc") && !obj.isNull("desc") ->
                        obj.optString("desc", "").trim().take(MENU_DESC_MAX)
                    obj.has("description") && !obj.isNull("description") ->
                        obj.optString("description", "").trim().take(MENU_DESC_MAX)
                    else -> byId[id]?.description ?: ""
                }

                // Images are recorded for new and existing ids alike. A present but undecodable or
                // empty payload adds to imagesFailed, while a blank string counts as neither.
                if (obj.has("image_jpeg_b64") && !obj.isNull("image_jpeg_b64")) {
                    val b64 = obj.optString("image_jpeg_b64", "").trim()
                    if (b64.isNotEmpty()) {
                        val bytes = decodeBase64(b64)
                        if (bytes != null && bytes.isNotEmpty()) {
                            images[id] = bytes
                        } else {
                            imagesFailed++
                        }
                    }
                }

                // The camel-case key is preferred, and a blank value yields null, which keeps the
                // old path on update.
                val imagePath = when {
                    obj.has("imagePath") -> obj.optString("imagePath").takeIf { it.isNotBlank() }
                    obj.has("image_path") -> obj.optString("image_path").takeIf { it.isNotBlank() }
                    else -> null
                }
                // Optional fields stay null when absent, so an update can tell them apart from
                // explicit values and keep the old ones.
                val available = if (obj.has("available") && !obj.isNull("available")) {
                    obj.optBoolean("available", true)
                } else {
                    null
                }
                val barcode = if (obj.has("barcode") && !obj.isNull("barcode")) {
                    obj.optString("barcode", "").trim()
                } else {
                    null
                }
                val stock = if (obj.has("stock") && !obj.isNull("stock")) {
                    // A value that is not numeric becomes -1.
                    obj.optInt("stock", -1)
                } else {
                    null
                }

                // An empty array stores an empty list for the id, which is not the same as leaving
                // the key out.
                if (obj.has("modifier_group_ids") && !obj.isNull("modifier_group_ids")) {
                    val groupIds = obj.optJSONArray("modifier_group_ids")
                    if (groupIds != null) {
                        links[id] = List(groupIds.length()) { idx -> groupIds.optString(idx).trim() }
                            .filter { it.isNotEmpty() }
                    }
                }

                val old = byId[id]
                if (old != null) {
                    // An id repeated in the import adds a second entry to out but appears only
                    // once in updatedIds.
                    if (id !in updatedIds) updatedIds.add(id)
                    out.add(
                        old.copy(
                            name = name,
                            price = price,
                            category = category,
                            available = available ?: old.available,
                            imagePath = imagePath ?: old.imagePath,
                            barcode = barcode ?: old.barcode,
                            stock = stock ?: old.stock,
                            description = desc,
                        ),
                    )
                } else {
                    // New items default to available, an empty barcode and stock -1.
                    if (id !in newIds) newIds.add(id)
                    out.add(
                        MenuItem(
                            id = id,
                            name = name,
                            price = price,
                            category = category,
                            available = available ?: true,
                            imagePath = imagePath,
                            barcode = barcode ?: "",
                            stock = stock ?: -1,
                            description = desc,
                        ),
                    )
                }
            }
        }
    }

    // Keyed by id, so a later group or option with the same id replaces the earlier one but keeps
    // the first position.
    val groups = LinkedHashMap<String, ModifierGroup>()
    val options = LinkedHashMap<String, ModifierOption>()

    val mgArr = root.optJSONArray("modifier_groups")
    if (mgArr != null) {
        for (i in 0 until mgArr.length()) {
            val g = mgArr.optJSONObject(i) ?: continue
            val gid = g.optString("id", "").trim()
            val gname = g.optString("name", "").trim()
            // A group needs both an id and a name, and its options are read only after the group
            // itself is accepted.
            if (gid.isEmpty() || gname.isEmpty()) continue
            val minSel = g.optInt("minSelect", 0)
            // Defaults are minimum 0, maximum 99 and not required; the values are not checked
            // against each other.
            val maxSel = g.optInt("maxSelect", 99)
            val req = g.optBoolean("required", false)
            groups[gid] = ModifierGroup(gid, gname, minSel, maxSel, req)
            val opts = g.optJSONArray("options") ?: continue
            for (j in 0 until opts.length()) {
                val o = opts.optJSONObject(j) ?: continue
                val oid = o.optString("id", "").trim()
                val oname = o.optString("name", "").trim()
                if (oid.isEmpty() || oname.isEmpty()) continue
                val delta = o.optDouble("priceDelta", 0.0)
                // Each option records its owning group id, and priceDelta defaults to 0.0.
                options[oid] = ModifierOption(oid, gid, oname, delta)
            }
        }
    }

    return Result.success(
        MenuImportPlan(
            items = out,
            newIds = newIds,
            updatedIds = updatedIds,
            images = images,
            dropped = dropped,
            imagesFailed = imagesFailed,
            categories = categories,
            modifierGroups = groups.values.toList(),
            modifierOptions = options.values.toList(),
            itemModifierLinks = links,
        ),
    )
}
