/*
 * Exposes DockerPushImageDialogEntity through EntityTypeProvider by returning its companion
 * EntityType as the list's only entry.
 */
package fleet.docker.frontend.images

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

@Suppress("UNUSED", "RedundantVisibilityModifier")
public object DockerPushImageDialogEntityEntityTypeProvider : EntityTypeProvider {
    override fun getEntityTypes(): List<EntityType<*>> = listOf(DockerPushImageDialogEntity)
}
