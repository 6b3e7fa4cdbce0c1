// Stand-in for the host editor's API (window layout and dialogs): a dialog suspends its caller until
// it is confirmed or cancelled; a cancelled dialog's data entity is deleted.
package fleet.frontend.layout

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.compose.foundation.layout.DialogFocusPolicy
import fleet.frontend.DialogRendererSpec
import fleet.frontend.navigation.RenderOptions
import fleet.host.HostApp
import fleet.host.Surface
import fleet.kernel.change
import noria.NoriaContext
import noria.impl.ui
import fleet.compose.theme.components.Button
import java.util.EnumSet

data class WindowEntity(override val eid: EID) : Entity {
  companion object : EntityType<WindowEntity>(WindowEntity::class, ::WindowEntity)
}

class DialogKey<E : Entity>(val name: String) { override fun toString() = name }
class DialogEntity<E : Entity>(val userEntity: E)
enum class CloseOn { CLICK_OUTSIDE, CANCEL }
enum class ConfirmDialogCommand { CLOSE, KEEP }
data class SharedLayoutId(val id: String)
enum class ToolPosition { RightPanel, LeftPanel, BottomPanel }

class WindowLayout(val window: WindowEntity)

fun lastFocusedWindowLayout() = WindowLayout(HostApp.window)
fun WindowEntity.layout() = WindowLayout(this)

/** Shows the dialog: [content] or the renderer registered for [key]; gives what [onResult] gives. */
suspend fun <E : Entity, R> WindowLayout.showDialog(
  key: DialogKey<E>,
  data: E,
  closeOn: EnumSet<CloseOn>,
  focusPolicy: DialogFocusPolicy,
  content: (NoriaContext.() -> Unit)? = null,
  onResult: suspend (cancelled: Boolean) -> R,
): R {
  val surface = dialogSurface(key, data, content)
  HostApp.dialogs += surface
  val cancelled = surface.result.await()
  // A cancelled dialog's data goes before the result is read, a confirmed one's after.
  if (cancelled) change { delete(data) }
  return onResult(cancelled).also { if (!cancelled) change { delete(data) } }
}

@Suppress("UNCHECKED_CAST")
fun <E : Entity> dialogSurface(key: DialogKey<E>, data: E, content: (NoriaContext.() -> Unit)?): Surface {
  val spec = HostApp.contributions.all<DialogRendererSpec<*>>("dialogRenderer").firstOrNull { it.key.name == key.name } as DialogRendererSpec<E>?
  val render: NoriaContext.() -> Unit = content ?: { spec!!.render()(this, DialogEntity(data), RenderOptions()) }
  return Surface(key.name) { if (com.jetbrains.rhizomedb.Db.exists(data.eid)) render() }
}

/** Asks a yes-or-no question in a dialog; true when confirmed. */
suspend fun askConfirmation(title: String, message: String, yes: String): Boolean {
  val surface = Surface(title) {
    ui().add("text", message)
    Button(text = yes, onClick = { HostApp.perform(actionContext, noria.model.CommonTrigger.ConfirmDialog) })
    Button(text = "Cancel", onClick = { HostApp.perform(actionContext, noria.model.CommonTrigger.Cancel) })
  }
  HostApp.dialogs += surface
  return !surface.result.await()
}
