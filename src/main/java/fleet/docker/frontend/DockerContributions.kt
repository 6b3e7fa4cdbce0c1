/*
 * Contributes the Docker plugin's frontend pieces: view-opening actions, reported action ids, the
 * executable setting, and run-current-file tasks for Dockerfiles and compose files. It also runs a
 * polling loop that forwards container ports. That loop reads the DockerEngine entity the
 * connector keeps up to date, and it remembers every port it has already forwarded.
 */
package fleet.docker.frontend

import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.common.currentWorkspace
import fleet.common.topology.Host
import fleet.docker.common.DockerEngine
import fleet.docker.common.DockerSettingsKeys
import fleet.docker.frontend.utils.DockerActionIds
import fleet.docker.protocol.DockerBuildRunTask
import fleet.docker.protocol.DockerComposeUpTask
import fleet.frontend.navigation.findViewType
import fleet.frontend.run.api.RunTask
import fleet.frontend.run.api.runCurrentFileProvider
import fleet.frontend.settings.SettingsSection
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import noria.model.Action
import noria.model.buildAction

/** The jump action focuses the Docker view (opening it when none is open); the new action opens another. */
fun dockerActions(): List<Action> = listOf(
  buildAction(DockerActionIds.JumpToDockerTool.id, "Docker") {
    callback { context -> findViewType(DockerViewType).openView(Unit, context, reuse = true) }
  },
  buildAction(DockerActionIds.NewDockerTool.id, "New Docker View") {
    callback { context -> findViewType(DockerViewType).openView(Unit, context) }
  },
)

/** The actions whose use is reported. */
val dockerReportedActions: List<String> = listOf(
  DockerActionIds.Delete.id, DockerActionIds.Push.id, DockerActionIds.RunWithCustomOptions.id, DockerActionIds.Pull.id,
  DockerActionIds.Inspect.id,
)

val dockerSettingsSection = SettingsSection("Docker", listOf(DockerSettingsKeys.dockerExecutable to DockerExecutablePathSetting))

/**
 * The whole file name must match. Accepted names include compose.yml, compose.yaml,
 * docker-compose.yml, and names with a middle part such as docker-compose.override.yaml.
 */
private val composeFile = Regex("(docker-)?compose(\\..+)?\\.ya?ml")

/** A Dockerfile runs as an image build, a compose file as `compose up`; other files offer nothing. */
fun ContributionScope.dockerRunCurrentFile() = runCurrentFileProvider { file: FileAddress ->
  val name = file.path.name
  // Null for a file with no parent; the build task then receives null as its directory.
  val dir = file.path.parent()?.joinToString()
  when {
    // This is checked before the compose pattern, so a name like Dockerfile.compose.yml runs as a
    // build.
    name == "Dockerfile" || name.endsWith(".Dockerfile") || name.startsWith("Dockerfile.") ->
      RunTask(DockerBuildRunTask.TYPE, Json.encodeToJsonElement(DockerBuildRunTask.serializer(), DockerBuildRunTask(file.path.joinToString(), dir)))
    composeFile.matches(name) ->
      RunTask(DockerComposeUpTask.TYPE, Json.encodeToJsonElement(DockerComposeUpTask.serializer(), DockerComposeUpTask(listOf(file.path.joinToString()))))
    else -> null
  }
}

/** For the plugin's lifetime, forwards the published ports of the workspace host's running containers, each once. */
internal suspend fun dockerWorkerController(pluginScope: PluginScope) {
  // Ports stay in this set for the loop's whole lifetime. A port is therefore forwarded at most
  // once, even after its container stops or the workspace host changes.
  val forwarded = mutableSetOf<Int>()
  while (true) {
    // Read again on every pass, so a change of workspace host is picked up within about a second.
    val host = currentWorkspace()?.workspaceHostId?.let { Host.lookup(it) }
    val engine = host?.let { entityOnNonUniqueAttribute(DockerEngine.runningOnHostIdAttr, it.hostId) }
    // exists() drops containers deleted since the engine was read. With no host or no engine, the
    // list is empty.
    val ports = engine?.containers?.filter { it.exists() && it.state == "running" }?.flatMap { it.publishedPorts }.orEmpty()
    // add returns false for a port already seen, so only new ports pass, and repeats within one
    // pass are dropped too. For example, [8080, 8080, 9000] with 9000 already seen gives [8080].
    val fresh = ports.filter { forwarded.add(it) }
    if (host != null && fresh.isNotEmpty()) forwardPorts(fresh, host, pluginScope)
    // One-second poll. delay is cancellable, so the loop ends only when its coroutine is
    // cancelled.
    delay(1000)
  }
}
