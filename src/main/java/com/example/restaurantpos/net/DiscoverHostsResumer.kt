/*
 * Resumes a suspended coroutine with the given host list when invoked.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.net.HostDiscovery.DiscoveredHost
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

private class DiscoverHostsResumer(
    private val cont: CancellableContinuation<List<DiscoveredHost>>,
    private val found: List<DiscoveredHost>
) : () -> Unit {
    override fun invoke() {
        // The isActive check skips continuations that were already cancelled or resumed, so resume
        // is never called twice.
        if (cont.isActive) cont.resume(found)
    }
}
