package fleet.docker.frontend.devcontainers.vscode

import com.github.dockerjava.api.model.BuildResponseItem
import com.intellij.docker.agent.progress.TtySink
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.common.topology.Host
import fleet.docker.frontend.ssh.SshConnectionSettings
import fleet.frontend.document.DocumentMarkupEntity
import kotlinx.serialization.Serializable

/** The parts of a devcontainer.json that the plugin uses. */
@Serializable
data class VSCodeModel(val image: String? = null, val dockerFile: String? = null, val build: Build? = null) {
  @Serializable
  data class Build(val dockerfile: String? = null, val args: Map<String, String>? = null)
}

/**
 * No build args by default; a null sshConnectionSettings means the build is not over SSH.
 */
class BuildContext(
  val model: VSCodeModel,
  val host: Host,
  val workdir: FileAddress,
  val project: FileAddress,
  val projectPath: String,
  val buildArgs: List<String> = emptyList(),
  val sshConnectionSettings: SshConnectionSettings? = null,
)

/** The Dockerfile line that copies the project into the image. */
fun dockerCmd(projectPath: String, projectName: String): String = "COPY . $projectPath/${projectName.substringAfterLast('/')}"

/** Echoes the build output of each response item to the tty. */
class DockerResponseItemTtyHandler(private val tty: TtySink) {
  fun handleItem(item: BuildResponseItem) {
    // One item can print both its stream text and its error, the error in red.
    item.stream?.let { tty.ttyPrint(it) }
    item.errorDetail?.message?.let { tty.coloredTtyPrint(it, TtySink.Colors.RED) }
  }
}

/** The dev container widget of a devcontainer.json's gutter. */
object DockerVSCodeDevcontainerWidget

data class DevContainerGutterMarkupEntity(override val eid: EID) : DocumentMarkupEntity {
  companion object : EntityType<DevContainerGutterMarkupEntity>(DevContainerGutterMarkupEntity::class, ::DevContainerGutterMarkupEntity)
}
