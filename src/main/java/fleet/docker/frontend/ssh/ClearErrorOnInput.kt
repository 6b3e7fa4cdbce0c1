/*
 * Sets the dialog's last connection status to null inside a database change scope.
 */
package fleet.docker.frontend.ssh

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

internal class ClearErrorOnInput(private val dialog: DockerSSHConnectionDialogEntity) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    with(changeScope) {
      // Does nothing if the dialog entity no longer exists.
      if (dialog.exists()) {
        set(dialog, DockerSSHConnectionDialogEntity.lastConnectionStatusAttr, null)
      }
    }
  }
}
