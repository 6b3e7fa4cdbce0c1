/*
 * Removes the temporary dockerfile from the build host's file system, non-recursively.
 */
package fleet.docker.frontend.devcontainers.vscode

import fleet.api.ProtocolPath

suspend fun deleteTempDockerfile(
  buildContext: BuildContext,
  tempDockerfileName: ProtocolPath,
) {
  buildContext.host.fs.delete(tempDockerfileName, recursively = false)
}
