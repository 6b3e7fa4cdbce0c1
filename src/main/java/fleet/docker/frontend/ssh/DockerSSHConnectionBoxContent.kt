/*
 * Lays out the connection test controls inside a box. It wraps them in a vertically centred Row
 * and hands that row's scope to DockerSSHConnectionRowContent. All five constructor values pass
 * through unchanged.
 */
package fleet.docker.frontend.ssh

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment

import fleet.frontend.layout.WindowEntity
import fleet.kernel.plugins.PluginScope

internal class DockerSSHConnectionBoxContent(
  private val isAvailable: Boolean,
  private val connectionStatus: ConnectionStatus?,
  private val pluginScope: PluginScope,
  private val dialog: DockerSSHConnectionDialogEntity,
  private val window: WindowEntity,
) : (BoxScope) -> Unit {
  override fun invoke(boxScope: BoxScope) {
    with(boxScope) {
      Row(
        verticalAlignment = Alignment.CenterVertically
      ) {
        // The row content is a function object, built here and invoked at once with the Row's
        // scope.
        DockerSSHConnectionRowContent(
          isAvailable = isAvailable,
          connectionStatus = connectionStatus,
          pluginScope = pluginScope,
          dialog = dialog,
          window = window
        )(this)
      }
    }
  }
}
