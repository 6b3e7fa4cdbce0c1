/*
 * Lays out the SSH connection dialog's form as a full-width column. The content forwards the
 * history and selection state cells, the plugin scope, the dialog entity and the text input models
 * for host, port, username and identity file to dockerSSHConnectionColumn.
 */
package fleet.docker.frontend.ssh

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier

import fleet.kernel.plugins.PluginScope

import noria.NoriaUI
import noria.StateCell
import noria.ui.components.TextInputModel

@NoriaUI
internal fun ColumnScope.DockerSSHConnectionDialogColumn(
  connectionHistory: StateCell<DockerSSHConnectionHistory>,
  selectedConnection: StateCell<SshConnectionSettings?>,
  pluginScope: PluginScope,
  hostTextInputModel: TextInputModel,
  portTextInputModel: TextInputModel,
  usernameTextInputModel: TextInputModel,
  dialog: DockerSSHConnectionDialogEntity,
  identityFileTextInputModel: TextInputModel,
) {
  // Arguments are forwarded in the order they are declared here, so adding a parameter means
  // updating both signatures.
  Column(
    modifier = Modifier.fillMaxWidth(),
    actualColumn = true,
    content = { dockerSSHConnectionColumn(connectionHistory, selectedConnection, pluginScope, hostTextInputModel, portTextInputModel, usernameTextInputModel, dialog, identityFileTextInputModel) },
  )
}
