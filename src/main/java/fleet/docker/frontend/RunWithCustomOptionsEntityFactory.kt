/*
 * Creates the state entity for the run-with-custom-options dialog inside a database change scope.
 */
package fleet.docker.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.docker.frontend.images.DockerRunWithCustomOptionsDialogEntity
import noria.ui.components.createTextInputData

object RunWithCustomOptionsEntityFactory : (ChangeScope) -> DockerRunWithCustomOptionsDialogEntity {
  override fun invoke(changeScope: ChangeScope): DockerRunWithCustomOptionsDialogEntity {
    // The options input starts filled with "-d", a default the user can edit or clear.
    return changeScope.new(DockerRunWithCustomOptionsDialogEntity) {
      it[DockerRunWithCustomOptionsDialogEntity.customOptionsInputAttr] = createTextInputData("-d")
    }
  }
}
