/*
 * Supplies null as the default connection history.
 */
package fleet.docker.frontend.ssh

internal class ConnectionHistoryDefault: () -> DockerSSHConnectionHistory? {
  override fun invoke(): DockerSSHConnectionHistory? {
    return null
  }
}
