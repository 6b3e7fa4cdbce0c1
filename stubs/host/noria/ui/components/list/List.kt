// Stand-in for the host editor's API (lists).
package noria.ui.components.list

import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.text.TextMatching
import fleet.frontend.icons.IconKey
import noria.NoriaContext
import noria.impl.ui

class ListItemOpts(val isCursor: Boolean = false, val isHovered: Boolean = false, val matcher: TextMatching.Matcher? = null)

sealed class SpeedSearchOptions { class Default : SpeedSearchOptions() }

fun defaultListItemSpacing() = 0

fun NoriaContext.defaultListCell(text: String, icon: IconKey?, opts: ListItemOpts, cellColors: (ListItemOpts) -> ItemCellColors) {
  ui().add("text", text)
}

/** Rows of [items]; a click on one hands its item to [onAction]. */
fun <T> NoriaContext.list(items: List<T>, renderItem: NoriaContext.(T, ListItemOpts) -> Unit,
                          onAction: (noria.ui.events.HandlerScope, List<T>) -> noria.model.Propagate) {
  // Each row gets default options, so here no row is ever shown as cursor, hovered or matched.
  for (item in items) ui().child("item", item.toString(), { renderItem(item, ListItemOpts()) }).onClick = { onAction(this, listOf(item)) }
}
