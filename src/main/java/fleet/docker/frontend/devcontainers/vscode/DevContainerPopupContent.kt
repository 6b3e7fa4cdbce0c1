/*
 * Lays out a popup as a row holding one column, and that column only shows the chooser for the
 * model, working directory and project directory.
 */
package fleet.docker.frontend.devcontainers.vscode

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import fleet.api.FileAddress
import fleet.compose.theme.getDefaultPopupModifier
import noria.NoriaContext

class DevContainerPopupContent(
  private val model: VSCodeModel,
  private val workdirAddress: FileAddress,
  private val projectDir: FileAddress
) {
  operator fun NoriaContext.invoke() {
    // Padding comes before the width modifiers; the fixed 160dp width is already under the 240dp
    // cap, so the popup stays 160dp wide.
    val modifier = getDefaultPopupModifier()
      .padding(top = 4.dp)
      .pointerHoverIcon(PointerIcon.Default)
      .width(160.dp)
      .widthIn(max = 240.dp)

    Row(
      modifier,
    ) {
      Column {
        showChooser(model = model, workdirAddress = workdirAddress, projectDir = projectDir)
      }
    }
  }
}
