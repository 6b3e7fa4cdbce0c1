/*
 * Click handler for the connect button: it starts a saga in the plugin scope that runs ConnectSaga
 * for the captured dialog and window.
 */
package fleet.docker.frontend.ssh

import fleet.frontend.layout.WindowEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga

import noria.ui.events.HandlerScope

internal class ConnectButtonClick(val pluginScope: PluginScope, val dialog: DockerSSHConnectionDialogEntity, val window: WindowEntity) : (HandlerScope) -> Unit {
  override fun invoke(handlerScope: HandlerScope) {
    pluginScope.saga {
      ConnectSaga(dialog, window, pluginScope).invoke()
    }
  }
}
