package fleet.docker.frontend.ssh

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * Registers the dialog entity type so its transient attributes can be used.
 */
internal object DockerSSHConnectionDialogEntityEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> = listOf(DockerSSHConnectionDialogEntity)
}
