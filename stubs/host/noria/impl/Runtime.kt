// Stand-in for the host editor's API (noria runtime): the recorded node tree of a headless render.
package noria.impl

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.model.ActionContext
import noria.ui.components.TextInputModel
import noria.ui.components.split.SplitScope
import noria.ui.events.HandlerScope

/** One thing a render shows. Interactive nodes get a number when the screen is printed. */
class Node(val kind: String, var text: String = "", val path: String = "") {
  val children = mutableListOf<Node>()
  var onClick: (HandlerScope.() -> Unit)? = null
  var enabled = true
  var input: TextInputModel? = null
  var error: String? = null
  var tooltip: String? = null
  var choices: List<Pair<String, () -> Unit>> = emptyList()
  var menu: (() -> List<Any>)? = null
  var actions: List<noria.model.Action> = emptyList()
  var onSelect: (() -> Unit)? = null
  var onEnter: androidx.compose.ui.focus.FocusRequester? = null
}


/** State of every render place, kept across renders. */
object Slots {
  val cells = HashMap<String, Any?>()
}

class UiScope(val node: Node, val actionContext: ActionContext) : NoriaContext, ColumnScope, RowScope, BoxScope, SplitScope {
  private var childCount = 0

  private val calls = HashMap<String, Int>()

  /** A value kept for this place: the node's path and the line of the render code that asks for it. */
  @Suppress("UNCHECKED_CAST")
  fun <T> slot(init: () -> T): T {
    val site = Throwable().stackTrace.first { !it.className.startsWith("noria.") && !it.className.startsWith("fleet.compose.theme.") }
      .let { it.className + ":" + it.lineNumber }
    val key = node.path + "#" + site + "#" + calls.merge(site, 1, Int::plus)
    return Slots.cells.getOrPut(key) { init() } as T
  }

  fun add(kind: String, text: String = "", modifier: Modifier = Modifier): Node {
    val n = Node(kind, text, node.path + "/" + childCount++ + kind + text.take(40))
    modifier.elements.forEach { e ->
      when (e) {
        is ClickElement -> n.onClick = e.handler
        is ErrorElement -> n.error = e.text
        is ActionsElement -> n.actions = e.actions
        is FocusElement -> e.requester.node = n
        is EnterElement -> n.onEnter = e.requester
      }
    }
    node.children += n
    return n
  }

  fun child(kind: String, text: String = "", body: UiScope.() -> Unit, modifier: Modifier = Modifier): Node {
    val n = add(kind, text, modifier)
    UiScope(n, actionContext).body()
    return n
  }

  /**
   * In Compose, a weighted child takes a share of the leftover space in proportion to its weight.
   * This stub ignores the weight and returns the modifier unchanged.
   */
  override fun Modifier.weight(weight: Float): Modifier = this

  // split view parts
  override fun first(body: NoriaContext.() -> Unit) { child("pane", "", body) }
  override fun second(body: NoriaContext.() -> Unit) { child("pane", "", body) }
}

class ClickElement(val handler: HandlerScope.() -> Unit)
class ErrorElement(val text: String)
class ActionsElement(val actions: List<noria.model.Action>)
class FocusElement(val requester: androidx.compose.ui.focus.FocusRequester)
class EnterElement(val requester: androidx.compose.ui.focus.FocusRequester)

fun NoriaContext.ui(): UiScope = this as UiScope

object Runtime {
  fun enterScope(scope: NoriaContext, id: Int) {}
  fun exitScope(scope: NoriaContext) {}
  fun <T> closure(keys: Array<Any?>, f: T): T = f
}
