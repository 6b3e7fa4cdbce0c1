/*
 * Click handler for the Fix button: it starts a saga in the plugin scope that runs
 * FixConnectionStatus on the captured status and dialog.
 */
package fleet.docker.frontend.ssh

import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga

import noria.ui.events.HandlerScope

internal class FixButtonClick(val pluginScope: PluginScope, val connectionStatus: ConnectionStatus, val dialog: DockerSSHConnectionDialogEntity) : (HandlerScope) -> Unit {
  override fun invoke(handlerScope: HandlerScope) {
    pluginScope.saga {
      FixConnectionStatus(connectionStatus, dialog).invoke()
    }
  }
}
