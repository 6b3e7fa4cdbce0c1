/*
 * Runs the connection attempt for a dialog from inside a saga.
 */
package fleet.docker.frontend.ssh

import com.jetbrains.rhizomedb.exists

import fleet.frontend.layout.WindowEntity
import fleet.kernel.plugins.PluginScope

internal class ConnectSaga(val dialog: DockerSSHConnectionDialogEntity, val window: WindowEntity, val pluginScope: PluginScope) {
  suspend operator fun invoke() {
    // Either entity may have been retracted before the saga runs, so the attempt is then skipped.
    if (dialog.exists() && window.exists()) {
      tryConnect(dialog, pluginScope, window)
    }
  }
}
