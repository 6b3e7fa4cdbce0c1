package fleet.docker.frontend.settings

import fleet.frontend.fsd.showOpenDialog
import fleet.frontend.layout.ConfirmDialogCommand
import fleet.frontend.layout.WindowEntity
import noria.model.ActionContext
import noria.ui.components.TextInputModel
import noria.ui.events.HandlerScope

/** What resolving the default executable name found. */
sealed class DetectionResult {
  /**
   * Detection finished and found no executable. A null DetectionResult in the state means
   * detection has not finished yet.
   */
  object None : DetectionResult()
  data class Detected(val path: String) : DetectionResult()
}

/** A file chooser; the chosen path goes into the input as if typed. */
suspend fun selectDockerExecutable(window: WindowEntity, textInputModel: TextInputModel) {
  showOpenDialog(window = window, dir = null) { file ->
    textInputModel.type(HandlerScope(ActionContext()), file.path.joinToString())
    // Returning CLOSE closes the chooser once a file is picked.
    ConfirmDialogCommand.CLOSE
  }
}
