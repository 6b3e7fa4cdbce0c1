/*
 * Offers image pull through the goto panel, and an image push that tags first. The factory's
 * provider looks up the Docker engine in the action context each time it is queried. For a
 * non-blank query it yields one item, and choosing that item runs `docker pull` through the
 * engine's executor; a failure becomes a notification. The push helper chains tag and push with
 * andThen, so push runs only after a successful tag. On success, each non-blank output line is
 * reported as progress.
 */
package fleet.docker.frontend.images

import fleet.api.RpcResult
import fleet.api.andThen
import fleet.common.reportProgress
import fleet.docker.common.DockerEngine
import fleet.docker.common.DockerExecutor
import fleet.docker.common.DockerImage
import fleet.docker.common.dockerExecutor
import fleet.docker.frontend.dockerEngineDataKey
import fleet.docker.protocol.DockerError
import fleet.frontend.notifications.showNotification
import fleet.frontend.ui.gotoPanel.GotoItem
import fleet.frontend.ui.gotoPanel.GotoProvider
import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import noria.model.ActionContext

const val dockerPullImageFactoryID = "docker.pullImage"

/** The goto panel that pulls the typed image name on the engine of the action context. */
class DockerPullImageFactory : GotoProviderFactory {
  override fun create(context: ActionContext): GotoProvider = object : GotoProvider {
    override val placeholder = "Image to pull, e.g. busybox:1"
    override fun items(query: String): List<GotoItem> {
      // With no engine in the context there are no items, whatever was typed.
      val engine = context[dockerEngineDataKey] ?: return emptyList()
      if (query.isBlank()) return emptyList()
      // The label shows the query as typed, but the pull gets it trimmed: typing " busybox:1 "
      // shows "Pull  busybox:1 " and pulls "busybox:1".
      return listOf(GotoItem("Pull $query") { engine.pull(query.trim()) })
    }
  }
}

private suspend fun DockerEngine.pull(name: String) {
  val result = dockerExecutor.run(listOf("pull", name))
  // A success is silent; only a failure reaches the user.
  if (result is RpcResult.Failure) showNotification("Pull failed", result.error.message)
}

/** Tags the image with [name], then pushes it; the push output goes to the progress. */
suspend fun DockerExecutor.pushImageWithProgress(image: DockerImage, name: String): RpcResult<String, DockerError> =
  run(listOf("tag", image.id, name)).andThen { run(listOf("push", name)) }.also { r ->
    if (r is RpcResult.Success) r.value.lines().filter { it.isNotBlank() }.forEach { reportProgress(it) }
  }
