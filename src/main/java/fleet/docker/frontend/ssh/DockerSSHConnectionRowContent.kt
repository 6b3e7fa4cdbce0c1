/*
 * Fills the connection row with an optional status indicator followed by the Test Connection
 * button. While unavailable, a spinner shows and the button is disabled. Otherwise, a success or
 * error icon reflects the last connection status. A too-open private key permissions error also
 * adds a fix button wrapped in a tooltip.
 */
package fleet.docker.frontend.ssh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Button
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.withTooltip
import fleet.compose.theme.components.progressIndicators.ProgressSpinner
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.WindowEntity
import fleet.kernel.plugins.PluginScope

internal class DockerSSHConnectionRowContent(
  private val isAvailable: Boolean,
  private val connectionStatus: ConnectionStatus?,
  private val pluginScope: PluginScope,
  private val dialog: DockerSSHConnectionDialogEntity,
  private val window: WindowEntity,
) : (RowScope) -> Unit {
  override fun invoke(rowScope: RowScope) {
    with(rowScope) {
      // Branch order matters: unavailability wins over any stored status, and a null status
      // matches no branch, so only the button shows.
      when {
        !isAvailable -> {
          ProgressSpinner()
          Spacer(Modifier.width(4.dp))
        }
        connectionStatus is ConnectionStatus.Ok -> {
          Icon(IconKeys.success)
          Spacer(Modifier.width(4.dp))
        }
        connectionStatus is ConnectionStatus.Error -> {
          Icon(IconKeys.error)
          Spacer(Modifier.width(4.dp))
          // Only this error kind offers a fix button; other errors show just the icon.
          if (connectionStatus.error is SshExecutor.TestConnectionError.TooOpenPermissions) {
            withTooltip(
              "Assign correct permissions to private key file",
              content = FixButtonContent(pluginScope, connectionStatus, dialog)
            )
            Spacer(Modifier.width(8.dp))
          }
        }
      }
      // The button is always drawn, but its click is enabled only when available.
      Button(text = "Test Connection", enabled = isAvailable, onClick = ConnectButtonClick(pluginScope, dialog, window))
    }
  }
}
