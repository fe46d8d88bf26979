/*
 * Keeps the POS cart as an immutable list in a StateFlow. Every edit builds a new list and assigns
 * it to _cart.value, so collectors receive each change as one new value. updateLine checks a
 * raised discount against currentMaxDiscountPct and a new comp against canComp before it writes
 * anything; if a check fails, it logs a note and returns false. Dietary tags always pass through
 * DietaryTags normalization.
 */
package com.example.restaurantpos.ui

import androidx.lifecycle.ViewModel
import com.example.restaurantpos.data.CrashLog
import com.example.restaurantpos.data.DietaryTags
import com.example.restaurantpos.data.User
import kotlinx.coroutines.flow.MutableStateFlow

class PosViewModel : ViewModel() {

    private val _cart = MutableStateFlow<List<CartLine>>(emptyList())
    private val _currentUser = MutableStateFlow<User?>(null)

    /** 调整单行；超出角色权限的折扣或免单未经授权时拒绝并返回 false。 */
    fun updateLine(
        target: CartLine,
        comp: Boolean,
        discountPct: Double,
        note: String,
        hold: Boolean,
        seatNumber: Int = target.seatNumber,
        course: Int = target.course,
        compReason: String = target.compReason,
        dietaryTags: List<String> = target.dietaryTags,
        compAuthorized: Boolean = false,
        discountAuthorized: Boolean = false
    ): Boolean {
        // Only the first equal line supplies the old values; if no line matches, they fall back to
        // 0.0 and false.
        val line = _cart.value.firstOrNull { it == target }
        val oldDiscount = line?.discountPct ?: 0.0
        val oldComp = line?.comped ?: false
        val safeDiscount = discountPct.coerceIn(0.0, 100.0)
        // 单品折扣也受授权门控：清零/不动折扣不拦；提到上限以上的折扣只能经授权放行。
        val maxPct = currentMaxDiscountPct
        // Only increases are gated. With an old discount of 10, a request of 30 and a limit of 20,
        // the change is refused unless it is authorized. Lowering 30 to 25 under the same limit
        // passes because it is not above the old value.
        if (safeDiscount > oldDiscount && safeDiscount > maxPct && !discountAuthorized) {
            CrashLog.note("pos", "行折扣 ${safeDiscount}% 超过角色上限 ${maxPct}%，已拒绝")
            return false
        }
        // Only switching comp from off to on needs permission; keeping or clearing an existing
        // comp does not.
        if (comp && !oldComp && !canComp && !compAuthorized) {
            CrashLog.note("pos", "免单需要主管授权（当前角色 ${_currentUser.value?.role?.name}）")
            return false
        }
        val normalizedTags = DietaryTags.normalize(dietaryTags)
        // The map updates every line equal to target. Clearing comp also empties compReason.
        _cart.value = _cart.value.map {
            if (it == target) it.copy(
                discountPct = safeDiscount,
                comped = comp,
                note = note.trim(),
                hold = hold,
                seatNumber = seatNumber.coerceAtLeast(0),
                course = course.coerceAtLeast(1),
                compReason = if (comp) compReason else "",
                dietaryTags = normalizedTags
            ) else it
        }
        return true
    }

    fun toggleLineDietaryTag(target: CartLine, tag: String) {
        val canonical = DietaryTags.canonicalLabel(tag)
        if (canonical.isBlank()) return
        val lines = _cart.value.toMutableList()
        // 先按引用找行，找不到再按相等匹配
        val idx = lines.indexOfFirst { it === target }.takeIf { it >= 0 } ?: lines.indexOfFirst { it == target }
        if (idx < 0) return
        val old = lines[idx].dietaryTags
        lines[idx] = lines[idx].copy(
            dietaryTags = if (old.any { it.equals(canonical, ignoreCase = true) }) {
                old.filterNot { it.equals(canonical, ignoreCase = true) }
            } else {
                DietaryTags.normalize(old + canonical)
            }
        )
        _cart.value = lines
    }

    fun setLineDietaryTags(target: CartLine, tags: List<String>) {
        val lines = _cart.value.toMutableList()
        val idx = lines.indexOfFirst { it === target }.takeIf { it >= 0 } ?: lines.indexOfFirst { it == target }
        if (idx < 0) return
        lines[idx] = lines[idx].copy(dietaryTags = DietaryTags.normalize(tags))
        _cart.value = lines
    }

    /** 快捷改座号，座号不小于 0。 */
    fun setLineSeat(target: CartLine, seat: Int) {
        _cart.value = _cart.value.map { if (it == target) it.copy(seatNumber = seat.coerceAtLeast(0)) else it }
    }

    fun setLineCourse(target: CartLine, course: Int) {
        _cart.value = _cart.value.map { if (it == target) it.copy(course = course.coerceAtLeast(1)) else it }
    }

    /**
     * Acts on every line in the given course, not on one target; pass false to release the hold.
     */
    fun holdCourse(course: Int, hold: Boolean = true) {
        _cart.value = _cart.value.map { if (it.course == course) it.copy(hold = hold) else it }
    }

    fun toggleLineHold(target: CartLine) {
        _cart.value = _cart.value.map { if (it == target) it.copy(hold = !it.hold) else it }
    }

}
