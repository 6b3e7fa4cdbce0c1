package fleet.docker.protocol

/**
 * Why a Docker command could not give its result.
 */
sealed class DockerError {
  /**
   * Used as the notification text when an action fails.
   */
  abstract val message: String

  /** The Docker executable named by the setting is not on the host. */
  data class DockerNotFound(val executable: String) : DockerError() {
    override val message get() = "Docker executable '$executable' not found"
  }

  /** The client could not reach the daemon; [socket] is set when the daemon address is a unix socket. */
  data class ConnectionToDaemonError(val socket: String?, override val message: String) : DockerError()

  /** The command ran and failed; [output] is what it printed. */
  data class CommandFailed(val command: List<String>, val exitCode: Int, val output: String) : DockerError() {
    /**
     * Prefers the command's output; when there is none this gives, for example, "docker ps exited
     * with 1".
     */
    override val message get() = output.trim().ifEmpty { "${command.joinToString(" ")} exited with $exitCode" }
  }
}
