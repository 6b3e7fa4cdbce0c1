// Stand-in for the host editor's API (shared workspace roots).
package fleet.common.fs

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress

data class SharedWorkspaceRootEntity(override val eid: EID) : Entity {
  val dirAddress: FileAddress by dirAddressAttr
  companion object : EntityType<SharedWorkspaceRootEntity>(SharedWorkspaceRootEntity::class, ::SharedWorkspaceRootEntity) {
    val dirAddressAttr = required<FileAddress>("dirAddress")
  }
}
