/*
 * Renders an SSH connection settings dialog for Docker, with its state kept on a
 * DockerSSHConnectionDialogEntity. Each text field reads and writes an entity attribute through
 * dbCell, and every edit clears the last connection status. On first composition a saga loads the
 * connection history and fills the fields from its last entry. Picking a dropdown entry does the
 * same through setFromConnectionSettings. The Check button runs tryConnect, which marks the entity
 * as updating, checks the connection and stores the resulting status, which in turn drives the
 * toolbar icon or spinner and the availability of Connect.
 */
package fleet.docker.frontend.ssh

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.get

import fleet.docker.frontend.findRandomHostForDockerOrThrow
import fleet.compose.theme.components.CircularProgressIndicator
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.Text
import fleet.docker.frontend.components.renderSimpleDialog
import fleet.frontend.ui.components.DefaultListCell
import fleet.frontend.ui.components.DialogSecondaryButton
import fleet.frontend.ui.components.TextInputNoria
import fleet.frontend.ui.components.renderComboDropdown
import fleet.frontend.LocalPluginScope
import fleet.frontend.layout.DialogKey
import fleet.frontend.layout.WindowEntity
import fleet.frontend.ui.db.dbCell
import fleet.frontend.ui.db.durableState
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.plugins.PluginScope

import noria.NoriaContext
import noria.StateCell
import noria.ui.components.TextInputModel
import noria.ui.components.createTextInputData
import noria.ui.components.textInputModel
import noria.ui.events.HandlerScope
import noria.readNonReactive
import noria.set

/**
 * The key is typed to DockerSSHConnectionDialogEntity, so a dialog opened under it is paired with
 * that entity type.
 */
val DockerSSHConnectionDialogKey = DialogKey<DockerSSHConnectionDialogEntity>("docker-ssh-connection-dialog")

@Composable
fun NoriaContext.dockerSSHConnectionDialogView(dialog: DockerSSHConnectionDialogEntity) {
  val window = LocalWindowEntity.current
  val pluginScope = LocalPluginScope.current

  // All four fields share this handler. Resetting the status to null removes a previous Error,
  // which otherwise keeps Connect disabled, and hides the stale status icon.
  val clearErrorOnInput: HandlerScope.(String) -> Unit = {
    pluginScope.changeAsync {
      dialog[DockerSSHConnectionDialogEntity.lastConnectionStatusAttr] = null
    }
  }

  // The query and update lambdas go straight to the entity attribute, so the field's text is
  // stored in the database rather than in local composition state.
  val identityFileTextInputModel = textInputModel(
    textInputState = dbCell(
      query = { dialog[DockerSSHConnectionDialogEntity.identityFileTextInputAttr] },
      update = { dialog[DockerSSHConnectionDialogEntity.identityFileTextInputAttr] = it }
    ),
    onInput = clearErrorOnInput
  )

  val hostTextInputModel = textInputModel(
    textInputState = dbCell(
      query = { dialog[DockerSSHConnectionDialogEntity.hostTextInputAttr] },
      update = { dialog[DockerSSHConnectionDialogEntity.hostTextInputAttr] = it }
    ),
    onInput = clearErrorOnInput
  )

  val portTextInputModel = textInputModel(
    textInputState = dbCell(
      query = { dialog[DockerSSHConnectionDialogEntity.portTextInputAttr] },
      update = { dialog[DockerSSHConnectionDialogEntity.portTextInputAttr] = it }
    ),
    onInput = clearErrorOnInput
  )

  val usernameTextInputModel = textInputModel(
    textInputState = dbCell(
      query = { dialog[DockerSSHConnectionDialogEntity.userNameTextInputAttr] },
      update = { dialog[DockerSSHConnectionDialogEntity.userNameTextInputAttr] = it }
    ),
    onInput = clearErrorOnInput
  )

  // Both cells are keyed by the dialog and a string. A null history means it has not been loaded
  // yet, and the guard below depends on that.
  val selectedConnection = durableState<SshConnectionSettings?>(dialog, "docker.ssh.historySelection", initializer = { null })
  val connectionHistory = durableState<DockerSSHConnectionHistory?>(dialog, "docker.ssh.history", initializer = { null })

  // Load the history once and prefill the form with the most recent connection
  if (connectionHistory.readNonReactive() == null) {
    // The guard reads non-reactively, so the load is started from composition, not re-triggered by
    // the history arriving; until it is set, each recomposition can start another load, and only
    // the first to finish sets the history and prefills the form.
    pluginScope.saga {
      val history = getSshConnectionHistory()
      // The history is checked again after the suspending load, because another saga started by an
      // earlier recomposition may have already set it. This keeps the prefill to a single run.
      if (connectionHistory.readNonReactive() != null) return@saga
      connectionHistory.set(history)

      // An empty history leaves the form as it is, since lastOrNull returns null and the let block
      // is skipped.
      history.connections.lastOrNull()?.let { setFromConnectionSettings(selectedConnection, identityFileTextInputModel, hostTextInputModel, portTextInputModel, usernameTextInputModel, pluginScope, dialog, it) }
    }
  }

  renderSimpleDialog(
    title = "SSH Connection Settings",
    width = 800.dp,
    confirmButtonText = "Connect",
    confirmActionAvailable = {
      read(hostTextInputModel.state).editor.document.text.charCount != 0L &&
        dialog[DockerSSHConnectionDialogEntity.lastConnectionStatusAttr] !is ConnectionStatus.Error
    },
    body = {
      Column(
        modifier = Modifier.fillMaxWidth(),
        propagateMinConstraints = true
      ) {
        // Entries are labelled user@host:port. A missing user gives an empty prefix and a missing
        // port shows as 22, so host "h" with no user or port reads "@h:22".
        renderComboDropdown(
          "Previous Connections",
          read(connectionHistory)?.connections ?: emptyList(),
          {
            setFromConnectionSettings(selectedConnection, identityFileTextInputModel, hostTextInputModel, portTextInputModel, usernameTextInputModel, pluginScope, dialog, it)
          },
          { it?.let { "${it.user ?: ""}@${it.host}:${it.port ?: 22}"} ?: "" },
          { DefaultListCell(it, { Text("${it.user ?: ""}@${it.host}:${it.port ?: 22}") }) },
          selected = read(selectedConnection) != null,
          modifier = Modifier.padding(bottom = 12.dp, start = 4.dp, end = 4.dp),
          enabled = true
        )
        TextInputNoria(
          "SSH Identity File:",
          identityFileTextInputModel,
        )
        TextInputNoria(
          "Host:",
          hostTextInputModel,
          modifier = Modifier.padding(top = 4.dp)
        )
        TextInputNoria(
          "Port:",
          portTextInputModel,
          modifier = Modifier.padding(top = 4.dp)
        )
        TextInputNoria(
          "Username:",
          usernameTextInputModel,
          modifier = Modifier.padding(top = 4.dp)
        )
      }
    },
    additionalToolbarComponents = listOf({
      // The updating flag is true only while tryConnect runs, so Check is disabled for the
      // duration of a check.
      val isAvailable = !dialog[DockerSSHConnectionDialogEntity.updatingStatusAttr]
      val connectionStatus = dialog[DockerSSHConnectionDialogEntity.lastConnectionStatusAttr]

      Box(contentAlignment = Alignment.Center) {
        DialogSecondaryButton(
          label = "Check",
          onClick = {
            pluginScope.saga {
              tryConnect(dialog, pluginScope, window)
            }
          },
          enabled = isAvailable,
          end = {
            if (connectionStatus != null) {
              Icon(connectionStatus.icon(), modifier = Modifier.size(2.dp, 2.dp), contentDescription = connectionStatus.description)
            } else if (!isAvailable) {
              CircularProgressIndicator()
            }
          }
        )
      }
    })
  )
}

/**
 * The settings and host are read before the updating flag is set, so a throw from
 * findRandomHostForDockerOrThrow leaves the flag untouched. The finally block clears the flag even
 * when checkConnection throws. In that case the exception propagates and the stored status keeps
 * its old value. A non-null error from the check becomes Error and a null becomes Ok, and that
 * status is both stored and returned.
 */
suspend fun tryConnect(dialog: DockerSSHConnectionDialogEntity, pluginScope: PluginScope, window: WindowEntity): ConnectionStatus {
  val settings = dialog.settings
  val host = findRandomHostForDockerOrThrow()

  change {
    dialog[DockerSSHConnectionDialogEntity.updatingStatusAttr] = true
  }

  val status = try {
    val connectionError = SshExecutor(host, settings, pluginScope, window).checkConnection()

    if (connectionError != null) ConnectionStatus.Error(connectionError) else ConnectionStatus.Ok
  } finally {
    change {
      dialog[DockerSSHConnectionDialogEntity.updatingStatusAttr] = false
    }
  }

  return status.also {
    change {
      dialog[DockerSSHConnectionDialogEntity.lastConnectionStatusAttr] = it
    }
  }
}

/**
 * A null selection only clears the selected entry and leaves the fields as they are. Otherwise
 * each field is overwritten, with a missing identity path, port or user becoming empty text, and a
 * port such as 2222 becoming "2222". Afterwards the status is cleared, as it is when typing.
 */
internal fun setFromConnectionSettings(
  selectedConnection: StateCell<SshConnectionSettings?>,
  identityFileTextInputModel: TextInputModel,
  hostTextInputModel: TextInputModel,
  portTextInputModel: TextInputModel,
  usernameTextInputModel: TextInputModel,
  pluginScope: PluginScope,
  dialog: DockerSSHConnectionDialogEntity,
  connectionSettings: SshConnectionSettings?
) {
  if (connectionSettings == null) {
    selectedConnection.set(null)
    return
  }

  selectedConnection.set(connectionSettings)

  identityFileTextInputModel.state.set(createTextInputData(connectionSettings.identityKeyPath ?: ""))
  hostTextInputModel.state.set(createTextInputData(connectionSettings.host))
  portTextInputModel.state.set(createTextInputData(connectionSettings.port?.toString() ?: ""))
  usernameTextInputModel.state.set(createTextInputData(connectionSettings.user ?: ""))

  pluginScope.changeAsync {
    dialog[DockerSSHConnectionDialogEntity.lastConnectionStatusAttr] = null
  }
}
