/*
 * Attempts the fix for a too-open permissions error and records the outcome in the dialog's
 * status.
 */
package fleet.docker.frontend.ssh

import fleet.kernel.change

internal class FixConnectionStatus(val connectionStatus: ConnectionStatus, val dialog: DockerSSHConnectionDialogEntity) {
  suspend operator fun invoke() {
    // Precondition: the status must be an Error wrapping TooOpenPermissions, or a cast throws.
    val fixError =
      ((connectionStatus as ConnectionStatus.Error).error as SshExecutor.TestConnectionError.TooOpenPermissions).fix()
    // A null result clears the status; a returned message is stored as a generic error instead.
    if (fixError == null) {
      change(ClearConnectionStatus(dialog))
    }
    else {
      change(SetConnectionError(dialog, fixError))
    }
  }
}
