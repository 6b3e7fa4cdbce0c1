// Stand-in for the host editor's API (noria actions and triggers).
package noria.model

/** What an action sees: typed values put by the place it was invoked from. */
class ActionContext(val values: Map<Any, Any?> = emptyMap()) {
  fun <T> put(key: DataKey<T>, value: T) = ActionContext(values + (key to value))
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: DataKey<T>): T? = values[key] as T?
}

open class DataKey<T>(val name: String)

enum class CommonTrigger { Cancel, ConfirmDialog, Copy, ClosePopup }

enum class Propagate { STOP, CONTINUE }

class Action(val identifier: String, val name: String, val trigger: Any?, val callback: suspend (ActionContext) -> Unit)

class ActionBuilder(val identifier: String, val name: String) {
  var trigger: Any? = null
  var run: suspend (ActionContext) -> Unit = {}
  fun callback(f: suspend (ActionContext) -> Unit) { run = f }
}

fun buildAction(identifier: String, name: String, body: ActionBuilder.() -> Unit): Action =
  ActionBuilder(identifier, name).apply(body).let { Action(it.identifier, it.name, it.trigger, it.run) }

/** Hands a trigger to the host, which answers it for the window (dialogs, popups, actions). */
fun ActionContext.performAction(trigger: Any) = fleet.host.HostApp.perform(this, trigger)
@JvmName("performActionIn") fun performAction(context: ActionContext, trigger: Any) = context.performAction(trigger)
