// Stand-in for the host editor's API (tab placeholders).
package fleet.frontend.ui.layout

import fleet.frontend.icons.IconKey
import noria.NoriaContext
import noria.impl.ui

fun NoriaContext.defaultTabPlaceholder(iconKey: IconKey, title: String, description: String, buttons: NoriaContext.() -> Unit = {}) {
  ui().add("icon", iconKey.name)
  ui().add("text", title)
  description.lines().forEach { ui().add("text", it) }
  buttons()
}
