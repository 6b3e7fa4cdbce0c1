/*
 * Supplies null as the default selected SSH connection.
 */
package fleet.docker.frontend.ssh

internal class SelectedConnectionDefault: () -> SshConnectionSettings? {
  override fun invoke(): SshConnectionSettings? {
    return null
  }
}
