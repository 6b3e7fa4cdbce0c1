/*
 * Renders the dialog for running an image with custom options. It hands the dialog's user entity
 * to its view in the given Noria context and leaves the render options unused.
 */
package fleet.docker.frontend

import fleet.docker.frontend.images.DockerRunWithCustomOptionsDialogEntity
import fleet.docker.frontend.images.dockerRunWithCustomOptionsDialogView
import fleet.frontend.layout.DialogEntity
import fleet.frontend.navigation.RenderOptions
import noria.NoriaContext

object RunWithCustomOptionsDialogRenderer
  : (NoriaContext, DialogEntity<DockerRunWithCustomOptionsDialogEntity>, RenderOptions) -> Unit {
  override fun invoke(
    context: NoriaContext,
    entity: DialogEntity<DockerRunWithCustomOptionsDialogEntity>,
    options: RenderOptions,
  ) {
    context.dockerRunWithCustomOptionsDialogView(
      dialog = entity.userEntity
    )
  }
}
