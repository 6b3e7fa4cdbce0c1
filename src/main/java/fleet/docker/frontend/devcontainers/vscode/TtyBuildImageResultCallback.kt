/*
 * Result callback that keeps the base class's image-ID tracking, passes each build response item
 * to the TTY handler, and prints a blue completion line when an item signals build success.
 */
package fleet.docker.frontend.devcontainers.vscode

import com.github.dockerjava.api.command.BuildImageResultCallback
import com.github.dockerjava.api.model.BuildResponseItem
import com.intellij.docker.agent.progress.TtySink

class TtyBuildImageResultCallback(
  private val ttyHandler: DockerResponseItemTtyHandler,
  private val tty: TtySink,
): BuildImageResultCallback() {
  override fun onNext(item: BuildResponseItem) {
    super.onNext(item)
    ttyHandler.handleItem(item)
    if (item.isBuildSuccessIndicated) {
      tty.coloredTtyPrint("Build complete", TtySink.Colors.BLUE)
    }
  }
}
