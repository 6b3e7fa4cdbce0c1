/*
 * Lays out one row of the SSH connection dialog: a column that takes the leftover width holds the
 * PreviousConnectionsTooltip content, then comes an 8 dp gap, then a column with a
 * RemoveConnectionButton inside a tooltip. Both pieces are built from the same selected-connection
 * cell, plugin scope, dialog entity and four text input models, so they share that state. The
 * class is itself a function of RowScope, so an instance can be passed wherever row content is
 * expected.
 */
package fleet.docker.frontend.ssh

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.withTooltip
import fleet.kernel.plugins.PluginScope

import kotlinx.collections.immutable.PersistentList

import noria.StateCell
import noria.ui.components.TextInputModel

/**
 * The two history values go only to the remove button, while the previous-connections content
 * receives the connections list instead.
 */
class ConnectionRowContent(
  private val connections: PersistentList<SshConnectionSettings>,
  private val selectedConnection: StateCell<SshConnectionSettings?>,
  private val pluginScope: PluginScope,
  private val sshConnectionHistory: DockerSSHConnectionHistory,
  private val connectionHistory: StateCell<DockerSSHConnectionHistory>,
  private val identityFileTextInputModel: TextInputModel,
  private val hostTextInputModel: TextInputModel,
  private val portTextInputModel: TextInputModel,
  private val usernameTextInputModel: TextInputModel,
  private val dialog: DockerSSHConnectionDialogEntity,
) : (RowScope) -> Unit {
  override fun invoke(row: RowScope) {
    with(row) {
      // weight(1f) gives this column the width left after the spacer and the remove column.
      Column(
        modifier = Modifier.weight(1f),
        fill = true
      ) {
        // The component is built as a function object and invoked at once with this column's
        // scope, so its content is emitted into this column.
        PreviousConnectionsTooltip(
          connections = connections,
          selectedConnection = selectedConnection,
          identityFileTextInputModel = identityFileTextInputModel,
          hostTextInputModel = hostTextInputModel,
          portTextInputModel = portTextInputModel,
          usernameTextInputModel = usernameTextInputModel,
          pluginScope = pluginScope,
          dialog = dialog
        )(this)
      }
    }
    row.Spacer(Modifier.width(8.dp))
    with(row) {
      Column {
        withTooltip(tooltip = "Delete current connection from history") {
          RemoveConnectionButton(
            selectedConnection = selectedConnection,
            pluginScope = pluginScope,
            sshConnectionHistory = sshConnectionHistory,
            connectionHistory = connectionHistory,
            identityFileTextInputModel = identityFileTextInputModel,
            hostTextInputModel = hostTextInputModel,
            portTextInputModel = portTextInputModel,
            usernameTextInputModel = usernameTextInputModel,
            dialog = dialog
          )(this)
        }
      }
    }
  }
}
