package fleet.docker.frontend.containers.fsview

import fleet.api.RpcResult
import fleet.common.topology.Host
import fleet.docker.common.DockerContainer
import fleet.docker.protocol.DockerError
import fleet.kernel.plugins.ContributionScope

/** Registers the view of a container's files. */
fun ContributionScope.registerContainerFSView() {
  register("containerFSView", "docker-container-files")
}

/** Opens the files view of [container]. */
suspend fun showContainerFiles(host: Host, container: DockerContainer): RpcResult<Unit, DockerError> = TODO("[files]")
