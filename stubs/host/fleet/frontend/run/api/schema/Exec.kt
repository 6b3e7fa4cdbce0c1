// Stand-in for the host editor's API (resolving an executable path on a host).
package fleet.frontend.run.api.schema

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.topology.FileSystemApi
import java.io.File

class RunExecFilePathDaemonProvider(val searchInPath: Boolean) {
  /** A path with a slash must be an executable file; a plain name is looked up on the host's PATH. */
  suspend fun resolvePath(fs: FileSystemApi, path: String, workDir: FileAddress?, context: FileAddress?, allowPlainName: Boolean): String? =
    if (path.contains('/')) path.takeIf { fs.isExecutable(ProtocolPath(File(path).absolutePath)) }
    else if (searchInPath && allowPlainName) fs.searchPath().map { File(it, path) }.firstOrNull { it.isFile && it.canExecute() }?.path
    else null
}
