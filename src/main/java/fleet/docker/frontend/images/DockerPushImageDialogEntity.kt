/*
 * Database entity behind the push-image dialog. It holds the name field's input state as a
 * required transient attribute and a required reference to a DockerImage.
 */
package fleet.docker.frontend.images

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.docker.common.DockerImage
import noria.model.components.TextInputData

data class DockerPushImageDialogEntity(override val eid: EID) : Entity {
    val nameTextInput: TextInputData by nameTextInputAttr
    val image: DockerImage by imageAttr

    companion object : EntityType<DockerPushImageDialogEntity>(DockerPushImageDialogEntity::class, ::DockerPushImageDialogEntity) {
        val nameTextInputAttr = requiredTransient<TextInputData>("name")
        /**
         * CASCADE_DELETE_BY links this dialog entity's lifetime to the referenced image.
         */
        val imageAttr = requiredRef<DockerImage>("image", RefFlags.CASCADE_DELETE_BY)
    }
}
