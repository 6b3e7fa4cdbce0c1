/*
 * Wraps the Docker command-line client of one host. The executable is taken from the host's
 * settings and resolved on that host, and each call runs it there as a process. runBytes does the
 * work: run decodes its output to a string, jsonLines splits that into JSON objects, and the
 * extension functions build the argument lists. A non-zero exit becomes a DockerError, found by
 * reading stderr, or stdout when stderr is blank.
 */
package fleet.docker.common

import fleet.api.RpcResult
import fleet.api.map
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.querySettingsInLocation
import fleet.common.topology.Host
import fleet.docker.protocol.DockerError
import fleet.frontend.run.api.schema.RunExecFilePathDaemonProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Runs the host's Docker executable as a process on that host. */
class DockerExecutor(val host: Host) {
  /** The executable that the host's setting names (default `docker`), resolved on the host. */
  suspend fun executable(): RpcResult<String, DockerError> {
    // A blank setting counts as unset, so it falls back to the key's default value.
    val name = SettingsFileLocation.Host(host.hostId).querySettingsInLocation(DockerSettingsKeys.dockerExecutable)
      ?.takeIf { it.isNotBlank() } ?: DockerSettingsKeys.dockerExecutable.defaultValue
    val path = RunExecFilePathDaemonProvider(true).resolvePath(host.fs, name, null, null, true)
    return if (path == null) RpcResult.failure(DockerError.DockerNotFound(name)) else RpcResult.success(path)
  }

  /** Runs `docker ARGS`, giving its standard output, or the error its output tells of. */
  suspend fun run(args: List<String>, input: ByteArray? = null): RpcResult<String, DockerError> =
    runBytes(args, input).map { String(it) }

  /** [run], giving the standard output as bytes. */
  suspend fun runBytes(args: List<String>, input: ByteArray? = null): RpcResult<ByteArray, DockerError> {
    // When the executable cannot be resolved, that failure is returned as is, before any process
    // starts.
    val exe = when (val e = executable()) {
      is RpcResult.Success -> e.value
      is RpcResult.Failure -> return e
    }
    val result = host.exec(listOf(exe) + args, input = input)
    if (result.exitCode == 0) return RpcResult.success(result.stdoutBytes)
    val output = result.stderr.ifBlank { result.stdout }
    val daemon = Regex("Cannot connect to the Docker daemon at (\\S+?)\\.? Is the docker daemon running\\?").find(output)
    return RpcResult.failure(when {
      daemon != null -> DockerError.ConnectionToDaemonError(daemon.groupValues[1].removePrefix("unix://").takeIf { daemon.groupValues[1].startsWith("unix://") }, output.trim())
      output.contains("error during connect") -> DockerError.ConnectionToDaemonError(null, output.trim())
      else -> DockerError.CommandFailed(listOf("docker") + args, result.exitCode, output)
    })
  }

  /** Lines of JSON objects, as `--format '{{json .}}'` prints them. */
  suspend fun jsonLines(args: List<String>): RpcResult<List<JsonObject>, DockerError> =
    run(args).map { out -> out.lines().filter { it.isNotBlank() }.map { Json.parseToJsonElement(it) as JsonObject } }
}

/**
 * Each access makes a new executor. It keeps no state but the host, and executable() re-reads the
 * setting on every call.
 */
val Host.dockerExecutor: DockerExecutor get() = DockerExecutor(this)
val DockerEngine.dockerExecutor: DockerExecutor get() = runningOnHost.dockerExecutor

class RawImage(val id: String, val name: String)

/** `docker run ARGS ID`, detached, giving the new container's id. */
suspend fun DockerExecutor.runImage(id: String, args: List<String>): RpcResult<String, DockerError> {
  /**
   * If some argument already detaches, the list passes unchanged; otherwise -d is put in front.
   * Examples of detaching arguments are -d, --detach, and a short-flag cluster such as -itd.
   */
  val detached = if (args.any { it == "-d" || it == "--detach" || it.matches(Regex("-[a-zA-Z]*d[a-zA-Z]*")) }) args else listOf("-d") + args
  /**
   * A detached run prints the new container id as the last line of its output; any earlier lines
   * are dropped.
   */
  return run(listOf("run") + detached + id).map { it.trim().lines().last() }
}

suspend fun DockerExecutor.inspectImage(id: String): RpcResult<String, DockerError> = run(listOf("image", "inspect", id))

suspend fun DockerExecutor.deleteImage(name: String): RpcResult<String, DockerError> = run(listOf("rmi", name))

suspend fun DockerExecutor.dockerRawImagesList(): RpcResult<List<RawImage>, DockerError> =
  jsonLines(listOf("images", "--no-trunc", "--format", "{{json .}}")).map { rows ->
    rows.map { r ->
      val repo = r["Repository"]!!.jsonPrimitive.content; val tag = r["Tag"]!!.jsonPrimitive.content
      RawImage(r["ID"]!!.jsonPrimitive.content, if (repo == "<none>") r["ID"]!!.jsonPrimitive.content else "$repo:$tag")
    }
  }
