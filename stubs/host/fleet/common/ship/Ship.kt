// Stand-in for the host editor's API (ship commands sent to the plugin by name).
package fleet.common.ship

import fleet.kernel.plugins.ContributionScope

interface ShipCommandHandler {
  suspend fun perform(params: Map<String, Any?>): Any?
}

fun ContributionScope.shipCommandHandler(name: String, handler: ShipCommandHandler) = register("shipCommandHandler", name to handler)
