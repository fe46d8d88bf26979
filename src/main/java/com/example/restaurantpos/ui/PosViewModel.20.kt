/*
 * Keeps the signed-in user and runs backup work for the UI. User changes launch on viewModelScope,
 * and snapshot and backup calls suspend while repository and file work runs on the IO dispatcher.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.restaurantpos.data.BackupManager
import com.example.restaurantpos.data.BackupManifest
import com.example.restaurantpos.data.BackupSummary
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class PosViewModel : ViewModel() {
    private lateinit var repo: PosRepository
    private var backupMgr: BackupManager? = null

    private val _currentUser = MutableStateFlow<User?>(null)
    private val _userVersion = MutableStateFlow(0) // Incremented whenever users change

    fun deleteUser(username: String) {
        viewModelScope.launch {
            getRepo().deleteUser(username)
            // Incremented only after the delete has returned, so anything collecting the counter
            // sees the change after the repository is updated.
            _userVersion.value++
        }
    }

    fun refreshCurrentUser() {
        // With no current user, nothing is launched. If the lookup finds no user, the old value is
        // kept.
        val u = _currentUser.value ?: return
        viewModelScope.launch {
            getRepo().getUser(u.username)?.let {
                _currentUser.value = it
            }
        }
    }

    suspend fun getUsersSnapshot(): List<User> {
        return withContext(Dispatchers.IO) {
            getRepo().getUsers()
        }
    }

    suspend fun exportBackup(context: Context, uri: Uri): Result<BackupSummary> {
        // When no manager is assigned, a new one is built from the given context on each call.
        return withContext(Dispatchers.IO) {
            (backupMgr ?: BackupManager(context)).exportBackup(getRepo(), uri)
        }
    }

    suspend fun validateBackup(context: Context, uri: Uri): Result<BackupManifest> {
        return withContext(Dispatchers.IO) {
            (backupMgr ?: BackupManager(context)).validateBackup(uri)
        }
    }
}
