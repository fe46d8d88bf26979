/*
 * Every format call reads the shared PosDatabase.moneyMigrationFailed flag at call time, so output
 * changes as soon as that flag flips; parsing is handed to the delegate unchanged.
 */
package com.example.restaurantpos.ui

import com.example.restaurantpos.data.PosDatabase
import java.text.FieldPosition
import java.text.NumberFormat
import java.text.ParsePosition

/** Wraps a NumberFormat and writes a placeholder instead of NaN amounts or when the money migration failed. */
class SafeCurrencyFormat(private val delegate: NumberFormat) : NumberFormat() {
    /**
     * Mirrors the delegate's settings so callers reading them here see its values; the first
     * exception ends the copying and is discarded.
     */
    init {
        runCatching {
            currency = delegate.currency
            isGroupingUsed = delegate.isGroupingUsed
            maximumFractionDigits = delegate.maximumFractionDigits
            minimumFractionDigits = delegate.minimumFractionDigits
            maximumIntegerDigits = delegate.maximumIntegerDigits
            minimumIntegerDigits = delegate.minimumIntegerDigits
        }
    }

    override fun format(number: Double, toAppendTo: StringBuffer, pos: FieldPosition): StringBuffer {
        // Doubles are checked for NaN as well as the flag, so Double.NaN yields the placeholder
        // instead of the delegate's NaN symbol.
        return if (number.isNaN() || PosDatabase.moneyMigrationFailed) {
            toAppendTo.append("金额不可用")
        } else {
            delegate.format(number, toAppendTo, pos)
        }
    }

    /**
     * A Long cannot be NaN, so only the migration flag is checked.
     */
    override fun format(number: Long, toAppendTo: StringBuffer, pos: FieldPosition): StringBuffer {
        return if (PosDatabase.moneyMigrationFailed) {
            toAppendTo.append("金额不可用")
        } else {
            delegate.format(number, toAppendTo, pos)
        }
    }

    override fun parse(source: String, parsePosition: ParsePosition): Number? {
        return delegate.parse(source, parsePosition)
    }
}
