/*
 * Builds a Docker image from a dockerfile already written on the host and returns the built
 * image's ID. It checks that the daemon responds, packs the working directory as the build
 * context, and applies build args from the model and then from buildArgs. Build output goes
 * through one TtySink, which feeds both a progress entity and the result callback.
 */
package fleet.docker.frontend.devcontainers.vscode

import com.github.dockerjava.api.DockerClient
import com.intellij.docker.agent.progress.TtySink
import fleet.api.ProtocolPath
import fleet.common.topology.all
import fleet.docker.common.build.Dockerfile
import fleet.docker.common.client.execOnIO
import fleet.docker.common.progress.DockerBuildProgressApi
import fleet.plugins.misc.frontend.devcontainer.DevContainerService
import kotlinx.coroutines.channels.Channel

internal suspend fun buildImageWithClient(
  dockerClient: DockerClient,
  tempDockerfileName: ProtocolPath,
  buildContext: BuildContext,
  imageTag: String,
  listener: DevContainerService.Listener,
): String {
  // Fails early if the daemon is unreachable, before any context archive is created.
  dockerClient.pingCmd().execOnIO()

  val dockerfile = Dockerfile(
    dockerfile = tempDockerfileName.toNio().toFile(),
    workdir = buildContext.workdir.path.toNio().toFile()
  )
  val outputChannel = Channel<String>(Channel.UNLIMITED)
  val tty = TtySink.wrap { outputChannel.trySend(it) }
  // single() throws unless exactly one DockerBuildProgressApi is registered.
  val buildProgressApi = all(DockerBuildProgressApi).single().api as DockerBuildProgressApi
  buildProgressApi.createBuildProgressEntity(outputChannel, "Building image: $imageTag")
  val cmd = dockerClient.buildImageCmd(dockerfile.buildContextFolderArchive(tty).createInputStream(tty))
    .apply {
      buildContext.model.build?.args?.forEach { (key, value) -> withBuildArg(key, value) }
      // Consecutive pairs of buildArgs are taken as key and value; a trailing key gets an empty value.
      buildContext
        .buildArgs
        .chunked(2)
        .forEach { values ->
          withBuildArg(values.first(), values.getOrNull(1) ?: "")
        }
      withBaseDirectory(buildContext.workdir.path.toNio().toFile())
      withDockerfile(tempDockerfileName.toNio().toFile())
      withTags(setOf(imageTag))
    }
  listener.onUpdate(DevContainerService.Status.BuildingImage)
  val ttyHandler = DockerResponseItemTtyHandler(tty)
  // Waits until the build stream ends; awaitImageId throws if no image ID was reported.
  return cmd.exec(TtyBuildImageResultCallback(ttyHandler, tty)).awaitImageId()
}
