package fleet.docker.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.topology.Host
import fleet.docker.common.DockerEngine
import fleet.docker.frontend.connector.DockerConnector
import fleet.docker.protocol.DockerError
import fleet.frontend.layout.WindowEntity
import fleet.frontend.run.api.schema.RunExecFilePathDaemonProvider
import noria.model.DataKey
import java.io.File

/** A Docker tool view: the host it shows and the state of its daemon check. */
data class DockerViewEntity(override val eid: EID) : Entity {
  val hostId: String by hostIdAttr
  val checkState: CheckState by checkStateAttr

  /** The connector's last error for this view's host, or null while it is connected. */
  val error: DockerError? get() = DockerConnector.errors[hostId]

  companion object : EntityType<DockerViewEntity>(DockerViewEntity::class, ::DockerViewEntity) {
    val hostIdAttr = requiredTransient<String>("hostId")
    val checkStateAttr = requiredTransient<CheckState>("checkState")
  }
}

object DockerKeys {
  const val ContainerToImageSplitKey = "docker.containerToImageSplit"
}

/** The engine that an action works on. */
val dockerEngineDataKey = DataKey<DockerEngine>("docker.engine")

/** What a look at the host found about its Docker daemon. */
sealed class CheckState {
  object Checking : CheckState()
  object AllInPlace : CheckState()
  data class DaemonExecutableNotFound(val error: String) : CheckState()
  // The daemon process runs, but the socket file is missing or unreadable.
  object NoSocket : CheckState()

  /** The daemon executable is there but no daemon runs; [fix] launches it. */
  data class DaemonNotRunning(val host: Host, val daemonPath: String) : CheckState() {
    fun problemDescription(triedToLaunch: Boolean) =
      if (triedToLaunch) "Docker daemon could not be launched from $daemonPath. Check its log at $LOG"
      else "Docker daemon is not running"

    fun buttonText(executionInProgress: Boolean, triedToLaunch: Boolean) = when {
      executionInProgress -> "Launching Docker daemon…"
      triedToLaunch -> "Try to Launch Again"
      else -> "Launch Docker Daemon"
    }

    suspend fun fix() {
      // The trailing & lets exec return at once; whether the daemon came up shows only on the next
      // check.
      host.exec(listOf("sh", "-c", "nohup '$daemonPath' > $LOG 2>&1 &"))
    }
  }

  // The path is on the host the daemon is launched on.
  companion object { const val LOG = "/tmp/dockerd.log" }
}

/** Looks at the host: the daemon executable, a running daemon, the socket file. */
suspend fun checkDockerState(host: Host, socketFile: File, window: WindowEntity): CheckState {
  // The first failing step decides the state: executable, then process, then socket.
  val daemon = RunExecFilePathDaemonProvider(true).resolvePath(host.fs, "dockerd", null, null, true)
    ?: return CheckState.DaemonExecutableNotFound("Docker daemon executable (dockerd) was not found on the PATH of ${host.hostId}")
  // pgrep -x matches the exact process name; a non-zero exit means no dockerd runs.
  if (host.exec(listOf("pgrep", "-x", "dockerd")).exitCode != 0) return CheckState.DaemonNotRunning(host, daemon)
  // The socket is tested with a java.io.File in this process.
  return if (socketFile.exists() && socketFile.canRead()) CheckState.AllInPlace else CheckState.NoSocket
}
