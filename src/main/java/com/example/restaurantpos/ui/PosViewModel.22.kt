/*
 * Keeps the point-of-sale state for the cash drawer shift and staff timecards, exposes it as
 * StateFlows, and passes the work to PosRepository. Each shift or timecard action calls the
 * repository first, then updates the cached shift or timecard and increments a version counter. A
 * StateFlow emits only when its value changes, so the counter gives observers a new value even
 * when the shift or list stays equal. Actions that record a staff name use the current user's
 * display name, or "Staff" when no user is set.
 */
package com.example.restaurantpos.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.DrawerShift
import com.example.restaurantpos.data.DrawerTransaction
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.ShiftReport
import com.example.restaurantpos.data.Timecard
import com.example.restaurantpos.data.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PosViewModel : ViewModel() {
    val repo: PosRepository
    private val _currentShift: MutableStateFlow<DrawerShift?>
    val currentShift: StateFlow<DrawerShift?>
    /**
     * Incremented after every shift change, including drawer transactions that leave currentShift
     * untouched.
     */
    private val _shiftsVersion: MutableStateFlow<Int>

    private val _currentUser: MutableStateFlow<User?> = MutableStateFlow(null)

    // ----- Timecards / Attendance -----
    private val _activeTimecards: MutableStateFlow<List<Timecard>> = MutableStateFlow(emptyList())
    val activeTimecards: StateFlow<List<Timecard>>

    private val _currentTimecard: MutableStateFlow<Timecard?> = MutableStateFlow(null)
    val currentTimecard: StateFlow<Timecard?>

    private val _timecardsVersion: MutableStateFlow<Int>
    val timecardsVersion: StateFlow<Int>

    /**
     * Runs in viewModelScope and returns before the repository answers, so callers cannot wait for
     * the new shift.
     */
    fun refreshShift() {
        viewModelScope.launch {
            _currentShift.value = repo.getCurrentShift()
            _shiftsVersion.value += 1
        }
    }

    suspend fun openShift(startingCash: Double, notes: String = ""): DrawerShift {
        val staffName = _currentUser.value?.displayName ?: "Staff"
        val shift = repo.openShift(staffName, startingCash, notes)
        _currentShift.value = shift
        _shiftsVersion.value += 1
        return shift
    }

    suspend fun recordDrawerTransaction(
        shiftId: Long,
        type: String,
        amount: Double,
        reason: String
    ): DrawerTransaction {
        val staffName = _currentUser.value?.displayName ?: "Staff"
        val tx = repo.recordDrawerTransaction(shiftId, type, amount, reason, staffName)
        // Only the version changes here; screens that list transactions must fetch them again
        // through getDrawerTransactions.
        _shiftsVersion.value += 1
        return tx
    }

    suspend fun getDrawerTransactions(shiftId: Long): List<DrawerTransaction> {
        return repo.getDrawerTransactions(shiftId)
    }

    suspend fun calculateShiftReport(shift: DrawerShift, actualCashOverride: Double? = null): ShiftReport {
        return repo.calculateShiftReport(shift, actualCashOverride)
    }

    suspend fun closeShift(shiftId: Long, actualCash: Double, notes: String = ""): ShiftReport {
        val staffName = _currentUser.value?.displayName ?: "Staff"
        val report = repo.closeShift(shiftId, actualCash, staffName, notes)
        // After this, no shift is current until openShift or refreshShift sets one.
        _currentShift.value = null
        _shiftsVersion.value += 1
        return report
    }

    suspend fun getClosedShifts(limit: Int = 30): List<DrawerShift> {
        return repo.getClosedShifts(limit)
    }

    // ----- TIMECARD / ATTENDANCE -----
    fun refreshTimecards() {
        viewModelScope.launch {
            val active = repo.getAllActiveTimecards()
            _activeTimecards.value = active

            val user = _currentUser.value
            // Clears the current timecard when no user is set; timecards are matched by comparing
            // userId with the user's username.
            _currentTimecard.value = user?.let { u ->
                // Prefer the matching active timecard; fall back to the repository.
                active.firstOrNull { it.userId == u.username } ?: repo.getActiveTimecard(u.username)
            }
            _timecardsVersion.value += 1
        }
    }

    /** Clock a staff member in by PIN. Returns the new timecard on success. */
    suspend fun clockInByPin(pin: String, notes: String = ""): Result<Timecard> {
        // An unknown PIN gives a failed Result rather than an exception, but exceptions from
        // clockIn are still thrown.
        val user = repo.loginByPin(pin) ?: return Result.failure(Exception("Invalid PIN"))
        val tc = repo.clockIn(user.username, user.displayName, notes)
        // refreshTimecards starts its own coroutine, so the caller may get the new timecard before
        // activeTimecards includes it.
        refreshTimecards()
        return Result.success(tc)
    }

}
