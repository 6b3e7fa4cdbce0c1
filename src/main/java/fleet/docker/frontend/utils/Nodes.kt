/*
 * Renders a group of Docker entities as a titled tree panel and turns each named entity into a
 * tree row with hover buttons, an overflow menu and keyboard context actions.
 * renderDockerNodesGroup creates one durable TreeState per view and group name. It builds a hidden
 * root whose children are the sorted entities, each mapped by a caller function such as
 * asDockerNode. Rows read that shared state for hover and cursor, and write the cursor when their
 * overflow menu opens. The group title and the model's onAction both call expand, which toggles
 * the root's expansion.
 */
package fleet.docker.frontend.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.Entity

import fleet.compose.foundation.contextActions
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher
import fleet.compose.theme.components.ghostButtonStyle
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.components.withMenu
import fleet.compose.theme.components.withTooltip
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.theme
import fleet.docker.common.DockerEntityWithName
import fleet.docker.frontend.DockerViewEntity
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.db.durableState
import fleet.util.letIf

import noria.NoriaContext
import noria.StateCell
import noria.memo
import noria.scope
import noria.model.Action
import noria.model.CommonTrigger
import noria.model.buildAction
import noria.model.components.TreePath
import noria.model.components.TreeState
import noria.ui.components.PopupPosition
import noria.ui.components.clickable
import noria.ui.components.iconPopupButton
import noria.ui.components.list.SpeedSearchOptions
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeItemDecoration
import noria.ui.components.tree.TreeItemOpts
import noria.ui.components.tree.TreeViewOptions
import noria.ui.components.tree.defaultTreeItemDecorationModifier
import noria.ui.components.tree.defaultTreeItemEndPadding
import noria.ui.components.tree.noXOffset
import noria.ui.components.tree.treeModel
import noria.ui.components.tree.treeView

@Composable
fun <T : Entity, R : Comparable<R>> NoriaContext.renderDockerNodesGroup(
  key: String,
  view: DockerViewEntity,
  name: String,
  entities: () -> Collection<T>,
  map: (T, StateCell<TreeState>) -> TreeItem<T>,
  renderControls: NoriaContext.() -> Unit = {},
  sortedBy: (T) -> R
) {
  // The state is stored against the view under a key built from name, so groups with the same name
  // in one view share expansion and cursor; the lambda supplies the initial empty TreeState.
  val treeState = durableState(view, "docker.treeModel.$name") {
    TreeState()
  }

  // The root is never drawn (showRoot is false) and carries Unit data. Its children lambda
  // re-reads entities, sorts them ascending by sortedBy and passes the shared treeState to map, so
  // each row can move the cursor.
  val rootItem = TreeItem(
    key = key,
    data = Unit,
    testId = "docker.$name.nodesRoot",
    isExpandable = true,
    isAlwaysExpanded = true,
    isSelectable = false,
    xOffset = noXOffset,
    children = {
      entities().sortedBy(sortedBy).map { map(it, treeState) }
    },
    decoration = { _, _ -> }
  )

  // onAction toggles the root's expansion through the same expand helper that the title click
  // uses.
  val model = treeModel(
    rootItem,
    options = TreeViewOptions(
      showRoot = false,
      speedSearch = SpeedSearchOptions.Default(),
      itemSpacing = defaultListItemSpacing()
    ),
    state = treeState,
    onAction = { treeState.expand(rootItem.key) }
  )

  Column(Modifier.fillMaxWidth(), jc = true) {
    Row(verticalAlignment = Alignment.CenterVertically,
      modifier = Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp),
      horizontalArrangement = Arrangement.SpaceBetween) {

      // Clicking the group title flips the root node's entry in expansions; see expand below.
      clickable({
        treeState.expand(rootItem.key)
      }) {
        UiText(name, style = TextStyleKeys.defaultSemiBold)
      }

      Row(verticalAlignment = Alignment.CenterVertically) {
        renderControls()
      }
    }

    Spacer(Modifier.height(6.dp))
    treeView(
      treeModel = model,
      modifier = Modifier.fillMaxHeight()
    )
    Spacer(Modifier.height(6.dp))
  }
}

/**
 * Makes a leaf keyed by the entity itself and searchable by name. The default text renders name
 * with the characters that match speed search coloured via opts.matcher.
 */
fun <T : DockerEntityWithName> T.asDockerNode(
  treeState: StateCell<TreeState>,
  rightClickActions: NoriaContext.() -> List<DockerMenuItem> = { emptyList() },
  controls: NoriaContext.() -> List<DockerNodeControlAction<*>> = { emptyList() },
  text: NoriaContext.(TreePath, TreeItemOpts, ItemCellColors) -> Unit = { _, opts, colors ->
    UiText(
      buildStringWithMatcher(name, matcher = opts.matcher, color = colors.text),
      style = TextStyleKeys.defaultMultiline, paragraphStyle = NoriaParagraphStyle.multiline
    )
  }
): TreeItem<T> = TreeItem(
  key = this@asDockerNode,
  data = this@asDockerNode,
  isExpandable = false,
  searchName = this@asDockerNode.name,
) { path: TreePath, opts: TreeItemOpts ->
  val actions = rightClickActions()

  // The menu items are built once per render and shared by the overflow popup and the withMenu
  // wrapper around the text.
  val menuItems = actions.map { action -> with(action) { toItemAction() } }

  // Buttons appear only while the row is hovered or under the cursor. Their background composites
  // the row fill over the island background, so the buttons cover the text beneath them.
  val nodeControls: NoriaContext.() -> Unit = {
    if (opts.isHovered || opts.isCursor) {
      Row(Modifier.background(itemCellColors(opts).fill.compositeOver(theme[ThemeKeys.islandBackground])).padding(end = defaultTreeItemEndPadding()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        Spacer(Modifier.width(2.dp))
        // Each control is scoped by its action, so the memoized button style stays tied to that
        // action when the list changes.
        controls().forEach { action ->
          scope(action) {
            withTooltip(action.tooltip) {
              // Ghost button style with its extra colors cleared, computed once per scope.
              val style = memo {
                ghostButtonStyle().run { copy(decorations = decorations.copy(extraColors = emptyMap())) }
              }
              Button(
                style = style,
                icon = action.icon,
                onClick = { action.handler() }
              )
            }
          }
        }
        Spacer(Modifier.width(2.dp))
        // Overflow button whose popup opens 28dp below it.
        iconPopupButton(
          icon = IconKeys.moreHorizontal,
          placement = PopupPosition(
            offset = DpOffset(0.dp, 28.dp)
          )
        ) {
          // Putting the cursor on this row keeps opts.isCursor true, so the hover controls stay
          // visible while the menu is open.
          treeState.update { it.copy(cursor = path) }
          Menu(menuItems)
        }
      }
    }
  }

  TreeItemDecoration(
    path,
    opts,
    colors = { itemCellColors(it) },
    modifier = defaultTreeItemDecorationModifier().letIf(opts.isCursor) {
      it.contextActions(
        (actions + DockerMenuItem.Action(
          identifier = DockerActionIds.Copy.id,
          name = "Copy",
          trigger = CommonTrigger.Copy,
          action = { copyToClipboard(this@asDockerNode.name) }
        )).toContextActions()
      )
    },
    customControls = nodeControls
  ) { _, _, colors ->
    withMenu({ menuItems }, isCursor = opts.isCursor) {
      text(path, opts, colors)
    }
  }
}

/**
 * Converts menu items into context actions. Only DockerMenuItem.Action entries with a non-null
 * trigger are kept; other item kinds and trigger-less actions are dropped, so they appear only in
 * menus.
 */
private fun List<DockerMenuItem>.toContextActions(): List<Action> {
  return mapNotNull { action ->
    if (action is DockerMenuItem.Action && action.trigger != null) {
      buildAction(
        action.identifier,
        action.name
      ) {
        trigger = action.trigger
        // The callback forwards the context to the item's own perform.
        callback { context -> action.perform(context) }
      }
    } else {
      null
    }
  }
}

// Toggles the expansion of the top-level node with the given key.
private fun StateCell<TreeState>.expand(key: Any) = update { state: TreeState ->
  val path = TreePath(key, null)
  // The path has a null parent, so only top-level nodes are addressed. If the path is already
  // expanded it is removed, otherwise it is added: the first call expands, the second collapses.
  if (path in state.expansions) state.copy(expansions = state.expansions - path) else state.copy(expansions = state.expansions + path)
}
