package fleet.docker.frontend.devcontainers.vscode

import fleet.api.FileAddress
import fleet.docker.frontend.ssh.SshConnectionSettings
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.plugins.misc.frontend.devcontainer.DevContainerService
import fleet.util.openmap.BoundedOpenMap
import noria.NoriaContext
import noria.ui.components.editor.EditorData

/** Shows the widget's icon; a click opens the dev container popup there. */
internal fun NoriaContext.render(widget: DockerVSCodeDevcontainerWidget, offset: Long, editorData: BoundedOpenMap<EditorData, Any>) {
  TODO("[devcontainers]")
}

/** The chooser of how to run the dev container. */
fun NoriaContext.showChooser(model: VSCodeModel, workdirAddress: FileAddress, projectDir: FileAddress) {
  TODO("[devcontainers]")
}

suspend fun startDevcontainer(pluginScope: PluginScope, model: VSCodeModel, workdir: FileAddress, projectDir: FileAddress,
                              sshSettings: SshConnectionSettings? = null): Result<String> = TODO("[devcontainers]")

fun notifyOnFailure(result: Result<*>) {
  TODO("[devcontainers]")
}

class LocalDevContainerService(val hostId: String) : DevContainerService

/** For a devcontainer.json in a .devcontainer folder: the gutter widget and its renderer. */
fun ContributionScope.registerVSCodeDevcontainersSupport() {
  register("devcontainers", "vscode")
}
