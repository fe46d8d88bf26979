/*
 * Reads and strips the tags packed into an order line's modifiers string and picks a seat number
 * for the line, always tidying leftover commas after a removal.
 */
package com.example.restaurantpos.data

/**
 * Central knowledge of how the kitchen `modifiers` field encodes flags, so callers
 * go through this object instead of each re-guessing the encoding.
 *
 * Encoding:
 *   HOLD   : ", [HOLD]" suffix / "[HOLD], " prefix
 *   SEAT   : "[Seat N]" tag
 *   DIETARY: tags handled by [DietaryTags].
 */
object KitchenModifiers {

    const val HOLD = "[HOLD]"
    const val HOLD_PREFIX = "$HOLD, "
    const val HOLD_SUFFIX = ", $HOLD"

    /**
     * Needs at least one whitespace character between Seat and the digits, so [Seat3] is not
     * matched.
     */
    private val SEAT_TAG = Regex("""\[Seat\s+(\d+)\]""")

    /**
     * Matches the tag anywhere in the string, not only at the start or end.
     */
    fun isHold(modifiers: String): Boolean = modifiers.contains(HOLD)

    /** Remove the hold stamp and collapse the stray comma/space it leaves. */
    fun stripHold(modifiers: String): String =
        tidyCommas(
            modifiers
                .replace(HOLD_PREFIX, "")
                .replace(HOLD_SUFFIX, "")
                .replace(HOLD, "")
        )

    /**
     * Removes every seat tag, so "No onion, [Seat 2]" becomes "No onion" once the trailing comma
     * is tidied.
     */
    fun stripSeat(modifiers: String): String = tidyCommas(SEAT_TAG.replace(modifiers, ""))

    /**
     * Human-readable label: dietary storage tags are replaced by their display form,
     * hold and seat tags are removed.
     */
    fun cleanForDisplay(modifiers: String): String =
        tidyCommas(stripHold(stripSeat(DietaryTags.replaceStorageTagsForDisplay(modifiers))))

    /** Like [cleanForDisplay] but strips the dietary tags entirely. */
    fun cleanNonDietaryForDisplay(modifiers: String): String =
        tidyCommas(stripHold(stripSeat(DietaryTags.stripFromModifiers(modifiers))))

    /** Resolved seat for a line: the dedicated column wins, else recover from the tag, else 0 (no seat). */
    fun seatOf(item: OrderItem): Int {
        // A positive column value wins even when the modifiers carry a different seat tag.
        if (item.seatNumber > 0) return item.seatNumber
        // Uses the first tag found; a missing tag or digits too large for an Int give 0, while
        // [Seat 3] gives 3.
        return SEAT_TAG.find(item.modifiers)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
    }

    /** Collapse the double-commas / edge-commas the strips leave behind. */
    internal fun tidyCommas(s: String): String =
        s.replace(Regex("""\s*,\s*,\s*"""), ", ")
            .replace(Regex("""^\s*,\s*"""), "")
            .replace(Regex("""\s*,\s*$"""), "")
            .trim()
}
