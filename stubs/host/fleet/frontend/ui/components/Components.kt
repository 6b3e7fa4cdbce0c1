// Stand-in for the host editor's API (frontend components): each records a node on the screen.
package fleet.frontend.ui.components

import androidx.compose.ui.Modifier
import fleet.compose.theme.components.Button
import fleet.frontend.icons.IconKey
import fleet.frontend.util.ValidationError
import noria.NoriaContext
import noria.impl.ErrorElement
import noria.impl.ui
import noria.model.performAction
import noria.ui.components.TextInput
import noria.ui.components.TextInputModel
import noria.ui.events.HandlerScope

fun NoriaContext.ActionGhostButton(trigger: Any, icon: IconKey) = Button(icon = icon, onClick = { actionContext.performAction(trigger) })

/** Shows [error] next to the element. */
fun Modifier.validationErrorPopup(error: ValidationError?, popupModifier: Modifier = Modifier): Modifier =
  if (error == null) this else then(ErrorElement(error.message))

/**
 * In this stub, the label is recorded as a separate text node ahead of the input.
 */
fun NoriaContext.TextInputNoria(label: String, model: TextInputModel, modifier: Modifier = Modifier) {
  ui().add("text", label)
  TextInput(model, modifier)
}

fun <T> NoriaContext.renderComboDropdown(
  label: String,
  items: List<T>,
  onChoose: (T?) -> Unit,
  presentation: (T?) -> String,
  cell: NoriaContext.(T) -> Unit,
  selected: Boolean,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {
  ui().add("text", label)
  // In this stub, the cell renderer is ignored. Each choice is recorded only by its presentation
  // text, and the node's own text only says whether something is selected.
  val n = ui().add("dropdown", if (selected) "selected" else "none", modifier)
  n.enabled = enabled
  n.choices = items.map { presentation(it) to { onChoose(it) } }
}

fun <T> NoriaContext.DefaultListCell(item: T, content: NoriaContext.() -> Unit) = content()

fun NoriaContext.DialogSecondaryButton(label: String, onClick: HandlerScope.() -> Unit, enabled: Boolean = true, end: NoriaContext.() -> Unit = {}) {
  Button(text = label, enabled = enabled, onClick = onClick)
  end()
}
