/*
 * Renders the SSH connection dialog. It gives its user entity to the SSH connection view in the
 * given Noria context and leaves the render options unused.
 */
package fleet.docker.frontend

import fleet.docker.frontend.ssh.DockerSSHConnectionDialogEntity
import fleet.docker.frontend.ssh.dockerSSHConnectionDialogView
import fleet.frontend.layout.DialogEntity
import fleet.frontend.navigation.RenderOptions
import noria.NoriaContext

object SSHConnectionDialogRenderer
  : (NoriaContext, DialogEntity<DockerSSHConnectionDialogEntity>, RenderOptions) -> Unit {
  override fun invoke(
    context: NoriaContext,
    entity: DialogEntity<DockerSSHConnectionDialogEntity>,
    options: RenderOptions,
  ) {
    context.dockerSSHConnectionDialogView(
      dialog = entity.userEntity
    )
  }
}
