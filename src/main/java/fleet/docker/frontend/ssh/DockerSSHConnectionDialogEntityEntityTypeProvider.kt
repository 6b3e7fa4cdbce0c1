/*
 * Registers the SSH connection dialog entity type through the entity type provider.
 */
package fleet.docker.frontend.ssh

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

internal object DockerSSHConnectionDialogEntityEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> = listOf(DockerSSHConnectionDialogEntity)
}
