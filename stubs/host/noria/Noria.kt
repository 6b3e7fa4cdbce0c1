// Stand-in for the host editor's API (noria UI core): headless, a render records a tree of nodes.
package noria

import noria.impl.UiScope

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS, AnnotationTarget.TYPE)
annotation class NoriaUI

interface ClosureContext

/** A place in a render; layout scopes are contexts too. */
interface NoriaContext : ClosureContext {
  fun <T> read(cell: StateCell<T>): T = cell.value
}

/** A value cell that keeps its value across renders. */
open class StateCell<T>(initial: T) {
  @Volatile open var value: T = initial
  fun update(f: (T) -> T) { value = f(value) }
}

fun <T> StateCell<T>.set(v: T) { value = v }
fun <T> StateCell<T>.readNonReactive(): T = value

/** A cell that belongs to this place of the render: the same call place gives the same cell. */
fun <T> NoriaContext.state(init: () -> T): StateCell<T> = (this as UiScope).slot { StateCell(init()) }

fun <T> NoriaContext.memo(f: () -> T): T = (this as UiScope).slot { f() }

fun NoriaContext.scope(key: Any, body: NoriaContext.() -> Unit) = (this as UiScope).child("scope", key.toString(), body)

/** A cell that reads [get] of this cell's value and writes through [set]. */
fun <T, R> StateCell<T>.lens(context: ClosureContext, get: (ClosureContext, T) -> R, set: (T, R) -> T): StateCell<R> {
  val source = this
  return object : StateCell<R>(get(context, source.value)) {
    override var value: R
      get() = get(context, source.value)
      set(v) { source.value = set(source.value, v) }
  }
}
