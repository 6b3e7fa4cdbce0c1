/*
 * Creates the SSH connection dialog's state entity inside a database change scope, setting all
 * five attributes when the entity is made.
 */
package fleet.docker.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.docker.frontend.ssh.DockerSSHConnectionDialogEntity
import noria.ui.components.createTextInputData

object SSHConnectionEntityFactory : (ChangeScope) -> DockerSSHConnectionDialogEntity {
  override fun invoke(changeScope: ChangeScope): DockerSSHConnectionDialogEntity {
    return changeScope.new(DockerSSHConnectionDialogEntity) {
      // User name, host, port and identity file each get a separate text input, built by the
      // no-argument call.
      it[DockerSSHConnectionDialogEntity.userNameTextInputAttr] = createTextInputData()
      it[DockerSSHConnectionDialogEntity.hostTextInputAttr] = createTextInputData()
      it[DockerSSHConnectionDialogEntity.portTextInputAttr] = createTextInputData()
      it[DockerSSHConnectionDialogEntity.identityFileTextInputAttr] = createTextInputData()
      // The dialog starts out not updating.
      it[DockerSSHConnectionDialogEntity.updatingStatusAttr] = false
    }
  }
}
