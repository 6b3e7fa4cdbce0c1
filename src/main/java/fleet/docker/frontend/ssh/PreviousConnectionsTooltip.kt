/*
 * Shows the stored SSH connections in a dropdown inside a tooltip, reading the current choice from
 * a shared state cell and passing any new choice, with every field model, to
 * setFromConnectionSettings, so the same cell is both shown here and updated there.
 */
package fleet.docker.frontend.ssh

import androidx.compose.foundation.layout.ColumnScope
import fleet.compose.theme.components.withTooltip
import fleet.kernel.plugins.PluginScope
import kotlinx.collections.immutable.PersistentList
import noria.NoriaContext
import noria.StateCell
import noria.ui.components.Dropdown
import noria.ui.components.TextInputModel

/**
 * Dropdown of previously used SSH connections, newest first, wrapped in a tooltip.
 * Choosing an entry fills the dialog fields from it.
 */
class PreviousConnectionsTooltip(private val connections: PersistentList<SshConnectionSettings>, private val selectedConnection: StateCell<SshConnectionSettings?>, private val identityFileTextInputModel: TextInputModel, private val hostTextInputModel: TextInputModel, private val portTextInputModel: TextInputModel, private val usernameTextInputModel: TextInputModel, private val pluginScope: PluginScope, private val dialog: DockerSSHConnectionDialogEntity) : (ColumnScope) -> Unit {
  override fun invoke(scope: ColumnScope) {
    // The cast throws ClassCastException unless the caller's ColumnScope is also a NoriaContext.
    val context = scope as NoriaContext
    context.withTooltip("Previous SSH connection history") {
      // The list is reversed on each render, so the last stored entry comes first; reading
      // selectedConnection makes the dropdown follow its changes, and a null entry or one without
      // presentation shows as "None".
      Dropdown<SshConnectionSettings?>(items = connections.reversed(), selected = read(selectedConnection), display = { sshConnectionSettings: SshConnectionSettings? ->
        when {
          (sshConnectionSettings != null) -> sshConnectionSettings.presentation ?: "None"
          else -> "None"
        }
      }, chosen = {
        setFromConnectionSettings(selectedConnection, identityFileTextInputModel, hostTextInputModel, portTextInputModel, usernameTextInputModel, pluginScope, dialog, it)
      })
    }
  }
}
