// Stand-in for the host editor's API (themed components): each records a node on the screen.
package fleet.compose.theme.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.TextMatching
import fleet.frontend.icons.IconKey
import noria.NoriaContext
import noria.impl.ui
import noria.state
import noria.ui.events.HandlerScope

data class ButtonDecorations(val extraColors: Map<String, Color> = emptyMap())
data class ButtonStyle(val name: String, val decorations: ButtonDecorations = ButtonDecorations())
fun primaryButtonStyle() = ButtonStyle("primary")
fun ghostButtonStyle() = ButtonStyle("ghost")

class ItemCellColors(val text: Color = Color.Black, val fill: Color = Color.White)
fun itemCellColors(opts: Any? = null) = ItemCellColors()
fun popupItemCellColors(opts: Any? = null) = ItemCellColors()

fun NoriaContext.Button(
  text: String? = null,
  modifier: Modifier = Modifier,
  icon: IconKey? = null,
  style: ButtonStyle = ButtonStyle("default"),
  enabled: Boolean = true,
  action: (HandlerScope.() -> Unit)? = null,
  onClick: HandlerScope.() -> Unit = {},
) {
  // The style argument is ignored in this stub, so primary, ghost and default buttons all record
  // the same node. When action is given, it replaces onClick.
  val n = ui().add("button", text ?: "{${icon?.name}}", modifier)
  n.enabled = enabled
  n.onClick = action ?: onClick
}

fun NoriaContext.GhostButton(icon: IconKey, onClick: HandlerScope.() -> Unit) = Button(icon = icon, onClick = onClick)
fun NoriaContext.SmallGhostButton(icon: IconKey, onClick: HandlerScope.() -> Unit) = Button(icon = icon, onClick = onClick)

/**
 * In this stub, style, paragraph style and colour are ignored; only the text is recorded.
 */
fun NoriaContext.UiText(
  text: String,
  style: TextStyleKeys? = null,
  paragraphStyle: NoriaParagraphStyle? = null,
  modifier: Modifier = Modifier,
  color: Color? = null,
) { ui().add("text", text, modifier) }

fun NoriaContext.Text(text: String) = UiText(text)

fun NoriaContext.Icon(icon: IconKey, modifier: Modifier = Modifier, contentDescription: String? = null) {
  ui().add("icon", icon.name + (contentDescription?.let { ": $it" } ?: ""), modifier)
}

fun NoriaContext.CircularProgressIndicator() { ui().add("spinner") }

fun NoriaContext.Chip(border: BorderStroke? = null, modifier: Modifier = Modifier, content: NoriaContext.() -> Unit) {
  ui().child("chip", "", content, modifier)
}

/**
 * In this stub, the text comes back unchanged, so the matcher and colour add no highlighting.
 */
fun buildStringWithMatcher(text: String, matcher: TextMatching.Matcher?, color: Color): String = text

fun NoriaContext.withTooltip(tooltip: String, modifier: Modifier = Modifier, content: NoriaContext.() -> Unit) {
  ui().child("tooltip", "", content, modifier).tooltip = tooltip
}

/** An entry of a menu. */
sealed class MenuItem {
  class Item(val text: String, val icon: IconKey? = null, val enabled: Boolean = true, val onClick: HandlerScope.() -> Unit) : MenuItem()
  object Separator : MenuItem()
}

fun NoriaContext.Menu(items: List<MenuItem>) = renderMenu(this, items)

fun renderMenu(ctx: NoriaContext, items: List<MenuItem>) {
  for (item in items) when (item) {
    is MenuItem.Item -> ctx.ui().add("button", item.text).also { it.onClick = { fleet.host.HostApp.popups.clear(); item.onClick(this) }; it.enabled = item.enabled }
    MenuItem.Separator -> ctx.ui().add("text", "---")
  }
}

/** Content that opens [items] as its menu on a right click (the start's `menu` command). */
fun NoriaContext.withMenu(items: () -> List<MenuItem>, isCursor: Boolean = false, content: NoriaContext.() -> Unit) {
  // isCursor is ignored in this stub.
  ui().child("menuHolder", "", content).menu = items
}
