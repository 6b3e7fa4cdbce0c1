/*
 * Polls a host's Docker daemon through the command-line executor and mirrors the result into the
 * database. The result goes into an engine entity keyed by host id, whose image and container
 * entities are updated in place. On failure, the error is stored per host and the host's engine is
 * deleted; on success, the stored error is cleared. Usage events are logged on a new error and on
 * a fresh connection. registerConnector runs sync once a second for the current workspace host.
 */
package fleet.docker.frontend.connector

import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import fleet.api.RpcResult
import fleet.common.currentWorkspace
import fleet.common.topology.Host
import fleet.docker.common.DockerContainer
import fleet.docker.common.DockerEngine
import fleet.docker.common.DockerEntityWithName
import fleet.docker.common.DockerImage
import fleet.docker.common.dockerExecutor
import fleet.docker.protocol.DockerError
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.ConcurrentHashMap

/** The usage statistics of the connector. */
object DockerSupervisorReports {
  val DockerSupervisorEventGroup = EventLogGroup("docker.supervisor", 1)
  val connected = DockerSupervisorEventGroup.registerEvent("connected")
  val failed = DockerSupervisorEventGroup.registerEvent("connection.failed")
}

object DockerConnector {
  /** The last error of each host that the connector could not reach. */
  val errors = ConcurrentHashMap<String, DockerError>()

  /** One poll: the daemon's images and containers, written to the host's engine. */
  suspend fun sync(host: Host) {
    val executor = host.dockerExecutor
    val images = executor.jsonLines(listOf("images", "--no-trunc", "--format", "{{json .}}"))
    // Containers are listed only after images succeed. Otherwise the images failure is reused, so
    // the single check below covers both calls.
    val containers = if (images is RpcResult.Success) executor.jsonLines(listOf("ps", "-a", "--no-trunc", "--format", "{{json .}}")) else images
    if (containers is RpcResult.Failure) {
      // put returns the previous error, and the failed event is logged only when the new error
      // differs from it by equals. A daemon that stays down with the same error logs once.
      if (errors.put(host.hostId, containers.error) != containers.error) DockerSupervisorReports.failed.log("error" to containers.error::class.simpleName)
      // Removing the engine leaves no images or containers from an earlier poll while the daemon
      // cannot be reached.
      change { entityOnNonUniqueAttribute(DockerEngine.runningOnHostIdAttr, host.hostId)?.let { delete(it) } }
      return
    }
    // remove always runs first. connected is logged after a failure or when no engine exists yet,
    // as on the first poll; a steady connection logs nothing.
    if (errors.remove(host.hostId) != null || entityOnNonUniqueAttribute(DockerEngine.runningOnHostIdAttr, host.hostId) == null)
      DockerSupervisorReports.connected.log("host" to host.hostId)
    val imageRows = (images as RpcResult.Success).value
    val containerRows = (containers as RpcResult.Success).value
    change {
      val engine = entityOnNonUniqueAttribute(DockerEngine.runningOnHostIdAttr, host.hostId)
        ?: new(DockerEngine) { it[DockerEngine.runningOnHostIdAttr] = host.hostId }
      engine[DockerEngine.imagesAttr] = update(engine.images, imageRows.map { r ->
        val id = r.text("ID"); val repo = r.text("Repository")
        id to (if (repo == "<none>") id else repo + ":" + r.text("Tag"))
      }, DockerImage)
      val existing = engine.containers
      // Entities are keyed by id and name together. A renamed container therefore becomes a new
      // entity, and the old one is deleted.
      engine[DockerEngine.containersAttr] = update(existing, containerRows.map { r -> r.text("ID") to r.text("Names") }, DockerContainer)
      for (c in engine.containers) {
        // Every container in the engine came from a row with its id, so a match exists. If several
        // rows share an id, the first one's values are used.
        val r = containerRows.first { it.text("ID") == c.id }
        c[DockerContainer.imageAttr] = r.text("Image")
        c[DockerContainer.stateAttr] = r.text("State")
        c[DockerContainer.publishedPortsAttr] = Regex(":(\\d+)->").findAll(r.text("Ports")).map { it.groupValues[1].toInt() }.distinct().toList()
      }
    }
  }

  /**
   * A missing key reads as an empty string; jsonPrimitive throws for an object or array value.
   */
  private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content ?: ""

  /** Keeps the entities still listed, adds the new ones and deletes the rest; [rows] are (id, name). */
  private fun <E : DockerEntityWithName> ChangeScope.update(old: Set<E>, rows: List<Pair<String, String>>, type: EntityType<E>): Set<E> {
    // The NUL separator keeps pairs apart that would otherwise join to the same text, such as id
    // 'ab' with name 'c' and id 'a' with name 'bc'.
    val keyed = old.associateBy { it.id + "\u0000" + it.name }
    val keep = rows.map { (id, name) ->
      keyed[id + "\u0000" + name] ?: new(type) { it[DockerEntityWithName.idAttr] = id; it[DockerEntityWithName.nameAttr] = name }
    }.toSet()
    (old - keep).forEach { delete(it) }
    return keep
  }
}

/** For the plugin's lifetime, keeps the workspace host's engine in step with its daemon. */
fun ContributionScope.registerConnector(pluginScope: PluginScope) {
  // A pass with no workspace host does nothing. The engine and error entry left by an earlier host
  // stay as they were.
  worker {
    while (true) {
      val host = currentWorkspace()?.workspaceHostId?.let { Host.lookup(it) }
      if (host != null) DockerConnector.sync(host)
      delay(1000)
    }
  }
}
