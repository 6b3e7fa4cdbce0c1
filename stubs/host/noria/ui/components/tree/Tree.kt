// Stand-in for the host editor's API (tree view): rows with a cursor, expansion and decorations.
package noria.ui.components.tree

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.text.TextMatching
import noria.NoriaContext
import noria.StateCell
import noria.impl.ui
import noria.model.components.TreePath
import noria.model.components.TreeState
import noria.ui.components.list.SpeedSearchOptions

class TreeItemOpts(val isCursor: Boolean, val isHovered: Boolean = false, val matcher: TextMatching.Matcher? = null)

class TreeItem<T>(
  val key: Any,
  val data: T,
  val testId: String? = null,
  val isExpandable: Boolean = false,
  val isAlwaysExpanded: Boolean = false,
  val isSelectable: Boolean = true,
  val xOffset: Dp = noXOffset,
  val searchName: String? = null,
  val children: () -> List<TreeItem<*>> = { emptyList() },
  val decoration: NoriaContext.(TreePath, TreeItemOpts) -> Unit,
)

val noXOffset: Dp = 0.dp
fun defaultTreeItemEndPadding(): Dp = 0.dp
fun defaultTreeItemDecorationModifier(): Modifier = Modifier

class TreeViewOptions(val showRoot: Boolean = true, val speedSearch: SpeedSearchOptions? = null, val itemSpacing: Int = 0)

class TreeModel(val root: TreeItem<*>, val options: TreeViewOptions, val state: StateCell<TreeState>, val onAction: () -> Unit)

fun treeModel(root: TreeItem<*>, options: TreeViewOptions, state: StateCell<TreeState>, onAction: () -> Unit = {}) =
  TreeModel(root, options, state, onAction)

fun NoriaContext.treeView(treeModel: TreeModel, modifier: Modifier = Modifier) {
  val rootPath = TreePath(treeModel.root.key, null)
  fun NoriaContext.item(item: TreeItem<*>, path: TreePath) {
    val state = treeModel.state.value
    // Only the cursor flag is filled in; hover and matcher always stay at their defaults. The
    // options' speed search and spacing are never read.
    val row = ui().child("item", "", { item.decoration(this, path, TreeItemOpts(isCursor = state.cursor == path)) })
    if (item.isSelectable) row.onSelect = { treeModel.state.update { it.copy(cursor = path, selection = setOf(path)) } }
    if (item.isExpandable && (item.isAlwaysExpanded || path in state.expansions)) {
      for (child in item.children()) ui().child("indent", "", { item(child, TreePath(child.key, path)) })
    } else if (item.isExpandable) {
      // Only a collapsed expandable row gets a click that adds its path to the expansions. An
      // expanded row has no click handler, so this stub cannot collapse anything.
      row.onClick = { treeModel.state.update { it.copy(expansions = it.expansions + path) } }
    }
  }
  ui().child("tree", "", {
    if (treeModel.options.showRoot) item(treeModel.root, rootPath)
    else if (treeModel.root.isAlwaysExpanded || rootPath in treeModel.state.value.expansions)
      for (child in treeModel.root.children()) item(child, TreePath(child.key, rootPath))
  }, modifier)
}

fun NoriaContext.TreeItemDecoration(
  path: TreePath,
  opts: TreeItemOpts,
  colors: (TreeItemOpts) -> ItemCellColors = { itemCellColors(it) },
  modifier: Modifier = Modifier,
  customControls: (NoriaContext.() -> Unit)? = null,
  content: NoriaContext.(TreePath, TreeItemOpts, ItemCellColors) -> Unit,
) {
  ui().child("box", "", { content(path, opts, colors(opts)); customControls?.invoke(this) }, modifier)
}
