package fleet.docker.frontend.utils

import fleet.api.RpcResult
import fleet.compose.theme.components.MenuItem
import fleet.docker.protocol.DockerError
import fleet.frontend.actions.reportActionUse
import fleet.frontend.clipboard.setClipboardText
import fleet.frontend.editor.openTextTab
import fleet.frontend.icons.IconKey
import fleet.frontend.layout.askConfirmation
import fleet.frontend.notifications.showNotification
import fleet.kernel.saga
import noria.NoriaContext
import noria.model.ActionContext


/**
 * These strings are the action ids that are reported on use and invoked by id, for example
 * "docker.delete" and "docker.copy". Renaming one changes how the action is found.
 */
enum class DockerActionIds(val id: String) {
  Delete("docker.delete"),
  Copy("docker.copy"),
  Push("docker.push"),
  RunWithCustomOptions("docker.runWithCustomOptions"),
  Inspect("docker.inspect"),
  Pull("docker.pull"),
  ShowLogs("docker.showLogs"),
  ShowFiles("docker.showFiles"),
  JumpToDockerTool("docker.jumpToTool"),
  NewDockerTool("docker.newTool"),
}

/** An entry of a Docker row's menu; an action may also be a context action of the row. */
sealed class DockerMenuItem {
  abstract fun NoriaContext.toItemAction(): MenuItem

  class Action(
    val identifier: String,
    val name: String,
    val icon: IconKey? = null,
    val trigger: Any? = null,
    val action: suspend () -> RpcResult<*, DockerError>,
  ) : DockerMenuItem() {
    /**
     * The action context is read while composing, before the saga starts, because the saga runs
     * later, outside this context.
     */
    override fun NoriaContext.toItemAction(): MenuItem = MenuItem.Item(name, icon) { val context = actionContext; saga { perform(context) } }

    /** Runs the action; a failure is shown as a notification. */
    suspend fun perform(context: ActionContext?) {
      // Use is reported before the action runs, so failed runs are counted too.
      reportActionUse(identifier)
      val result = action()
      if (result is RpcResult.Failure) showNotification("$name failed", result.error.message)
    }
  }

  object Separator : DockerMenuItem() {
    override fun NoriaContext.toItemAction(): MenuItem = MenuItem.Separator
  }
}

/** A control shown on a hovered or cursor row. */
class DockerNodeControlAction<T>(val icon: IconKey, val tooltip: String, private val action: suspend () -> RpcResult<T, DockerError>) {
  /**
   * The result is not returned. A success shows nothing, and a failure becomes a "<tooltip>
   * failed" notification.
   */
  fun handler() {
    saga {
      val result = action()
      if (result is RpcResult.Failure) showNotification("$tooltip failed", result.error.message)
    }
  }
}

/** Opens what [inspect] gives (JSON) in a tab. */
fun InspectAction(name: String, inspect: suspend () -> RpcResult<String, DockerError>) =
  DockerMenuItem.Action(DockerActionIds.Inspect.id, "Inspect") {
    // The tab opens only on success. The result is returned unchanged, so perform still reports a
    // failure.
    inspect().also { if (it is RpcResult.Success) openTextTab("Inspect $name") { it.value } }
  }

/** Asks, then deletes; the Delete action of the cursor row. */
fun imageDeleteAction(name: String, delete: suspend () -> RpcResult<*, DockerError>) =
  DockerMenuItem.Action(DockerActionIds.Delete.id, "Delete", trigger = DockerActionIds.Delete.id) {
    // Declining the confirmation counts as success, so no failure notification is shown.
    if (askConfirmation("Delete image", "Delete image $name?", "Delete")) delete() else RpcResult.success(Unit)
  }

/**
 * Never fails; it is wrapped in RpcResult only to fit the action signature.
 */
fun copyToClipboard(text: String): RpcResult<Unit, DockerError> { setClipboardText(text); return RpcResult.success(Unit) }

