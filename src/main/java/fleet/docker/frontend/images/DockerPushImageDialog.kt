/*
 * Shows a 400-dp dialog titled "Push image" with a labelled text field for the image name and a
 * Push confirm button. The field's text is not kept in local composition state; it lives on the
 * DockerPushImageDialogEntity passed in.
 */
package fleet.docker.frontend.images

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.UiText
import fleet.docker.frontend.components.renderSimpleDialog
import fleet.frontend.layout.DialogKey
import fleet.frontend.ui.db.dbCell
import noria.NoriaContext
import noria.ui.components.TextInput
import noria.ui.components.textInputModel

/**
 * Typed key that pairs this dialog with DockerPushImageDialogEntity.
 */
val DockerPushImageDialogKey: DialogKey<DockerPushImageDialogEntity> = DialogKey("docker-push-image-dialog")

@Composable
fun NoriaContext.dockerPushImageDialogView(dialog: DockerPushImageDialogEntity) {
    // Two-way binding: the cell reads nameTextInput from the entity and writes each edit back
    // through nameTextInputAttr, so the TextInput below always shows the entity's stored value.
    val inputData = dbCell(
        { dialog.nameTextInput },
        { set(dialog, DockerPushImageDialogEntity.nameTextInputAttr, it) }
    )

    renderSimpleDialog(title = "Push image",
                       width = 400.dp,
                       confirmButtonText = "Push",
                       body = {
                           Column {
                               UiText("Image name")
                               Spacer(Modifier.height(8.dp))
                               TextInput(textInputModel(inputData))
                           }
                       })

}
