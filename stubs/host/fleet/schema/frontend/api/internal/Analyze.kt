// Stand-in for the host editor's API (schema analysis): runs the daemon of the annotation.
package fleet.schema.frontend.api.internal

import fleet.common.topology.Host
import fleet.frontend.run.api.schema.RunExecFilePathDaemonProvider
import fleet.schema.common.api.ConfigSchemaAnnotation
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.asString
import fleet.schema.frontend.api.ConfigSchemaDaemon
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** For an executable path: resolves it on the value's host; an Error highlight when it is not found. */
fun ConfigZipper.analyze(annotation: ConfigSchemaAnnotation?): Flow<List<ConfigSchemaDaemon>> = flow {
  val text = asString()
  if (annotation != ConfigSchemaAnnotation.ExecutablePath || text == null) { emit(emptyList()); return@flow }
  val host = correspondingFileAddress?.let { Host.lookup(it.hostId) } ?: Host.workspace
  val found = RunExecFilePathDaemonProvider(true).resolvePath(host.fs, text, null, correspondingFileAddress, true)
  emit(if (found != null) emptyList() else listOf(ConfigSchemaDaemon.Highlight(ConfigSchemaDaemon.Highlight.Severity.Error, "Cannot find executable '$text' on ${host.hostId}")))
}
