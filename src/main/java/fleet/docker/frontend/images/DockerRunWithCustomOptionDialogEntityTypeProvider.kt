/*
 * Exposes DockerRunWithCustomOptionsDialogEntity through EntityTypeProvider by returning its
 * EntityType in a single-element list.
 */
package fleet.docker.frontend.images

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

@Suppress("UNUSED", "RedundantVisibilityModifier")
public object DockerRunWithCustomOptionDialogEntityTypeProvider : EntityTypeProvider {
    override fun getEntityTypes(): List<EntityType<*>> = listOf(DockerRunWithCustomOptionsDialogEntity)
}
