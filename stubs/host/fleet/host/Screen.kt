// Part of the host editor stand-in: prints a render with numbered elements and carries out the
// commands a user gives (click, type, menu, actions, dialogs, views, settings, documents, ...).
package fleet.host

import fleet.common.ship.ShipCommandHandler
import fleet.frontend.actions.KeyBoundAction
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import noria.impl.Node
import noria.model.Action
import noria.ui.events.HandlerScope
import kotlinx.coroutines.launch

class Screen {
  private var elements = listOf<Node>()
  private var root: Node? = null

  val help = """
    commands: screen | open VIEWTYPE | dialog KEY | click N|LABEL | type N TEXT | submit N | choose N INDEX
      | menu N | action ID | answer PATH | confirm | cancel | settings | doc PATH | tasks
      | complete TASKTYPE FIELD VALUE | runfile PATH | ship NAME JSON | tabs | tab N | notifications
      | progress | ports | events | clipboard | log | wait MS | quit
  """.trimIndent()

  /** Renders on the event loop and numbers the elements a user can act on. */
  fun text(): String {
    val out = StringBuilder()
    val numbered = mutableListOf<Node>()
    val r = HostApp.onLoop { HostApp.render() }
    fun interactive(n: Node) = n.onClick != null || n.input != null || n.choices.isNotEmpty() || n.onSelect != null
    fun walk(n: Node, depth: Int) {
      val pad = "  ".repeat(maxOf(depth, 0))
      val num = if (interactive(n)) { numbered += n; "[${numbered.size}] " } else ""
      val err = n.error?.let { " !! $it" } ?: ""
      val tip = n.tooltip?.let { " (tooltip: $it)" } ?: ""
      val dis = if (!n.enabled) " (disabled)" else ""
      val line = when (n.kind) {
        "text" -> n.text
        "button" -> "(${n.text})"
        "input" -> "<${n.input!!.text}>" + if (n.text.isNotEmpty()) " placeholder: ${n.text}" else ""
        "dropdown" -> "[${n.text} v] " + n.choices.mapIndexed { i, c -> "$i=${c.first}" }.joinToString(", ")
        "icon" -> "{${n.text}}"
        "spinner" -> "(spinner)"
        "item" -> "row"
        "tab", "dialog", "popup", "section" -> "== ${n.kind}: ${n.text} =="
        else -> if (num.isNotEmpty() || tip.isNotEmpty() || err.isNotEmpty()) n.kind else null
      }
      val childDepth = if (line != null) depth + 1 else depth
      if (line != null) out.append(pad).append(num).append(line).append(dis).append(tip).append(err).append('\n')
      n.children.forEach { walk(it, childDepth) }
    }
    walk(r, -1)
    elements = numbered; root = r
    return out.toString().trimEnd()
  }

  /** An element by its number, or by its label: its text, or the first text inside it. */
  private fun element(arg: String): Node? {
    fun label(n: Node): String = n.text.ifEmpty { n.children.asSequence().map(::label).firstOrNull { it.isNotEmpty() } ?: "" }
    return arg.toIntOrNull()?.let { elements.getOrNull(it - 1) }
      ?: elements.firstOrNull { label(it) == arg || label(it) == "{$arg}" } ?: elements.firstOrNull { label(it).contains(arg) }
  }

  private fun handler() = HandlerScope(HostApp.rootContext)

  private fun allActions(n: Node?): List<Action> = if (n == null) emptyList() else n.actions + n.children.flatMap { allActions(it) }

  fun command(line: String): String {
    val parts = line.trim().split(" ", limit = 2)
    val arg = parts.getOrElse(1) { "" }
    val c = HostApp.contributions
    var show = true
    val msg: String = try {
      when (parts[0]) {
        "help" -> { show = false; help }
        "screen" -> ""
        "open" -> { HostApp.onLoop { openView(arg) }; "" }
        "dialog" -> { HostApp.onLoop { openDialogByKey(arg) }; "" }
        "click" -> { val n = element(arg) ?: error("no element $arg")
          HostApp.onLoop { if (!n.enabled) error("disabled") else (n.onClick ?: n.onSelect?.let { s -> { s() } } ?: error("not clickable"))(handler()) }; "" }
        "type" -> { val (i, t) = arg.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
          val n = element(i)?.takeIf { it.input != null } ?: error("no input $i"); HostApp.onLoop { n.input!!.type(handler(), t) }; "" }
        "submit" -> { val n = element(arg)?.input ?: error("no input $arg"); HostApp.onLoop { n.submit(handler()) }; "" }
        "choose" -> { val (i, t) = arg.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "0" } }
          val n = element(i) ?: error("no dropdown $i"); HostApp.onLoop { n.choices[t.toInt()].second() }; "" }
        "menu" -> { val n = element(arg) ?: error("no row $arg"); HostApp.onLoop { n.onSelect?.invoke(); openMenu(n) }; "" }
        "action" -> { HostApp.onLoop { runAction(arg) }; "" }
        "answer" -> { HostApp.onLoop { answerFileDialog(arg) }; "" }
        "confirm" -> { HostApp.onLoop { confirm() }; "" }
        "cancel" -> { HostApp.onLoop { HostApp.perform(HostApp.rootContext, noria.model.CommonTrigger.Cancel) }; "" }
        "settings" -> { HostApp.onLoop { openSettings() }; "" }
        "doc" -> { HostApp.onLoop { openDocument(arg) }; "" }
        "tasks" -> { show = false; taskTypes() }
        "complete" -> { show = false; val (t, f, v) = arg.split(" ", limit = 3).let { Triple(it[0], it[1], it.getOrElse(2) { "" }) }
          completion(t, f, v).joinToString("\n") }
        "runfile" -> { HostApp.onLoop { runCurrentFile(arg) }; "" }
        "ship" -> { show = false; val (name, json) = arg.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "{}" } }
          val h = c.all<Pair<String, ShipCommandHandler>>("shipCommandHandler").first { it.first == name }.second
          "result: " + HostApp.onLoop { h.perform(params(json)) } }
        "tabs" -> { show = false; HostApp.tabs.mapIndexed { i, t -> "$i: ${t.title}" + if (i == HostApp.currentTab) " *" else "" }.joinToString("\n") }
        "tab" -> { HostApp.currentTab = arg.toInt(); "" }
        "notifications" -> { show = false; HostApp.notifications.joinToString("\n") }
        "progress" -> { show = false; HostApp.progress.joinToString("\n") }
        "ports" -> { show = false; HostApp.forwardedPorts.joinToString("\n") }
        "events" -> { show = false; HostApp.fusEvents.joinToString("\n") }
        "clipboard" -> { show = false; HostApp.clipboard.joinToString("\n") }
        "log" -> { show = false; synchronized(HostApp.logLines) { HostApp.logLines.joinToString("\n") } }
        "wait" -> { Thread.sleep(arg.toLongOrNull() ?: 1000); "" }
        else -> { show = false; "unknown command; $help" }
      }
    } catch (e: Throwable) { show = false; "error: $e" }
    if (!show) return msg
    HostApp.awaitIdle()
    return (if (msg.isNotEmpty()) "$msg\n" else "") + text()
  }

  private fun params(json: String): Map<String, Any?> = (Json.parseToJsonElement(json) as JsonObject).mapValues { (_, v) ->
    if (v is JsonPrimitive) (if (v.isString) v.content else v.booleanOrNull ?: v.intOrNull ?: v.content) else v
  }

  private fun openMenu(row: Node) {
    fun find(n: Node): Node? = n.menu?.let { n } ?: n.children.firstNotNullOfOrNull { find(it) }
    val holder = find(row) ?: error("no menu here")
    HostApp.popups += Surface("menu") { @Suppress("UNCHECKED_CAST") fleet.compose.theme.components.renderMenu(this, holder.menu!!() as List<fleet.compose.theme.components.MenuItem>) }
  }

  /** Enter in the top dialog: clicks the element that the dialog focuses on Enter, if it is enabled; else confirms. */
  private fun confirm() {
    fun enter(n: Node): Node? = n.onEnter?.node ?: n.children.firstNotNullOfOrNull(::enter)
    val target = HostApp.render().children.lastOrNull { it.kind == "dialog" }?.let(::enter)
    if (target == null) HostApp.perform(HostApp.rootContext, noria.model.CommonTrigger.ConfirmDialog)
    else if (target.enabled) target.onClick?.invoke(handler())
  }

  /** An action id: the cursor row's context actions first, then the registered actions. */
  private fun runAction(id: String) {
    val ctx = HostApp.rootContext
    allActions(root).firstOrNull { it.identifier == id || it.trigger?.toString() == id }?.let { a ->
      HostApp.pluginScope.launch { a.callback(ctx) }; return
    }
    HostApp.contributions.all<Action>("action").firstOrNull { it.identifier == id }?.let { a ->
      HostApp.pluginScope.launch { a.callback(ctx) }; return
    }
    if (HostApp.contributions.all<KeyBoundAction>("keyBoundableAction").any { it.id == id }) error("no context action $id here")
    error("no action $id")
  }
}
