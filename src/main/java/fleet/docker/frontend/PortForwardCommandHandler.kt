/*
 * Handles a port-forwarding command. It reads the "ports" parameter as a JSON list of integers,
 * waits for the current workspace's host, then runs the forwarding in a saga on the plugin scope
 * and returns an empty string.
 */
package fleet.docker.frontend

import fleet.common.currentWorkspace
import fleet.common.ship.ShipCommandHandler
import fleet.common.topology.Host
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.kernel.waitForNotNull
import fleet.util.async.catching
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class PortForwardCommandHandler(private val pluginScope: PluginScope) : ShipCommandHandler {

  override suspend fun perform(params: Map<String, Any?>): Any? {
    // A missing, non-string or malformed value such as "[8080, x]" throws
    // IllegalArgumentException, while "[8080, 3000]" yields two ports.
    val hostForwardPorts = (params["ports"] as? String)?.let {
      catching {
        Json.decodeFromString(ListSerializer(Int.serializer()), it)
      }.getOrNull()
    } ?: throw IllegalArgumentException("Cannot parse forwarded ports from `$params`")

    // Suspends until a workspace exists and its host id resolves to a Host.
    val workspaceHost = waitForNotNull { currentWorkspace()?.workspaceHostId?.let { Host.lookup(it) } }

    pluginScope.saga {
      forwardPorts(forwardedPorts = hostForwardPorts, workspaceHost = workspaceHost, pluginScope = pluginScope)
    }
    return ""
  }
}
