/*
 * Defines a database entity for the run-image options dialog, whose text input is stored in one
 * required transient attribute and read back through a delegated property.
 */
package fleet.docker.frontend.images

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

import noria.model.components.TextInputData

data class DockerRunWithCustomOptionsDialogEntity(override val eid: EID) : Entity {
  companion object : EntityType<DockerRunWithCustomOptionsDialogEntity>(DockerRunWithCustomOptionsDialogEntity::class, ::DockerRunWithCustomOptionsDialogEntity) {
    val customOptionsInputAttr = requiredTransient<TextInputData>("customOptionsText")
  }

  /**
   * Delegates to customOptionsInputAttr, reading the value stored for this entity's eid.
   */
  val customOptionsTextInput: TextInputData by customOptionsInputAttr
}
