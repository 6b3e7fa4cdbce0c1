// Stand-in for the host editor's API (run task types and running the current file). Run is shown by
// the host as a notification.
package fleet.frontend.run.api

import fleet.api.FileAddress
import fleet.frontend.icons.IconKey
import fleet.kernel.plugins.ContributionScope
import fleet.schema.common.api.SchemaKey
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonElement

/** A field of a task schema, with the schema keys its annotations give. */
class SchemaField(val name: String, val descriptor: SerialDescriptor, val optional: Boolean, val keys: List<String>)
class Schema(val fields: List<SchemaField>)

class SchemaBuilderScope
fun SchemaBuilderScope.defineSchemaByClass(serializer: KSerializer<*>): Schema {
  val d = serializer.descriptor
  return Schema((0 until d.elementsCount).map { i ->
    SchemaField(d.getElementName(i), d.getElementDescriptor(i), d.isElementOptional(i),
                d.getElementAnnotations(i).filterIsInstance<SchemaKey.Ref>().map { it.id })
  })
}

class TaskTypeBuilder(val type: String) {
  var icon: IconKey? = null
  var schema: Schema? = null
  fun schemaBuilder(body: SchemaBuilderScope.() -> Schema) { schema = SchemaBuilderScope().body() }
}

class RunTasksBuilder(val scope: ContributionScope) {
  fun task(type: String, body: TaskTypeBuilder.() -> Unit) = scope.register("runTask", TaskTypeBuilder(type).apply(body))
}

fun ContributionScope.runTasks(body: RunTasksBuilder.() -> Unit) = RunTasksBuilder(this).body()

/** A task to run: its type and its fields as JSON. */
class RunTask(val type: String, val value: JsonElement)

/** Offers a task for the file the user runs, or null. */
fun ContributionScope.runCurrentFileProvider(provide: suspend (FileAddress) -> RunTask?) = register("runCurrentFile", provide)
