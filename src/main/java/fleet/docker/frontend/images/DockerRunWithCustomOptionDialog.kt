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
 * The dialog layer opens this dialog by this key and passes it the entity type.
 */
val DockerRunWithCustomOptionsDialogKey = DialogKey<DockerRunWithCustomOptionsDialogEntity>("docker-run-with-custom-options-dialog")

@Composable
fun NoriaContext.dockerRunWithCustomOptionsDialogView(
  dialog: DockerRunWithCustomOptionsDialogEntity
) {
  // The getter reads the option text from the dialog entity and the setter writes edits back to
  // customOptionsInputAttr, so the typed text is held in the database, not in local UI state.
  val customOptionsInputData =
    dbCell(
      { dialog.customOptionsTextInput },
      { customOptionsTextInput ->
        set(dialog, DockerRunWithCustomOptionsDialogEntity.customOptionsInputAttr, customOptionsTextInput)
      }
    )

  renderSimpleDialog(
    title = "Run image",
    width = 400.dp,
    confirmButtonText = "Run",
    body = {
      Column {
        UiText("Options")
        Spacer(
          Modifier.height(8.dp)
        )
        TextInput(
          textInputModel(
            customOptionsInputData
          )
        )
      }
    }
  )
}
