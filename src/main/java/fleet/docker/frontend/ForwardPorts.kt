/*
 * Forwards each listed port on the workspace host to the same port number, one port after another,
 * inside a supervisor coroutine scope.
 */
package fleet.docker.frontend

import fleet.common.topology.Host
import fleet.kernel.plugins.PluginScope
import fleet.plugins.network.frontend.api.visiblyForwardPort

import kotlinx.coroutines.supervisorScope

internal suspend fun forwardPorts(forwardedPorts: List<Int>, workspaceHost: Host, pluginScope: PluginScope) {
  supervisorScope {
    for (port in forwardedPorts) {
      workspaceHost.visiblyForwardPort(pluginScope, port, port)
    }
  }
}
