/*
 * Replaces the dialog's last connection status with an Error that wraps the given message as a
 * generic connection error.
 */
package fleet.docker.frontend.ssh

import com.jetbrains.rhizomedb.ChangeScope

internal class SetConnectionError(val dialog: DockerSSHConnectionDialogEntity, val error: String) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    with(changeScope) { set(dialog, DockerSSHConnectionDialogEntity.lastConnectionStatusAttr, ConnectionStatus.Error(SshExecutor.TestConnectionError.GenericError(error))) }
  }
}
