/*
 * Renders each string entry of the chooser popup as a default list cell, passing the list options
 * through unchanged and applying popup item cell colors.
 */
package fleet.docker.frontend.devcontainers.vscode

import fleet.compose.theme.components.popupItemCellColors
import noria.NoriaContext
import noria.ui.components.list.ListItemOpts
import noria.ui.components.list.defaultListCell

internal val ShowChooserListItem: NoriaContext.(String, ListItemOpts) -> Unit = { item: String, opts: ListItemOpts ->
  defaultListCell(
    item,
    null,
    opts = opts,
    cellColors = { popupItemCellColors(it) }
  )
}
