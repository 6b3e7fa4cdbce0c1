// Stand-in for the host editor's API (port forwarding): a forwarded port is recorded in a list.
package fleet.plugins.network.frontend.api

import fleet.common.topology.Host
import fleet.host.HostApp
import fleet.kernel.plugins.PluginScope

suspend fun Host.visiblyForwardPort(pluginScope: PluginScope, remotePort: Int, localPort: Int) {
  synchronized(HostApp.forwardedPorts) { HostApp.forwardedPorts += "$hostId:$remotePort -> localhost:$localPort" }
}
