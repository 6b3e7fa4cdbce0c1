// Stand-in for the host editor's API (frontend: plugin scope, dialog renderers, local machine).
package fleet.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.common.topology.Host
import fleet.frontend.layout.DialogEntity
import fleet.frontend.layout.DialogKey
import fleet.frontend.navigation.RenderOptions
import fleet.host.HostApp
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext

object LocalPluginScope { val current: PluginScope get() = HostApp.pluginScope }

class DialogRendererSpec<E : Entity>(
  val key: DialogKey<E>,
  val makeDialogEntity: ChangeScope.() -> E,
  val render: () -> (NoriaContext, DialogEntity<E>, RenderOptions) -> Unit,
)

fun <E : Entity> ContributionScope.dialogRenderer(
  dialogKey: DialogKey<E>,
  makeDialogEntity: ChangeScope.() -> E,
  render: () -> (NoriaContext, DialogEntity<E>, RenderOptions) -> Unit,
) = register("dialogRenderer", DialogRendererSpec(dialogKey, makeDialogEntity, render))

/**
 * In this stub, a file counts as local whenever its host id is frontend or workspace, since both
 * hosts run on this machine.
 */
fun isOnLocalMachine(file: FileAddress): Boolean = Host.lookup(file.hostId) != null
