/*
 * Renders a view's Containers group from the engine's container set, sorted by name. Each
 * container node gets a Show Files menu item and a Logs control action, and both act on the host
 * the engine runs on. showLogs fetches the whole log through the executor and, on success, opens
 * it with trailing whitespace trimmed in a text tab titled by the container name.
 */
package fleet.docker.frontend.containers

import androidx.compose.runtime.Composable
import fleet.api.RpcResult
import fleet.api.map
import fleet.common.topology.Host
import fleet.docker.common.DockerContainer
import fleet.docker.common.DockerEngine
import fleet.docker.common.dockerExecutor
import fleet.docker.common.runningOnHost
import fleet.docker.frontend.DockerViewEntity
import fleet.docker.frontend.containers.fsview.showContainerFiles
import fleet.docker.frontend.utils.DockerActionIds
import fleet.docker.frontend.utils.DockerMenuItem
import fleet.docker.frontend.utils.DockerNodeControlAction
import fleet.docker.frontend.utils.asDockerNode
import fleet.docker.frontend.utils.renderDockerNodesGroup
import fleet.docker.protocol.DockerError
import fleet.frontend.editor.openTextTab
import fleet.frontend.icons.IconKeys
import noria.NoriaContext

/**
 * Key of the group's root node, passed to renderDockerNodesGroup.
 */
const val DOCKER_CONTAINERS_ROOT_KEY = "docker.containers.root"

@Composable
fun NoriaContext.renderDockerContainersGroup(view: DockerViewEntity, engine: DockerEngine) {
  renderDockerNodesGroup(
    DOCKER_CONTAINERS_ROOT_KEY,
    view,
    "Containers",
    engine::containers,
    { container, treeState ->
      container.asDockerNode(
        treeState,
        { listOf(DockerMenuItem.Action(DockerActionIds.ShowFiles.id, "Show Files") { showContainerFiles(engine.runningOnHost, container) }) },
        { listOf(DockerNodeControlAction(IconKeys.logs, "Logs") { container.showLogs(engine.runningOnHost) }) },
      )
    },
    sortedBy = { it.name },
  )
}

/** Opens a tab with the container's log. */
suspend fun DockerContainer.showLogs(host: Host): RpcResult<Unit, DockerError> =
  host.dockerExecutor.run(listOf("logs", id)).map { log -> openTextTab("Logs: $name") { log.trimEnd() } }
