/*
 * Clears the dialog's last connection status by setting its attribute to null within a database
 * change.
 */
package fleet.docker.frontend.ssh

import com.jetbrains.rhizomedb.ChangeScope

internal class ClearConnectionStatus(val dialog: DockerSSHConnectionDialogEntity) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    with(changeScope) { set(dialog, DockerSSHConnectionDialogEntity.lastConnectionStatusAttr, null) }
  }
}
