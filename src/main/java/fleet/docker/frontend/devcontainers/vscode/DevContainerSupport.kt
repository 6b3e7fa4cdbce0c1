/*
 * Supports running a dev container from a devcontainer.json. A gutter icon in such documents opens
 * a popup, and a chooser offers a local run or a run over SSH. startDevcontainer builds an image
 * from a temporary Dockerfile and starts a detached container, locally through the executor or on
 * the remote side through an ssh command. The document handler and gutter renderer are registered
 * for JSON documents matched by IsInDevcontainerFolder. Failures come back as a Result, and
 * notifyOnFailure shows them as a notification.
 */
package fleet.docker.frontend.devcontainers.vscode

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.onPointerRelease
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import fleet.api.FileAddress
import fleet.api.onFailure
import fleet.api.workspace.document.MediaType
import fleet.common.document.DocumentEntity
import fleet.common.document.locationFileAddress
import fleet.common.topology.Host
import fleet.compose.theme.components.Icon
import fleet.docker.common.dockerExecutor
import fleet.docker.common.runImage
import fleet.docker.frontend.ssh.SshConnectionSettings
import fleet.docker.frontend.ssh.sshCommand
import fleet.frontend.LocalPluginScope
import fleet.frontend.document.documentHandler
import fleet.frontend.document.gutterWidgetRenderer
import fleet.frontend.icons.IconKeys
import fleet.frontend.notifications.showNotification
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.plugins.misc.frontend.devcontainer.DevContainerService
import fleet.util.openmap.BoundedOpenMap
import kotlinx.serialization.json.Json
import noria.NoriaContext
import noria.lens
import noria.state
import noria.ui.components.PopupPosition
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.EditorDocument
import noria.ui.components.list.list
import noria.ui.components.popup
import java.util.UUID

/**
 * Lenient, so a devcontainer.json with keys the model lacks still decodes.
 */
private val json = Json { ignoreUnknownKeys = true }

/** Shows the widget's icon; a click opens the dev container popup there. */
internal fun NoriaContext.render(widget: DockerVSCodeDevcontainerWidget, offset: Long, editorData: BoundedOpenMap<EditorData, Any>) {
  // Without a document entity or a file location, nothing is drawn.
  val document = editorData.values[EditorDocument] as? DocumentEntity ?: return
  val file = document.locationFileAddress ?: return
  val origin = state<DpOffset?> { null }
  val clicked = origin.lens(this, { _, o -> o ?: DpOffset(0.dp, 0.dp) }, { _, o -> o })
  Icon(IconKeys.docker, Modifier.onPointerRelease(PopupOriginClickHandler(clicked, Density())), "Dev container")
  // The popup is built only after a click has set the origin.
  val position = origin.value ?: return
  val workdir = FileAddress(file.hostId, file.path.parent()!!)
  val components = workdir.path.components
  // The project is the folder above the last .devcontainer component; for example,
  // /p/app/.devcontainer gives /p/app. The path must contain such a component, since a lastIndexOf
  // of -1 makes take throw.
  val projectDir = FileAddress(file.hostId, workdir.path.copy(components = components.take(components.lastIndexOf(".devcontainer"))))
  // Text that does not parse falls back to an empty model, so the popup still renders.
  val model = runCatching { json.decodeFromString(VSCodeModel.serializer(), document[DocumentEntity.textAttr]) }.getOrElse { VSCodeModel() }
  popup(origin.lens(this, ::PopupOriginHasValue, ::PopupOriginWhenShown), PopupPosition(position)) {
    with(DevContainerPopupContent(model, workdir, projectDir)) { invoke() }
  }
}

/** The chooser of how to run the dev container. */
fun NoriaContext.showChooser(model: VSCodeModel, workdirAddress: FileAddress, projectDir: FileAddress) {
  val runLocally = "Run locally"
  val runViaSsh = "Run via SSH"
  val handler = ShowChooserListModelHandler(LocalPluginScope.current, runLocally, model, workdirAddress, projectDir, runViaSsh,
                                            LocalWindowEntity.current)
  list(listOf(runLocally, runViaSsh), ShowChooserListItem, handler)
}

/** Writes the temp Dockerfile, builds the image, deletes the file, runs a container of the image; gives the container id. */
suspend fun startDevcontainer(pluginScope: PluginScope, model: VSCodeModel, workdir: FileAddress, projectDir: FileAddress,
                              sshSettings: SshConnectionSettings? = null): Result<String> = runCatching {
  // Everything in this body runs inside runCatching. This error, and any thrown by the build or
  // the run, comes back as a failed Result.
  val host = Host.lookup(workdir.hostId) ?: error("Unknown host ${workdir.hostId}")
  // /workspaces is passed as the projectPath, the in-image directory that dockerCmd's COPY line
  // targets.
  val buildContext = BuildContext(model, host, workdir, projectDir, "/workspaces", sshConnectionSettings = sshSettings)
  // The random suffix gives each start its own temporary file.
  val tempDockerfile = workdir.path.resolveChild("Dockerfile.devcontainer-${UUID.randomUUID()}")
  // Lowercases the project folder name and replaces any other character with '-'; for example, 'My
  // App' gives devcontainer-my-app:latest.
  val tag = "devcontainer-" + projectDir.path.name.lowercase().replace(Regex("[^a-z0-9._-]"), "-") + ":latest"
  try {
    // finally deletes the temporary Dockerfile even when the build throws, and the exception still
    // reaches runCatching.
    createDockerfileAndBuildImage(buildContext, tempDockerfile, tag) {}
  }
  finally {
    deleteTempDockerfile(buildContext, tempDockerfile)
  }
  // Without SSH settings, the container runs through the local dev container service.
  if (sshSettings == null) {
    // The provider must return a LocalDevContainerService; any other result ends in an error
    // naming the host.
    val service = LocalDevContainerServiceProvider(workdir) as? LocalDevContainerService ?: error("${workdir.hostId} is not local")
    service.runContainer(tag)
  }
  else {
    // Over SSH, docker is called by name through sshCommand, not through the executable set in the
    // settings.
    val result = host.exec(sshCommand(sshSettings, "docker", "run", "-d", tag))
    if (result.exitCode != 0) error(result.stderr.ifBlank { result.stdout }.trim())
    // As with runImage, the container id is the last line of stdout.
    result.stdout.trim().lines().last()
  }
}

fun notifyOnFailure(result: Result<*>) {
  // A success does nothing. A failure shows its message, or the exception's text when the message
  // is null.
  result.exceptionOrNull()?.let { showNotification("Dev container failed", it.message ?: it.toString()) }
}

class LocalDevContainerService(val hostId: String) : DevContainerService {
  /** `docker run -d IMAGE` on the host; gives the container id. */
  suspend fun runContainer(image: String): String {
    // Since -d is already in the arguments, runImage passes them unchanged. A failure is turned
    // into an IllegalStateException carrying the error's message.
    return Host.lookup(hostId)!!.dockerExecutor.runImage(image, listOf("-d")).onFailure { error(it.message) }
  }
}

/** For a devcontainer.json in a .devcontainer folder: the gutter widget and its renderer. */
fun ContributionScope.registerVSCodeDevcontainersSupport() {
  documentHandler(DocumentMediaTypeMatcher(MediaType.JSON), IsInDevcontainerFolder) { refreshDevContainerGutter(it) }
  gutterWidgetRenderer(DockerVSCodeDevcontainerWidget::class) { widget, offset, editorData ->
    DevContainerGutterWidgetRenderer(widget, offset, editorData)
  }
}
