// Stand-in for the host editor's API (topology): two hosts on this machine, the frontend host
// (local) and the workspace host; both use this machine's file system and processes.
package fleet.common.topology

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.kernel.plugins.ContributionScope
import fleet.host.HostApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.file.Files

class ExecResult(val exitCode: Int, val stdout: String, val stderr: String, val stdoutBytes: ByteArray = stdout.toByteArray())

class Host private constructor(val hostId: String, val local: Boolean) {
  val fs = FileSystemApi(this)

  fun address(path: String) = FileAddress(hostId, ProtocolPath(path))

  /** Runs a command as a process on this host; the entries of [HostApp.environment], then of [env], are added. */
  suspend fun exec(command: List<String>, env: Map<String, String> = emptyMap(), input: ByteArray? = null): ExecResult =
    withContext(Dispatchers.IO) {
      val pb = ProcessBuilder(command).directory(HostApp.workspaceRoot.toFile())
      pb.environment().putAll(HostApp.environment)
      pb.environment().putAll(env)
      val p = pb.start()
      val out = async0 { p.inputStream.readBytes() }
      val err = async0 { p.errorStream.readBytes() }
      p.outputStream.use { s -> input?.let { s.write(it) } }
      val code = p.waitFor()
      ExecResult(code, String(out.get()), String(err.get()), out.get())
    }

  override fun toString() = hostId

  companion object {
    lateinit var frontend: Host
    lateinit var workspace: Host
    fun reset() { frontend = Host("frontend", true); workspace = Host("workspace", false) }
    fun all(): List<Host> = listOf(frontend, workspace)
    fun lookup(hostId: String): Host? = all().firstOrNull { it.hostId == hostId }
  }
}

private fun <T> async0(f: () -> T): java.util.concurrent.Future<T> = java.util.concurrent.CompletableFuture.supplyAsync(f)

class FileSystemApi(val host: Host) {
  suspend fun read(path: ProtocolPath): ByteArray = withContext(Dispatchers.IO) { Files.readAllBytes(path.toNio()) }
  suspend fun write(path: ProtocolPath, content: ByteArray) = withContext(Dispatchers.IO) { Files.write(path.toNio(), content); Unit }
  suspend fun delete(path: ProtocolPath, recursively: Boolean = false) = withContext(Dispatchers.IO) {
    val f = path.toNio().toFile(); if (recursively) f.deleteRecursively() else f.delete(); Unit
  }
  fun exists(path: ProtocolPath) = path.toNio().toFile().exists()
  fun isExecutable(path: ProtocolPath) = path.toNio().toFile().let { it.isFile && it.canExecute() }
  /** The directories of this host's PATH. */
  fun searchPath(): List<File> = (HostApp.environment["PATH"] ?: "").split(File.pathSeparator).filter { it.isNotEmpty() }.map(::File)
}

/** A registered API: an implementation under its key. */
class ApiEntry(val key: Any, val api: Any)

fun all(key: Any): List<ApiEntry> = HostApp.contributions.all<ApiEntry>("api").filter { it.key === key }

fun ContributionScope.registerApi(key: Any, api: Any) = register("api", ApiEntry(key, api))
