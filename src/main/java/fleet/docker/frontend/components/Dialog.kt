/*
 * Lays out a dialog with a header row (title and close button), a caller-supplied body, and a
 * right-aligned toolbar that ends in a primary confirm button. Neither button closes or confirms
 * anything here. They only dispatch CommonTrigger.Cancel or CommonTrigger.ConfirmDialog, and
 * whatever handles those triggers decides the outcome.
 */
package fleet.docker.frontend.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.foundation.defaultFocusOnEnter
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.primaryButtonStyle
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.layout.defaultDialogWidth
import fleet.compose.theme.layout.topDialog
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.components.ActionGhostButton
import noria.NoriaContext
import noria.model.CommonTrigger
import noria.model.performAction

@Composable
fun NoriaContext.renderSimpleDialog(
  title: String,
  width: Dp = defaultDialogWidth,
  confirmButtonText: String,
  confirmActionAvailable: NoriaContext.() -> Boolean = { true },
  body: NoriaContext.() -> Unit,
  additionalToolbarComponents: List<NoriaContext.() -> Unit> = emptyList(),
) {
  // remember keeps one requester across recompositions. The same instance goes to
  // defaultFocusOnEnter on the container and to the confirm button, linking the two.
  val confirmFocusRequester = remember { FocusRequester() }

  Column(
    Modifier
      .topDialog(width = width)
      .defaultFocusOnEnter(confirmFocusRequester)
      .padding(16.dp)
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // weight(1f) gives the title the leftover width so it wraps across lines while the close
      // button stays at the right edge.
      UiText(
        title,
        style = TextStyleKeys.header2,
        paragraphStyle = NoriaParagraphStyle.multiline,
        modifier = Modifier.weight(1f)
      )

      ActionGhostButton(CommonTrigger.Cancel, icon = IconKeys.close)
    }

    Spacer(Modifier.height(12.dp))

    body()

    Spacer(Modifier.height(12.dp))

    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.End
    ) {
      // Each extra component gets a trailing 8dp spacer, the last one included, so a gap always
      // precedes the confirm button. An empty list leaves the confirm button alone.
      for (component in additionalToolbarComponents) {
        component()
        Spacer(Modifier.width(8.dp))
      }

      // confirmActionAvailable is evaluated whenever this row composes, so enabled reflects its
      // answer at that moment.
      Button(
        modifier = Modifier.focusRequester(confirmFocusRequester),
        text = confirmButtonText,
        style = primaryButtonStyle(),
        enabled = confirmActionAvailable(),
        onClick = { actionContext.performAction(CommonTrigger.ConfirmDialog) }
      )
    }
  }
}
