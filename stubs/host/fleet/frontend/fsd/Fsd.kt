// Stand-in for the host editor's API (file dialogs): the open dialog waits for a path the user types.
package fleet.frontend.fsd

import fleet.api.FileAddress
import fleet.common.topology.Host
import fleet.frontend.layout.ConfirmDialogCommand
import fleet.frontend.layout.WindowEntity
import fleet.host.HostApp
import fleet.host.Surface
import noria.impl.ui

fun Host.isLocalHost(): Boolean = local

/** The chooser answered with `answer PATH`; [onChoose] says whether the dialog closes. */
class FileDialog(val host: Host, val onChoose: suspend (FileAddress) -> ConfirmDialogCommand)

suspend fun showOpenDialog(window: WindowEntity, dir: FileAddress?, onChoose: suspend (FileAddress) -> ConfirmDialogCommand) {
  val host = dir?.let { Host.lookup(it.hostId) } ?: Host.workspace
  val surface = Surface("Open file") { ui().add("text", "Choose a file (from ${dir?.path ?: "/"}): answer PATH") }
  HostApp.fileDialogs += surface to FileDialog(host, onChoose)
  HostApp.dialogs += surface
  surface.result.await()
}
