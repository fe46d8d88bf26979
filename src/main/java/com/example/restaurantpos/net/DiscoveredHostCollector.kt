/*
 * Acts as a discovery callback that appends every host it receives to a list the caller owns.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.net.HostDiscovery.DiscoveredHost

private class DiscoveredHostCollector(
    private val found: MutableList<DiscoveredHost>
) : (DiscoveredHost) -> Unit {
    override fun invoke(host: DiscoveredHost) {
        found.add(host)
    }
}
