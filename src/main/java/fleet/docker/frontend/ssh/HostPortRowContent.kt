/*
 * Lays out the host and port fields side by side, each as a label above its text input with an 8
 * dp gap between them. The host column is weighted so it takes the leftover width, and an 8 dp
 * spacer separates it from the port column.
 */
package fleet.docker.frontend.ssh

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.withTooltip

import noria.ui.components.TextInput
import noria.ui.components.TextInputModel

class HostPortRowContent(
  private val hostTextInputModel: TextInputModel,
  private val portTextInputModel: TextInputModel,
) : (RowScope) -> Unit {
  override fun invoke(row: RowScope) {
    with(row) {
      Column(
        modifier = Modifier.weight(1f),
        fill = true
      ) {
        UiText("Host")
        Spacer(Modifier.height(8.dp))
        TextInput(hostTextInputModel)
      }
    }
    row.Spacer(Modifier.width(8.dp))
    with(row) {
      Column {
        // Only the port label has a tooltip, which says SSH uses the default port.
        withTooltip(tooltip = "SSH will use the default port") {
          UiText("Port")
        }
        Spacer(Modifier.height(8.dp))
        // The fixed 80 dp width keeps the port column narrow, so the weighted host column takes
        // the rest of the row.
        TextInput(
          portTextInputModel,
          Modifier.width(80.dp),
          placeholderText = "Optional"
        )
      }
    }
  }
}
