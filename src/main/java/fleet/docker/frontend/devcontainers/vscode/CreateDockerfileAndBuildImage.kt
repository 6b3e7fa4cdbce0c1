/*
 * Writes a temporary dockerfile for a dev container, then builds it with a Docker client created
 * for the build host. If the model names a dockerfile, it is read relative to the workdir and a
 * dockerCmd line is appended. Otherwise, if the model names an image, a FROM line for that image
 * plus the same line is generated.
 */
package fleet.docker.frontend.devcontainers.vscode

import fleet.api.ProtocolPath
import fleet.api.createFileThrowing
import fleet.api.readFile
import fleet.docker.frontend.utils.fixedCreateDockerClient
import fleet.plugins.misc.frontend.devcontainer.DevContainerService

suspend fun createDockerfileAndBuildImage(
  buildContext: BuildContext,
  tempDockerfileName: ProtocolPath,
  imageTag: String,
  listener: DevContainerService.Listener,
): String {
  // build.dockerfile wins over the top-level dockerFile when both are set.
  val dockerfileFromModel = buildContext.model.build?.dockerfile ?: buildContext.model.dockerFile
  if (dockerfileFromModel != null) {
    val dockerfileContent = with(buildContext.host.fs) {
      readFile(buildContext.workdir.path.resolveChild(dockerfileFromModel)).getOrThrow()
    }
    val dockerfileContentWithCopy = dockerfileContent +
                                    """
          
                    ${dockerCmd(buildContext.projectPath, buildContext.project.path.joinToString())}
              """.trimIndent().encodeToByteArray()

    with(buildContext.host.fs) {
      createFileThrowing(tempDockerfileName, dockerfileContentWithCopy)
    }
  }
  else if (buildContext.model.image != null) {
    val newDockerfileContent =
      """
          FROM ${buildContext.model.image}
          ${dockerCmd(buildContext.projectPath, buildContext.project.path.joinToString())}
        """.trimIndent().encodeToByteArray()
    with(buildContext.host.fs) {
      createFileThrowing(tempDockerfileName, newDockerfileContent)
    }
  }
  else {
    // Reached when the model names neither a dockerfile nor an image, so no file is written.
    error("Any build argument not specified")
  }
  return fixedCreateDockerClient(buildContext.host, buildContext.sshConnectionSettings) { _, dockerClient ->
    buildImageWithClient(dockerClient, tempDockerfileName, buildContext, imageTag, listener)
  }
}
