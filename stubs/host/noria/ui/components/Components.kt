// Stand-in for the host editor's API (noria components: text inputs, dropdowns, popups, scroll).
package noria.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpOffset
import androidx.compose.foundation.layout.PaddingValues
import fleet.frontend.icons.IconKey
import noria.NoriaContext
import noria.StateCell
import noria.impl.ui
import noria.model.components.TextInputData
import noria.memo
import noria.state
import noria.ui.core.ScrollState
import noria.ui.events.HandlerScope

fun createTextInputData(text: String = "") = TextInputData(text)

typealias TextHandler = HandlerScope.(String) -> Unit

/** An input's text cell and what it does on input, submit and reformat. */
class TextInputModel(
  val state: StateCell<TextInputData>,
  val onInput: TextHandler? = null,
  val onSubmit: TextHandler? = null,
  val reformat: TextHandler? = null,
) {
  class Text { companion object }
  operator fun set(key: Text.Companion, value: String) { state.value = TextInputData(value) }
  val text: String get() = state.value.content

  /** The user types: the whole text is replaced, then the input handler runs. */
  fun type(scope: HandlerScope, text: String) {
    // The stub swaps in the whole new text at once and then runs the input handler. It never fires
    // the reformat handler.
    state.value = TextInputData(text)
    onInput?.invoke(scope, text)
  }
  fun submit(scope: HandlerScope) { onSubmit?.invoke(scope, text) }
}

fun textInputModel(state: StateCell<TextInputData>, onInput: TextHandler? = null, onSubmit: TextHandler? = null, reformat: TextHandler? = null) =
  TextInputModel(state, onInput, onSubmit, reformat)

fun textInputModel(textInputState: StateCell<TextInputData>, onInput: TextHandler) = TextInputModel(textInputState, onInput)

class TextInputStyle(val error: Boolean)
fun defaultTextInputStyle() = TextInputStyle(false)
fun errorTextInputStyle() = TextInputStyle(true)

fun NoriaContext.TextInput(
  model: TextInputModel,
  modifier: Modifier = Modifier,
  placeholderText: String? = null,
  supportingText: (NoriaContext.() -> Unit)? = null,
  suffixContent: (NoriaContext.() -> Unit)? = null,
  style: TextInputStyle = defaultTextInputStyle(),
) {
  val n = ui().add("input", placeholderText ?: "", modifier)
  n.input = model
  if (style.error && n.error == null) n.error = "error style"
  supportingText?.let { ui().child("supporting", "", it) }
  suffixContent?.let { ui().child("suffix", "", it) }
}

fun NoriaContext.TextInput(
  inputModel: TextInputModel,
  placeholder: String?,
  modifier: Modifier = Modifier,
  suffix: (NoriaContext.() -> Unit)? = null,
  style: TextInputStyle = defaultTextInputStyle(),
) = TextInput(model = inputModel, modifier = modifier, placeholderText = placeholder, suffixContent = suffix, style = style)

fun NoriaContext.simplePlaceholderBuilder(text: String) { ui().add("text", text) }

fun <T> NoriaContext.Dropdown(items: List<T>, selected: T, display: (T) -> String, chosen: (T) -> Unit) {
  val n = ui().add("dropdown", display(selected))
  n.choices = items.map { display(it) to { chosen(it) } }
}

class FadeOptions(val color: Color, val padding: PaddingValues)
class PopupPosition(val offset: DpOffset)

/**
 * This stub ignores the scroll state and the fade options and only nests the body in a box, so
 * nothing scrolls.
 */
fun NoriaContext.scroll(state: StateCell<ScrollState>, fadeOptions: FadeOptions? = null, body: NoriaContext.() -> Unit) {
  ui().child("box", "", body)
}

fun NoriaContext.clickable(handler: HandlerScope.() -> Unit, body: NoriaContext.() -> Unit) {
  ui().child("clickable", "", body).onClick = handler
}

/** A button with an icon that opens a popup with the given content. */
fun NoriaContext.iconPopupButton(icon: IconKey, placement: PopupPosition? = null, content: NoriaContext.() -> Unit) {
  // The placement argument is ignored, and the popup is rendered inline as a child node instead of
  // being positioned.
  val open = state { false }
  val n = ui().add("button", "{${icon.name}}")
  n.onClick = { open.value = !open.value }
  if (open.value) ui().child("popup", "", content)
}

/** A popup at [position] while [shown]; the host closing it sets [shown] false. */
fun NoriaContext.popup(shown: StateCell<Boolean>, position: PopupPosition, content: NoriaContext.() -> Unit) {
  // The position only labels the surface. Memoizing the surface keeps the same object across
  // renders, so the host's popups list can be checked for it by identity.
  val surface = memo { fleet.host.Surface("popup at ${position.offset}", content) }
  val added = state { false }
  val popups = fleet.host.HostApp.popups
  if (added.value && surface !in popups) { added.value = false; shown.value = false }
  else if (shown.value && !added.value) { popups += surface; added.value = true }
}
