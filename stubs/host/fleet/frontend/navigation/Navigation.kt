// Stand-in for the host editor's API (view types): opening a view runs its Open block and shows the
// view's renderer as a tab of the window.
package fleet.frontend.navigation

import fleet.api.FileAddress
import fleet.frontend.icons.IconKey
import fleet.frontend.layout.SharedLayoutId
import fleet.frontend.layout.ToolPosition
import fleet.host.HostApp
import fleet.host.Surface
import fleet.kernel.plugins.ContributionScope
import fleet.navigation.common.api.ViewTypeId
import kotlinx.serialization.KSerializer
import noria.NoriaContext
import noria.model.ActionContext

class RenderOptions

class ContextDirectory(val fileAddress: FileAddress)
/**
 * This stub always gives null, so no context directory is ever found.
 */
fun ActionContext.contextDirectory(): ContextDirectory? = null

class OpenContext<T>(val argument: T, val actionContext: ActionContext)

class ViewSpec(val entity: Any) {
  var sharedLayoutId: SharedLayoutId? = null
  var closingPolicy = false
  var renderer: (NoriaContext.() -> Unit)? = null
  fun Renderer(body: NoriaContext.() -> Unit) { renderer = body }
}

fun ViewSpec.setupToolClosingPolicy() { closingPolicy = true }

class LocationBuilder {
  val triggers = mutableListOf<String>()
  inner class TriggerBuilder { fun trigger(id: String) { triggers += id } }
  fun defineJumpAction(body: TriggerBuilder.() -> Unit) = TriggerBuilder().body()
  fun defineNewAction(body: TriggerBuilder.() -> Unit) = TriggerBuilder().body()
  fun DefaultLocation(body: () -> Unit) = body()
}

class ViewTypeBuilder<T>(val id: ViewTypeId<T>, val serializer: KSerializer<T>) {
  var displayName: String = id.id
  var icon: IconKey? = null
  var defaultPosition: ToolPosition? = null
  val location = LocationBuilder()
  var open: (suspend (OpenContext<T>) -> ViewSpec)? = null
  fun defaultLocation(body: LocationBuilder.() -> Unit) = location.body()
  fun Open(body: suspend (OpenContext<T>) -> ViewSpec) { open = body }
  fun View(entity: Any, body: ViewSpec.() -> Unit): ViewSpec = ViewSpec(entity).apply(body)

  /** Opens a view of this type as a tab, or focuses the one open already when [reuse] is set. */
  suspend fun openView(argument: T, context: ActionContext = ActionContext(), reuse: Boolean = false) {
    // In this stub, reuse finds an open tab only by its title matching displayName, so the
    // argument plays no part in the match.
    if (reuse) HostApp.tabs.indexOfFirst { it.title == displayName }.takeIf { it >= 0 }?.let { HostApp.currentTab = it; return }
    val spec = open!!(OpenContext(argument, context))
    HostApp.openTab(Surface(displayName) { spec.renderer?.invoke(this) })
  }
}

fun <T> ContributionScope.viewType(id: ViewTypeId<T>, serializer: KSerializer<T>, body: ViewTypeBuilder<T>.() -> Unit) =
  register("viewType", ViewTypeBuilder(id, serializer).apply(body))

@Suppress("UNCHECKED_CAST")
fun <T> findViewType(id: ViewTypeId<T>): ViewTypeBuilder<T> =
  HostApp.contributions.all<ViewTypeBuilder<*>>("viewType").first { it.id.id == id.id } as ViewTypeBuilder<T>
