/*
 * Gives every PosViewModel the shared repository and backup manager through the ViewModelProvider
 * factory hook.
 */
package com.example.restaurantpos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.restaurantpos.data.BackupManager
import com.example.restaurantpos.data.PosRepository
import com.example.restaurantpos.ui.PosViewModel

/**
 * Hands the repository + backup manager to [PosViewModel].
 */
class PosViewModelFactory(
    private val repo: PosRepository,
    private val backupMgr: BackupManager,
) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored and a PosViewModel is always returned, so this factory suits only
     * PosViewModel requests.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        PosViewModel(repo, backupMgr) as T
}
