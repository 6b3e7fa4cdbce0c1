/*
 * Handles a pick in the devcontainer chooser list by comparing the selected string against the
 * runLocally and runViaSsh labels. The popup is closed first. A saga on pluginScope then either
 * starts the devcontainer directly, or first shows a modal SSH connection dialog and starts it
 * with the dialog's result. Both start paths are wrapped in notifyOnFailure. The event is never
 * propagated further.
 */
package fleet.docker.frontend.devcontainers.vscode

import fleet.api.FileAddress
import fleet.compose.foundation.layout.DialogFocusPolicy
import fleet.docker.frontend.ssh.DockerSSHConnectionDialogEntity
import fleet.docker.frontend.SSHConnectionEntityFactory
import fleet.docker.frontend.ssh.DockerSSHConnectionDialogKey
import fleet.docker.frontend.ssh.settingsContent
import fleet.docker.frontend.ssh.settingsOnResult
import fleet.frontend.layout.CloseOn
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.layout
import fleet.frontend.layout.showDialog
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.util.enumSetOf
import noria.model.CommonTrigger
import noria.model.Propagate
import noria.model.performAction
import noria.ui.events.HandlerScope

internal class ShowChooserListModelHandler(
  private val pluginScope: PluginScope,
  private val runLocally: String,
  private val model: VSCodeModel,
  private val workdir: FileAddress,
  private val projectDir: FileAddress,
  private val runViaSsh: String,
  private val window: WindowEntity
) : (HandlerScope, List<String>) -> Propagate {
  override fun invoke(scope: HandlerScope, items: List<String>): Propagate = run {
    // An empty list or one with several items yields null, so nothing is started, but the event is
    // still stopped.
    val selectedItem = items.singleOrNull()
    if (selectedItem != null) {
      // The popup is closed synchronously, before the saga that may open the SSH dialog.
      performAction(scope.actionContext, CommonTrigger.ClosePopup)
      saga(pluginScope) {
        // Any string other than the two labels falls through without action; if both labels were
        // equal, the local branch would win.
        when (selectedItem) {
          // local
          runLocally -> {
            notifyOnFailure(
              startDevcontainer(
                pluginScope,
                model,
                workdir,
                projectDir
              )
            )
          }
          // ssh
          runViaSsh -> {
            // dialog state entity backing the SSH connection dialog
            val dialogData = change { SSHConnectionEntityFactory(this) }
            // Suspends the saga until the modal dialog produces a result; clicking outside or
            // cancelling closes it.
            val sshConnectionSettings = window.layout().showDialog(
              key = DockerSSHConnectionDialogKey,
              data = dialogData,
              focusPolicy = DialogFocusPolicy.MODAL,
              closeOn = enumSetOf(CloseOn.CLICK_OUTSIDE, CloseOn.CANCEL),
              content = { settingsContent(dialogData, pluginScope, window) },
              onResult = { settingsOnResult(dialogData) }
            )
            // The devcontainer is started over SSH only when the dialog returned settings.
            if (sshConnectionSettings != null) {
              notifyOnFailure(startDevcontainer(
                pluginScope,
                model,
                workdir,
                projectDir,
                sshConnectionSettings))
            }
          }
        }
      }
    }
    // Reached on every path, including when no single item was selected.
    Propagate.STOP
  }
}
