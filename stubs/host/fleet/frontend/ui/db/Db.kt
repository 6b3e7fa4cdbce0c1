// Stand-in for the host editor's API (UI state kept in the database or durably per entity).
package fleet.frontend.ui.db

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.changeNow
import noria.StateCell

/** A cell whose value is read from the database and written back in a change. */
fun <T> dbCell(query: () -> T, update: ChangeScope.(T) -> Unit): StateCell<T> = object : StateCell<T>(query()) {
  override var value: T
    get() = query()
    set(v) { changeNow { update(v) } }
}

private val durable = HashMap<Pair<Int, String>, StateCell<*>>()

/** A cell kept for this entity under [key], across renders. */
@Suppress("UNCHECKED_CAST")
fun <T> durableState(entity: Entity, key: String, initializer: () -> T): StateCell<T> =
  synchronized(durable) { durable.getOrPut(entity.eid to key) { StateCell(initializer()) } as StateCell<T> }

fun <T> stateWithDurableInit(key: Any, init: () -> T, durable: (T) -> StateCell<T>): StateCell<T> = durable(init())
