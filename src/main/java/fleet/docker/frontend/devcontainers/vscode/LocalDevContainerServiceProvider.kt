/*
 * Gives a local dev-container service for the file's host only when the file is on this machine,
 * else null.
 */
package fleet.docker.frontend.devcontainers.vscode

import fleet.api.FileAddress
import fleet.frontend.isOnLocalMachine
import fleet.plugins.misc.frontend.devcontainer.DevContainerService

fun LocalDevContainerServiceProvider(file: FileAddress): DevContainerService? {
  return if (isOnLocalMachine(file)) {
    LocalDevContainerService(file.hostId)
  } else {
    null
  }
}
