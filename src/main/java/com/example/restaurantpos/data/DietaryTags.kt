/*
 * Maps free-form diet tags onto a fixed set of badge options, and stores them in modifier text as
 * "[DIET: label]" tokens that can be read back. Lookup and canonical labels feed the ordering,
 * storage, extraction, stripping and display helpers. All token handling shares one
 * case-insensitive regex. Labels that are not in the fixed set are kept, and parsing them yields a
 * generated badge.
 */
package com.example.restaurantpos.data

/**
 * Fixed allergen / diet badges.
 */
object DietaryTags {
    data class Option(
        val id: String,
        val label: String,
        val shortCode: String,
        val emoji: String
    )

    val ALL: List<Option> = listOf(
        Option("vegan", "Vegan", "VG", "🌱"),
        Option("gluten_free", "Gluten-Free", "GF", "🌾"),
        Option("dairy_free", "Dairy-Free", "DF", "🥛"),
        Option("vegetarian", "Vegetarian", "V", "🥗"),
        Option("nut_free", "Nut-Free", "NF", "🥜")
    )

    const val TAG_VEGAN = "Vegan"
    const val TAG_GLUTEN_FREE = "Gluten-Free"
    const val TAG_DAIRY_FREE = "Dairy-Free"
    const val TAG_VEGETARIAN = "Vegetarian"
    const val TAG_NUT_FREE = "Nut-Free"

    /**
     * Group 1 captures everything up to the first closing bracket, so "[diet: gf]" yields "gf".
     * Case is ignored on the prefix as well.
     */
    private val DIET_TAG_REGEX = Regex("""\[DIET:\s*([^\]]+)\]""", RegexOption.IGNORE_CASE)

    /**
     * Matches the label, id or short code without regard to case, so "gf", "GLUTEN_FREE" and
     * "gluten-free" all return the same option. Blank input returns null.
     */
    fun findOption(tag: String): Option? {
        val trimmed = tag.trim()
        if (trimmed.isEmpty()) return null
        return ALL.find {
            it.label.equals(trimmed, ignoreCase = true) ||
                it.id.equals(trimmed, ignoreCase = true) ||
                it.shortCode.equals(trimmed, ignoreCase = true)
        }
    }

    /**
     * Known tags come back as their label, for example "vg" becomes "Vegan". Unknown tags are only
     * trimmed.
     */
    fun canonicalLabel(tag: String): String {
        findOption(tag)?.let { return it.label }
        return tag.trim()
    }

    fun normalize(tags: Collection<String>): List<String> {
        val distinctLabels = tags
            .map { canonicalLabel(it) }
            .filter { it.isNotBlank() }
            .distinct()
        // Known tags keep the order of ALL; unknown ones go last, alphabetically
        val orderMap = ALL.mapIndexed { index, option -> option.label to index }.toMap()
        // For example, {"Spicy", "gf", "Vegan"} becomes Vegan, Gluten-Free, Spicy, because unknown
        // labels sort after index 4.
        return distinctLabels.sortedWith(
            compareBy<String> { orderMap[it] ?: Int.MAX_VALUE }.thenBy { it }
        )
    }

    fun formatStorageTag(tag: String): String = "[DIET: ${canonicalLabel(tag)}]"

    fun parseStorageTag(token: String): Option? {
        val match = DIET_TAG_REGEX.matchEntire(token.trim()) ?: return null
        val label = canonicalLabel(match.groupValues[1])
        // Unknown labels get a generated option: "Low Carb" gives id "low_carb" and short code
        // "LO".
        return findOption(label) ?: Option(
            id = label.lowercase().replace(Regex("[^a-z0-9]+"), "_"),
            label = label,
            shortCode = label.take(2).uppercase(),
            emoji = "🏷️"
        )
    }

    /**
     * Tokens are collected from anywhere in the string, then canonicalised, deduplicated and
     * ordered by normalize.
     */
    fun extractFromModifiers(modifiers: String): List<String> {
        if (modifiers.isBlank()) return emptyList()
        return DIET_TAG_REGEX.findAll(modifiers)
            .map { it.groupValues[1].trim() }
            .toList()
            .let { normalize(it) }
    }

    fun stripFromModifiers(modifiers: String): String {
        if (modifiers.isBlank()) return ""
        return KitchenModifiers.tidyCommas(modifiers.replace(DIET_TAG_REGEX, ""))
    }

    /** Shows readable labels instead of [DIET: …] storage tags. */
    fun replaceStorageTagsForDisplay(modifiers: String): String {
        if (modifiers.isBlank()) return ""
        return KitchenModifiers.tidyCommas(
            modifiers.replace(DIET_TAG_REGEX) { match ->
                canonicalLabel(match.groupValues[1])
            }
        )
    }
}
