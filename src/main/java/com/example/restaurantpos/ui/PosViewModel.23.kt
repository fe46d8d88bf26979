/*
 * Wraps PosRepository for the UI: clock-in and clock-out by PIN, by the current user or by a given
 * user, plus listing, saving and deleting timecards. Each write goes to the repository first and
 * then calls refreshTimecards before returning. Current-user actions read the user held in
 * _currentUser and do nothing while it is null.
 */
package com.example.restaurantpos.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.Timecard
import com.example.restaurantpos.data.User
import kotlinx.coroutines.flow.MutableStateFlow

class PosViewModel(application: Application) : ViewModel() {
    private val repo = PosRepository(application)

    private val _currentUser = MutableStateFlow<User?>(null)

    /**
     * Clocks out the user identified by the PIN. Returns a Result so the UI can display messages.
     * The ended Timecard is returned on success.
     */
    suspend fun clockOutByPin(pin: String, notes: String?): Result<Timecard> {
        // A PIN that matches no user ends here as a failure, before any timecard is looked up.
        val user = repo.loginByPin(pin) ?: return Result.failure(Exception("Invalid PIN"))

        // Active timecards are looked up by username, so a user without an open card gets a
        // failure rather than an exception.
        val active = repo.getActiveTimecard(user.username)
            ?: return Result.failure(Exception("Not clocked in"))

        repo.clockOut(active.id, notes)
        // The returned card is built locally from the active one: clockOut is the current time,
        // and a null notes argument keeps the card's existing notes.
        val closed = active.copy(clockOut = System.currentTimeMillis(), notes = notes ?: active.notes)

        refreshTimecards()
        return Result.success(closed)
    }

    suspend fun clockInCurrentUser(notes: String = ""): Timecard? {
        val user = _currentUser.value ?: return null
        val tc = repo.clockIn(user.username, user.displayName, notes)

        refreshTimecards()
        return tc
    }

    suspend fun clockOutCurrentUser(notes: String? = null): Boolean {
        val user = _currentUser.value ?: return false
        // Returns false both when no user is set and when that user has no open card.
        val active = repo.getActiveTimecard(user.username) ?: return false
        val ok = repo.clockOut(active.id, notes)

        refreshTimecards()
        return ok
    }

    suspend fun clockOutUser(userId: String, notes: String? = null): Boolean {
        // The given userId is the key for the active-card lookup.
        val active = repo.getActiveTimecard(userId) ?: return false
        val ok = repo.clockOut(active.id, notes)

        refreshTimecards()
        return ok
    }

    suspend fun getTimecards(start: Long? = null, end: Long? = null, userId: String? = null): List<Timecard> {
        return repo.getTimecards(start, end, userId)
    }

    suspend fun getAllUsers(): List<User> {
        return repo.getUsers()
    }

    suspend fun saveTimecard(timecard: Timecard): Boolean {
        val res = repo.saveTimecard(timecard)

        refreshTimecards()
        return res
    }

    suspend fun deleteTimecard(id: Long): Boolean {
        val res = repo.deleteTimecard(id)

        refreshTimecards()
        return res
    }

    /**
     * Keeps only the last four digits: "555-123-4567" has ten digits and becomes "(***) ***-4567",
     * "12-3456" becomes "***-3456", and input with fewer than four digits comes back unchanged.
     */
    private fun maskPhone(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        if (digits.length < 4) return raw
        val last4 = digits.takeLast(4)
        return if (digits.length >= 10) "(***) ***-$last4" else "***-$last4"
    }
}
