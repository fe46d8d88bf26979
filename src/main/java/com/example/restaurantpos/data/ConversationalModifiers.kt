/*
 * Builds and reads the free-text modifier notes on order items, in Chinese or English. The prefix
 * and ingredient lists supply the choices that formatModifier joins into one phrase. parse does
 * the reverse: it splits a comma-separated note into ParsedModifier entries and uses isAllergy to
 * flag allergy mentions. Every phrase formatModifier writes is one that parse maps back to the
 * same prefix.
 */
package com.example.restaurantpos.data

object ConversationalModifiers {

    const val PREFIX_NO = "NO"
    const val PREFIX_EXTRA = "EXTRA"
    const val PREFIX_LESS = "LESS"
    const val PREFIX_SIDE = "SIDE"
    const val PREFIX_SUB = "SUB"
    const val PREFIX_ALLERGY = "ALLERGY"

    data class PrefixOption(
        val id: String,
        val zhLabel: String,
        val enLabel: String,
        val emoji: String
    )

    data class IngredientOption(
        val id: String,
        val zh: String,
        val en: String
    )

    val PREFIXES = listOf(
        PrefixOption(PREFIX_NO, "免", "NO", "🚫"),
        PrefixOption(PREFIX_EXTRA, "加", "EXTRA", "➕"),
        PrefixOption(PREFIX_LESS, "少", "LESS", "🤏"),
        PrefixOption(PREFIX_SIDE, "另放", "SIDE", "🥣"),
        PrefixOption(PREFIX_SUB, "换", "SUB", "🔄"),
        PrefixOption(PREFIX_ALLERGY, "过敏", "ALLERGY", "⚠️")
    )

    val INGREDIENTS = listOf(
        IngredientOption("onion", "葱", "Onion"),
        IngredientOption("garlic", "蒜", "Garlic"),
        IngredientOption("cilantro", "香菜", "Cilantro"),
        IngredientOption("spicy", "辣", "Spicy"),
        IngredientOption("ice", "冰", "Ice"),
        IngredientOption("sugar", "糖", "Sugar"),
        IngredientOption("salt", "盐", "Salt"),
        IngredientOption("sauce", "酱/汁", "Sauce"),
        IngredientOption("peanut", "花生", "Peanut"),
        IngredientOption("dairy", "奶/乳制品", "Dairy"),
        IngredientOption("gluten", "麸质/面粉", "Gluten"),
        IngredientOption("shellfish", "海鲜/虾蟹", "Shellfish"),
        IngredientOption("egg", "鸡蛋", "Egg"),
        IngredientOption("msg", "味精", "MSG")
    )

    /**
     * Chinese phrases put the prefix word straight before the ingredient with no space, except
     * SIDE, which trails it; an unknown prefixId yields just the bare ingredient name.
     */
    fun formatModifier(prefixId: String, ingredient: IngredientOption, isZh: Boolean): String {
        return when (prefixId) {
            PREFIX_NO -> if (isZh) "免${ingredient.zh}" else "NO ${ingredient.en}"
            PREFIX_EXTRA -> if (isZh) "加${ingredient.zh}" else "EXTRA ${ingredient.en}"
            PREFIX_LESS -> if (isZh) "少${ingredient.zh}" else "LESS ${ingredient.en}"
            PREFIX_SIDE -> if (isZh) "${ingredient.zh}另放" else "SIDE ${ingredient.en}"
            PREFIX_SUB -> if (isZh) "换${ingredient.zh}" else "SUB ${ingredient.en}"
            PREFIX_ALLERGY -> if (isZh) "过敏: ${ingredient.zh}" else "ALLERGY: ${ingredient.en}"
            else -> if (isZh) ingredient.zh else ingredient.en
        }
    }

    /**
     * Matches anywhere in the text, case-insensitively for the English words, so both "allergic to
     * nuts" and "花生过敏" count.
     */
    fun isAllergy(text: String): Boolean {
        val upper = text.uppercase()
        return upper.contains("ALLERGY") || upper.contains("ALLERGIC") || text.contains("过敏")
    }

    // One comma-separated modifier split into its prefix and content
    data class ParsedModifier(
        val raw: String,
        // e.g., "NO", "EXTRA", "SIDE"
        val prefix: String?,
        val content: String,
        val isAllergy: Boolean
    )

    /**
     * Each part is tested against the branches in order, and the first match wins; blank input or
     * only commas gives an empty list, and a part with no known prefix keeps prefix null with
     * content equal to the whole part.
     */
    fun parse(modifierString: String): List<ParsedModifier> {
        if (modifierString.isBlank()) return emptyList()
        
        val parts = modifierString.split(",").map { it.trim() }.filter { it.isNotBlank() }
        return parts.map { part ->
            val upper = part.uppercase()
            when {
                upper.startsWith("ALLERGY:") || upper.startsWith("ALLERGY ") || part.startsWith("过敏:") || part.startsWith("过敏 ") -> {
                    // Strips the label and its separator: "ALLERGY: peanut" becomes " peanut"
                    // after the colon, then "peanut" after the space; with no colon the whole part
                    // is kept, so "ALLERGY egg" gives "egg".
                    val content = part.substringAfter(":").substringAfter(" ").trim()
                    ParsedModifier(part, PREFIX_ALLERGY, content, true)
                }
                // Any mention of an allergy outranks the other prefixes
                isAllergy(part) -> ParsedModifier(part, PREFIX_ALLERGY, part, true)
                upper.startsWith("NO ") -> ParsedModifier(part, PREFIX_NO, part.substring(3).trim(), false)
                part.startsWith("免") -> ParsedModifier(part, PREFIX_NO, part.substring(1).trim(), false)
                upper.startsWith("EXTRA ") -> ParsedModifier(part, PREFIX_EXTRA, part.substring(6).trim(), false)
                // Both 加 and 多 map to EXTRA by dropping one character, so "多辣" gives content "辣".
                part.startsWith("加") || part.startsWith("多") -> ParsedModifier(part, PREFIX_EXTRA, part.substring(1).trim(), false)
                upper.startsWith("LESS ") -> ParsedModifier(part, PREFIX_LESS, part.substring(5).trim(), false)
                part.startsWith("少") -> ParsedModifier(part, PREFIX_LESS, part.substring(1).trim(), false)
                // For "ON SIDE ranch", "SIDE " starts at index 3, so the content starts at 8 and
                // is "ranch".
                upper.startsWith("SIDE ") || upper.startsWith("ON SIDE ") -> ParsedModifier(part, PREFIX_SIDE, part.substring(upper.indexOf("SIDE ") + 5).trim(), false)
                // Reads back the trailing form that formatModifier writes for SIDE, so "香菜另放"
                // gives "香菜".
                part.endsWith("另放") || part.endsWith("另装") -> ParsedModifier(part, PREFIX_SIDE, part.removeSuffix("另放").removeSuffix("另装").trim(), false)
                upper.startsWith("SUB ") -> ParsedModifier(part, PREFIX_SUB, part.substring(4).trim(), false)
                part.startsWith("换") -> ParsedModifier(part, PREFIX_SUB, part.substring(1).trim(), false)
                else -> ParsedModifier(part, null, part, false)
            }
        }
    }
}
