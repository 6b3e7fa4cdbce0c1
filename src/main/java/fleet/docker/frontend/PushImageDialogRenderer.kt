/*
 * Renders the push image dialog. It passes the dialog entity's user entity to the push view in the
 * given Noria context and leaves the render options unused.
 */
package fleet.docker.frontend

import fleet.docker.frontend.images.DockerPushImageDialogEntity
import fleet.docker.frontend.images.dockerPushImageDialogView
import fleet.frontend.layout.DialogEntity
import fleet.frontend.navigation.RenderOptions
import noria.NoriaContext

object PushImageDialogRenderer
  : (NoriaContext, DialogEntity<DockerPushImageDialogEntity>, RenderOptions) -> Unit {
  override fun invoke(
    context: NoriaContext,
    entity: DialogEntity<DockerPushImageDialogEntity>,
    options: RenderOptions,
  ) {
    context.dockerPushImageDialogView(
      dialog = entity.userEntity
    )
  }
}
