// Stand-in for the host editor's API (documents): a document entity per opened file.
package fleet.common.document

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.api.workspace.document.MediaType

data class DocumentEntity(override val eid: EID) : Entity {
  companion object : EntityType<DocumentEntity>(DocumentEntity::class, ::DocumentEntity) {
    val mediaTypeAttr = required<MediaType>("mediaType")
    val locationAttr = optional<FileAddress>("location")
    val textAttr = required<String>("text")
    val timestampAttr = required<Long>("timestamp")
  }
}

val DocumentEntity.mediaType: MediaType get() = this[DocumentEntity.mediaTypeAttr]
val DocumentEntity.locationFileAddress: FileAddress? get() = this[DocumentEntity.locationAttr]
fun DocumentEntity.getTimestamp(): Long = this[DocumentEntity.timestampAttr]

/** Something that belongs to a document and goes with it. */
interface DocumentComponentEntity : Entity {
  companion object : Mixin<DocumentComponentEntity>("DocumentComponent") {
    val documentAttr = requiredRef<DocumentEntity>("document", RefFlags.CASCADE_DELETE_BY)
  }
}
