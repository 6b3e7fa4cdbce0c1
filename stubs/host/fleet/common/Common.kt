// Stand-in for the host editor's API (workspace and progress).
package fleet.common

import fleet.host.HostApp
import fleet.common.topology.Host
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class Workspace(val workspaceHostId: String)

fun currentWorkspace(): Workspace? = Workspace(Host.workspace.hostId)
fun currentWorkspaceOrDie(): Workspace = currentWorkspace()!!

/** The progress of a task, shown by the host while [withProgress] runs. */
class Progress(val title: String) : AbstractCoroutineContextElement(Progress) {
  companion object Key : CoroutineContext.Key<Progress>
  fun report(text: String) = synchronized(HostApp.progress) { HostApp.progress += "$title: $text" }
}

suspend fun <T> withProgress(title: String, block: suspend () -> T): T {
  val p = Progress(title)
  p.report("started")
  return withContext(p) { block() }.also { p.report("finished") }
}

/** Adds a line to the progress of the task this runs in. */
suspend fun reportProgress(text: String) { currentCoroutineContext()[Progress]?.report(text) }
