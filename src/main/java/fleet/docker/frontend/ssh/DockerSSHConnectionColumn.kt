/*
 * Builds the body of the Docker SSH connection dialog: an optional strip of recent-connection
 * chips, then host and port fields, username and private key fields, and a connection error block.
 * Clicking a chip writes a saved connection into the selected-connection cell and into the same
 * text input models the user types into, so the fields refill in place. The dialog entity's last
 * connection status decides where an error appears. An identity file error goes on the key field
 * as a popup and error style, and any other error is printed in red below. The row helpers return
 * RowScope lambdas that the caller invokes inside its own Row.
 */
package fleet.docker.frontend.ssh

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastForEach

import com.jetbrains.rhizomedb.getOptional

import fleet.compose.foundation.mouseClickableSingleTarget
import fleet.compose.theme.Alpha
import fleet.compose.theme.BorderKey
import fleet.compose.theme.LocalColors
import fleet.compose.theme.Space
import fleet.compose.theme.UiDimensions
import fleet.compose.theme.components.Chip
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.withTooltip
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.docker.frontend.settings.fileChooserSuffixBuilder
import fleet.frontend.ui.components.validationErrorPopup
import fleet.frontend.util.ValidationError
import fleet.kernel.plugins.PluginScope

import noria.NoriaContext
import noria.StateCell
import noria.ui.components.TextInput
import noria.ui.components.TextInputModel
import noria.ui.components.defaultTextInputStyle
import noria.ui.components.errorTextInputStyle

/**
 * Lays out the form top to bottom with 16dp gaps and reads the history and the last connection
 * status. It writes nothing itself; only the chips built by connectionHistoryRow change the input
 * models.
 */
internal fun ColumnScope.dockerSSHConnectionColumn(
  connectionHistory: StateCell<DockerSSHConnectionHistory>,
  selectedConnection: StateCell<SshConnectionSettings?>,
  pluginScope: PluginScope,
  hostTextInputModel: TextInputModel,
  portTextInputModel: TextInputModel,
  usernameTextInputModel: TextInputModel,
  dialog: DockerSSHConnectionDialogEntity,
  identityFileTextInputModel: TextInputModel,
) {
  val sshConnectionHistory = read(connectionHistory)
  // Recent connections are only offered when there is more than one
  if (!sshConnectionHistory?.connections.isNullOrEmpty() && sshConnectionHistory?.connections?.size != 1) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The helper only returns a lambda, so it is invoked with this Row's scope; that is what
      // lets its Modifier.weight apply inside this Row.
      connectionHistoryRow(
        sshConnectionHistory,
        connectionHistory,
        selectedConnection,
        pluginScope,
        identityFileTextInputModel,
        hostTextInputModel,
        portTextInputModel,
        usernameTextInputModel,
        dialog
      ).invoke(this)
    }
    Spacer(Modifier.height(16.dp))
  }

  Row(verticalAlignment = Alignment.CenterVertically) {
    hostPortRow(hostTextInputModel = hostTextInputModel, portTextInputModel = portTextInputModel).invoke(this)
  }
  Spacer(Modifier.height(16.dp))
  Column(Modifier.fillMaxWidth()) {
    withTooltip("OS username will be used") {
      UiText("Username")
    }
    Spacer(Modifier.height(8.dp))
    TextInput(inputModel = usernameTextInputModel, placeholder = "Optional")
  }
  Spacer(Modifier.height(16.dp))

  // Read once and shared by the key field and the error block below, so both branch on the same
  // status value.
  val connectionError = dialog.getOptional(DockerSSHConnectionDialogEntity.lastConnectionStatusAttr)
  Column(Modifier.fillMaxWidth()) {
    withTooltip("Select a file with key") {
      UiText("Private key file")
    }
    Spacer(Modifier.height(8.dp))
    // Uses the same IdentityFileError test as the popup below, so the error style and the popup
    // always appear together.
    val hasError = connectionError is ConnectionStatus.Error
      && connectionError.error is SshExecutor.TestConnectionError.IdentityFileError
    TextInput(
      inputModel = identityFileTextInputModel,
      placeholder = "Optional",
      modifier = Modifier
        .validationErrorPopup(
          error = (connectionError as? ConnectionStatus.Error)?.error
            ?.takeIf { it is SshExecutor.TestConnectionError.IdentityFileError }?.let {
              ValidationError(it.message)
            },
          Modifier.padding(top = 2.dp).widthIn(max = 400.dp),
        ),
      suffix = fileChooserSuffixBuilder(identityFileTextInputModel),
      style = if (hasError) errorTextInputStyle() else defaultTextInputStyle(),
    )
  }

  (connectionError as? ConnectionStatus.Error)?.error?.takeIf {
    // Excludes identity file errors because the key field already shows them, so each error is
    // displayed in exactly one place. A missing status or a non-error status shows nothing here.
    it !is SshExecutor.TestConnectionError.IdentityFileError
  }?.let { error ->
    Spacer(Modifier.height(16.dp))
    Column(Modifier.fillMaxWidth()) {
      UiText("Connection Error", color = Color.Red)
      Spacer(Modifier.height(8.dp))
      UiText(
        text = error.message,
        color = Color.Red,
        paragraphStyle = NoriaParagraphStyle.multiline,
      )
    }
  }
}

context(NoriaContext)
/**
 * Expects at least two connections, since connections.last() below throws on an empty list; the
 * caller's size check ensures this.
 */
private fun connectionHistoryRow(
  connectionSettings: DockerSSHConnectionHistory,
  connectionHistory: StateCell<DockerSSHConnectionHistory>,
  selectedConnection: StateCell<SshConnectionSettings?>,
  pluginScope: PluginScope,
  identityFileTextInputModel: TextInputModel,
  hostTextInputModel: TextInputModel,
  portTextInputModel: TextInputModel,
  usernameTextInputModel: TextInputModel,
  dialog: DockerSSHConnectionDialogEntity,
): RowScope.() -> Unit = {
  UiText("Recent", color = LocalColors.current.weak.copy(alpha = Alpha.Light))
  Spacer(Modifier.width(Space.Mega))
  fun RowScope.chip(settings: SshConnectionSettings) =
    withTooltip("${settings.user()}@${settings.host}:${settings.port}") {
      val border = BorderStroke(UiDimensions.Width.Thin, LocalColors.current.base.Border[BorderKey.Default])
      // Overwrites all four inputs, not just the non-null ones. A null identity file, port or
      // username becomes an empty string, so values left from a previous chip are cleared. For
      // example, settings with host "h" and a null port set the port field to "".
      Chip(border = border, modifier = mouseClickableSingleTarget({
        selectedConnection.value = settings
        identityFileTextInputModel[TextInputModel.Text.Companion] =
          settings.identityFile?.absolutePath ?: ""
        hostTextInputModel[TextInputModel.Text.Companion] = settings.host
        portTextInputModel[TextInputModel.Text.Companion] = settings.port?.toString() ?: ""
        usernameTextInputModel[TextInputModel.Text.Companion] = settings.username ?: ""
      })) {
        UiText(settings.host)
      }
    }

  Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
    // Chips are shown newest-last first. The last connection comes first, and reversed().drop(1)
    // lists the rest in reverse, so connections [A, B, C] render as C, B, A.
    chip(settings = connectionSettings.connections.last())
    val reversedChips = connectionSettings.connections.reversed().drop(1)
    reversedChips.fastForEach { settings ->
      Spacer(Modifier.width(Space.Kilo))
      chip(settings = settings)
    }
  }
}

context(NoriaContext)
/**
 * The weights give the host column three quarters of the width left after the 16dp spacer and the
 * port column one quarter. Both columns hold only plain inputs with no validation styling.
 */
private fun hostPortRow(
  hostTextInputModel: TextInputModel,
  portTextInputModel: TextInputModel,
): RowScope.() -> Unit = {
  Column(Modifier.weight(0.75f)) {
    UiText("Host")
    Spacer(Modifier.height(8.dp))
    TextInput(inputModel = hostTextInputModel, placeholder = "Mandatory", modifier = Modifier.fillMaxWidth())
  }
  Spacer(Modifier.width(16.dp))
  Column(Modifier.weight(0.25f)) {
    UiText("Port")
    Spacer(Modifier.height(8.dp))
    TextInput(inputModel = portTextInputModel, placeholder = "Mandatory", modifier = Modifier.fillMaxWidth())
  }
}
