// Part of the host editor stand-in: what the host does for the start's commands (views, dialogs,
// file dialogs, settings, documents, run tasks, completion).
package fleet.host

import com.jetbrains.rhizomedb.entities
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.DocumentEntity
import fleet.common.settings.SettingsFileLocation
import fleet.common.topology.Host
import fleet.compose.theme.text.TextMatching
import fleet.frontend.DialogRendererSpec
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.fsd.FileDialog
import fleet.frontend.layout.ConfirmDialogCommand
import fleet.frontend.layout.dialogSurface
import fleet.frontend.navigation.ViewTypeBuilder
import fleet.frontend.run.api.RunTask
import fleet.frontend.run.api.TaskTypeBuilder
import fleet.frontend.settings.SettingBuilder
import fleet.api.FileAddress
import fleet.api.workspace.document.MediaType
import fleet.kernel.change
import fleet.kernel.changeNow
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.SchemaKey
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import noria.impl.ui
import noria.NoriaContext
import java.io.File

private val c get() = HostApp.contributions

fun openView(id: String) {
  val vt = c.all<ViewTypeBuilder<*>>("viewType").firstOrNull { it.id.id == id } ?: error("no view type $id")
  @Suppress("UNCHECKED_CAST") (vt as ViewTypeBuilder<Any?>)
  HostApp.pluginScope.launch { vt.openView(if (vt.serializer.descriptor.serialName == "kotlin.Unit") Unit else null) }
}

@Suppress("UNCHECKED_CAST")
fun openDialogByKey(key: String) {
  val spec = c.all<DialogRendererSpec<com.jetbrains.rhizomedb.Entity>>("dialogRenderer").firstOrNull { it.key.name == key } ?: error("no dialog $key")
  val data = changeNow { spec.makeDialogEntity(this) }
  val surface = dialogSurface(spec.key, data, null)
  HostApp.dialogs += surface
  HostApp.pluginScope.launch { surface.result.await(); change { delete(data) } }
}

fun answerFileDialog(path: String) {
  val (surface, dialog) = HostApp.fileDialogs.lastOrNull() ?: error("no file dialog")
  HostApp.pluginScope.launch {
    if (dialog.onChoose(dialog.host.address(File(path).absolutePath)) == ConfirmDialogCommand.CLOSE) {
      HostApp.fileDialogs.removeLast(); HostApp.closeDialog(surface, cancelled = false)
    }
  }
}

/** The settings view, for the workspace host's location. */
fun openSettings() {
  val location = SettingsFileLocation.Host(Host.workspace.hostId)
  HostApp.openTab(Surface("Settings (${location.file})") {
    for (s in c.all<SettingBuilder>("setting")) ui().child("section", "${s.ui.group}: ${s.ui.presentableName}", { s.ui.render?.invoke(this, location, TextMatching.Matcher(), null) })
  })
}

/** Opens a document: the document handlers whose matchers accept it run, and its gutter shows. */
fun openDocument(path: String) {
  val file = File(path).absoluteFile
  val doc = changeNow {
    new(DocumentEntity) {
      it[DocumentEntity.mediaTypeAttr] = MediaType.forFileName(file.name)
      it[DocumentEntity.locationAttr] = Host.workspace.address(file.path)
      it[DocumentEntity.textAttr] = if (file.exists()) file.readText() else ""
      it[DocumentEntity.timestampAttr] = 1L
    }
  }
  for ((matchers, handler) in c.all<Pair<List<(DocumentEntity) -> Boolean>, suspend (DocumentEntity) -> Unit>>("documentHandler"))
    if (matchers.all { it(doc) }) HostApp.pluginScope.launch { handler(doc) }
  HostApp.openTab(Surface("Document ${file.path}") { renderGutter(doc) })
}

@Suppress("UNCHECKED_CAST")
private fun NoriaContext.renderGutter(doc: DocumentEntity) {
  val renderers = c.all<Pair<kotlin.reflect.KClass<*>, NoriaContext.(Any, Long, fleet.util.openmap.BoundedOpenMap<noria.ui.components.editor.EditorData, Any>) -> Unit>>("gutterWidgetRenderer")
  val markups = entities(DocumentComponentEntity.documentAttr, doc).filterIsInstance<DocumentMarkupEntity>()
  ui().add("text", "gutter widgets: " + markups.sumOf { it[DocumentMarkupEntity.gutterWidgetsAttr].items.size })
  for (m in markups) for (w in m[DocumentMarkupEntity.gutterWidgetsAttr].items) {
    renderers.firstOrNull { it.first.isInstance(w.data) }?.let { (_, r) -> ui().child("gutter", "", { r(this, w.data!!, w.from, fleet.util.openmap.BoundedOpenMap(mapOf(noria.ui.components.editor.EditorDocument to doc))) }) }
  }
  doc[DocumentEntity.textAttr].lines().forEach { ui().add("text", "| $it") }
}

fun taskTypes(): String = c.all<TaskTypeBuilder>("runTask").joinToString("\n") { t ->
  "${t.type} (icon ${t.icon?.name}): " + t.schema!!.fields.joinToString { f ->
    f.name + ":" + f.descriptor.serialName + (if (f.optional) "?" else "") + (if (f.keys.isEmpty()) "" else f.keys.joinToString(",", " [", "]"))
  }
}

/** Completion in a run task's field: the provider registered for the field's schema key. */
fun completion(type: String, field: String, value: String): List<String> {
  val f = c.all<TaskTypeBuilder>("runTask").first { it.type == type }.schema!!.fields.first { it.name == field }
  val providers = c.all<Pair<SchemaKey, () -> ConfigSchemaCompletionProvider>>("schemaCompletion").filter { it.first.id in f.keys }
  val json = if (value.startsWith("json:")) Json.parseToJsonElement(value.removePrefix("json:")) else JsonPrimitive(value)
  val zipper = ConfigZipper(json, f.descriptor, Host.workspace.address(HostApp.workspaceRoot.resolve(".fleet/run.json").toString()))
  return providers.flatMap { (_, p) ->
    HostApp.onLoop { p().provideCompletion(ConfigSchemaLocation(zipper)).toList() }
  }.map { val v = (it.value.value as? JsonPrimitive)?.content ?: it.value.value.toString()
    "${it.presentableText ?: v} = $v (priority ${it.priority}${if (it.isUnfinished) ", unfinished" else ""})" }
}

/** Runs the current file: the first task a provider offers is handed to the run (a notification). */
fun runCurrentFile(path: String) {
  val file = Host.workspace.address(File(path).absolutePath)
  HostApp.pluginScope.launch {
    val task = c.all<suspend (FileAddress) -> RunTask?>("runCurrentFile").firstNotNullOfOrNull { it(file) }
    HostApp.notifications += if (task == null) "Run: nothing to run for ${file.path}" else "Run: ${task.type} ${task.value}"
  }
}
