package fleet.docker.common

import fleet.common.settings.SettingsKey
import fleet.docker.protocol.DockerError
import fleet.schema.common.api.ConfigSchemaAnnotation
import kotlinx.serialization.builtins.serializer
import java.io.File

object DockerSettingsKeys {
  /** The Docker executable of a host: a path, or a name looked up on the host's PATH. */
  val dockerExecutable = SettingsKey("docker.executable", "docker", String.serializer(), ConfigSchemaAnnotation.ExecutablePath)
}

/** The daemon socket that a connection error names. */
fun getSocketFile(error: DockerError.ConnectionToDaemonError): File = File(requireNotNull(error.socket))
