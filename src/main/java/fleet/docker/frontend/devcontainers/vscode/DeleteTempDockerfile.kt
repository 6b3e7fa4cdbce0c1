package fleet.docker.frontend.devcontainers.vscode

import fleet.api.ProtocolPath

suspend fun deleteTempDockerfile(
  buildContext: BuildContext,
  tempDockerfileName: ProtocolPath,
) {
  val fs = buildContext.host.fs
  // Only the single file is removed, never a directory tree.
  fs.delete(tempDockerfileName, recursively = false)
}
