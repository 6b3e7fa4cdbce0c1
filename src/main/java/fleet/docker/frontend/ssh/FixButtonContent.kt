/*
 * Renders the Fix button. Its click action passes the captured plugin scope, status and dialog to
 * Runtime.closure together with a FixButtonClick handler.
 */
package fleet.docker.frontend.ssh

import fleet.compose.theme.components.Button
import fleet.kernel.plugins.PluginScope

import noria.NoriaContext
import noria.impl.Runtime

internal class FixButtonContent(val pluginScope: PluginScope, val connectionStatus: ConnectionStatus, val dialog: DockerSSHConnectionDialogEntity) : (NoriaContext) -> Unit {
  override operator fun invoke(scope: NoriaContext) {
    with(scope) {
      // The enterScope and exitScope calls bracket the Button call and must stay paired.
      Runtime.enterScope(scope, 181)
      Button(text="Fix", action=Runtime.closure(arrayOf(pluginScope, connectionStatus, dialog) , FixButtonClick(pluginScope, connectionStatus, dialog)))
      Runtime.exitScope(scope)
    }
  }
}
