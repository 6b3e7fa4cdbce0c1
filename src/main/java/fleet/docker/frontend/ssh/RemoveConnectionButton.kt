package fleet.docker.frontend.ssh

import fleet.compose.theme.components.GhostButton
import fleet.frontend.icons.IconKeys
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.NoriaContext
import noria.StateCell
import noria.readNonReactive
import noria.set
import noria.ui.components.TextInputModel

/**
 * Button that removes the selected connection from the history and then
 * fills the dialog fields from the connection the history selects next.
 */
class RemoveConnectionButton(private val selectedConnection: StateCell<SshConnectionSettings?>, private val pluginScope: PluginScope, private val sshConnectionHistory: DockerSSHConnectionHistory, private val connectionHistory: StateCell<DockerSSHConnectionHistory>, private val identityFileTextInputModel: TextInputModel, private val hostTextInputModel: TextInputModel, private val portTextInputModel: TextInputModel, private val usernameTextInputModel: TextInputModel, private val dialog: DockerSSHConnectionDialogEntity) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    context.GhostButton(icon = IconKeys.remove, onClick = {
      // The selection is taken at click time, before the saga starts.
      val selected = selectedConnection.readNonReactive()
      pluginScope.saga {
        // A click with nothing selected throws here, inside the saga, so the history is left
        // unchanged. removeConnection returns the reduced history and the entry to select next;
        // the latter may be null.
        val (newHistory, newConnectionToSelect) = removeConnection(sshConnectionHistory, selected!!)
        // The new history is stored before the fields are refilled, so the dropdown and the fields
        // update from the same state.
        connectionHistory.set(newHistory)
        setFromConnectionSettings(selectedConnection, identityFileTextInputModel, hostTextInputModel, portTextInputModel, usernameTextInputModel, pluginScope, dialog, newConnectionToSelect)
      }
    })
  }
}
