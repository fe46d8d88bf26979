package com.example.restaurantpos

import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import com.example.restaurantpos.ui.CrashReportHost
import com.example.restaurantpos.ui.CustomerDisplayPresentationManager
import com.example.restaurantpos.ui.PosNavGraph
import com.example.restaurantpos.ui.PosTheme
import com.example.restaurantpos.ui.PosViewModel
import com.example.restaurantpos.ui.idleLogoutDue
import com.example.restaurantpos.ui.idleLogoutMs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The view model comes from a factory built on the application's repository and backup
     * manager, so the application must be PosApplication or these casts throw.
     */
    private val vm: PosViewModel by viewModels {
        val repo = (application as PosApplication).repository
        val backup = (application as PosApplication).backupManager
        PosViewModelFactory(repo, backup)
    }

    /**
     * elapsedRealtime counts from boot and is not changed by wall-clock adjustments, so the idle
     * interval can't be shortened or stretched by a clock change; onUserInteraction refreshes it
     * on every touch or key event.
     */
    private var lastInteraction = SystemClock.elapsedRealtime()
    override fun onUserInteraction() {
        super.onUserInteraction()
        lastInteraction = SystemClock.elapsedRealtime()
    }

    private var customerDisplayMgr: CustomerDisplayPresentationManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val db = (application as PosApplication).repository
        // The manager starts with the current setting value, and the collector below keeps it in
        // step with later changes to that setting.
        customerDisplayMgr = CustomerDisplayPresentationManager(this).also { mgr ->
            mgr.start(vm.settings.value.customerDisplayEnabled)
        }
        lifecycleScope.launch {
            vm.settings.collect { s ->
                customerDisplayMgr?.setEnabled(s.customerDisplayEnabled)
            }
        }
        // Idle auto-logout watcher
        lifecycleScope.launch {
            // Polls every five seconds, so a logout can come up to about five seconds after the
            // limit passes; the loop ends when lifecycleScope is cancelled along with the
            // activity.
            while (true) {
                delay(5_000)
                val s = vm.settings.value
                val mins = s.idleLogoutMinutes
                // Zero or negative minutes turn the watcher off, and nothing is checked while no
                // one is logged in.
                if (mins > 0 && vm.isLoggedIn()) {
                    // Passes the last interaction time, the current time and the limit computed
                    // from the minutes to idleLogoutDue.
                    val due = idleLogoutDue(lastInteraction, SystemClock.elapsedRealtime(), idleLogoutMs(mins))
                    if (due) vm.logout()
                }
            }
        }
        setContent {
            // Reading settings as state recomposes the theme whenever the theme mode, preset or
            // design style changes.
            val settings by vm.settings.collectAsState()
            HostFailoverWatcher(vm)
            PosTheme(
                theme = settings.themeMode,
                presetId = settings.themePreset,
                designStyle = settings.designStyle
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    val nav = rememberNavController()
                    PosNavGraph(nav, vm, db)
                    CrashReportHost()
                }
            }
        }
    }

    override fun onDestroy() {
        // The manager was created with this activity, so here it is stopped and the field cleared;
        // after that, the collector's null-safe call does nothing.
        customerDisplayMgr?.stop()
        customerDisplayMgr = null
        super.onDestroy()
    }
}
