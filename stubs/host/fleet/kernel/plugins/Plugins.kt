// Stand-in for the host editor's API (plugins): the plugin scope and the contribution scope that
// records every registration.
package fleet.kernel.plugins

import fleet.host.HostApp
import fleet.kernel.changeNow
import com.jetbrains.rhizomedb.ChangeScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

interface Plugin<T> {
  interface Key<T>
  val key: Key<T>
  fun ContributionScope.load(pluginScope: PluginScope)
}

class PluginScope(override val coroutineContext: CoroutineContext) : CoroutineScope {
  fun changeAsync(block: ChangeScope.() -> Unit) { launch { changeNow(block) } }
}

/** Every registration is kept in [registered] under its kind. */
class ContributionScope {
  val registered = LinkedHashMap<String, MutableList<Any?>>()
  fun register(kind: String, value: Any?) { registered.getOrPut(kind) { mutableListOf() } += value }
  fun <T> all(kind: String): List<T> = @Suppress("UNCHECKED_CAST") (registered[kind] as List<T>? ?: emptyList())
}

/** Runs for the plugin's lifetime, started when the plugin loads. */
fun ContributionScope.worker(body: suspend CoroutineScope.() -> Unit) {
  register("worker", body)
  HostApp.pluginScope.launch { body() }
}
