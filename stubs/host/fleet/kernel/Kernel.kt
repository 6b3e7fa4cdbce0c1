// Stand-in for the host editor's API (kernel): changes, sagas and waits run on the host's event loop.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import fleet.host.HostApp
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private object Changes : ChangeScope()

/** Applies writes on the event loop and gives what the block gives. */
suspend fun <T> change(block: ChangeScope.() -> T): T = withContext(HostApp.dispatcher) { changeNow(block) }

fun <T> changeNow(block: ChangeScope.() -> T): T = synchronized(Db) { Changes.block() }

/** Re-evaluates after each change until the value is not null. */
suspend fun <T : Any> waitForNotNull(f: () -> T?): T {
  while (true) {
    val seen = Db.version.value
    f()?.let { return it }
    Db.version.first { it != seen }
  }
}

fun PluginScope.saga(title: String? = null, block: suspend CoroutineScope.() -> Unit): Job =
  launch { if (title != null) HostApp.log("saga: $title"); block() }

fun saga(scope: PluginScope, block: suspend CoroutineScope.() -> Unit): Job = scope.saga(null, block)

/** A saga of the kernel itself, for callers that hold no plugin scope. */
fun saga(block: suspend CoroutineScope.() -> Unit): Job = HostApp.pluginScope.saga(null, block)

/** Deleting this entity deletes the other one too. */
infix fun Entity.cascadeDelete(other: Entity) = Db.cascade(eid, other.eid)
