// Stand-in for the host editor's API (schema validation of a value's shape).
package fleet.schema.common.api.internal

import fleet.schema.common.api.ConfigSchemaAnnotation
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.Violation
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.json.JsonPrimitive

fun ConfigZipper.validate(annotation: ConfigSchemaAnnotation?): List<Violation> {
  val kind = descriptor?.kind
  val v = value
  return when {
    kind == PrimitiveKind.STRING && !(v is JsonPrimitive && v.isString) -> listOf(Violation("A string is expected"))
    kind == PrimitiveKind.STRING && annotation == ConfigSchemaAnnotation.ExecutablePath && (v as JsonPrimitive).content.isBlank() ->
      listOf(Violation("A path is expected"))
    else -> emptyList()
  }
}
