// Stand-in for the host editor's API (config schema): a zipper is a JSON value with its serial
// descriptor and file address.
package fleet.schema.common.api

import fleet.api.FileAddress
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialInfo
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

class ConfigZipper(val value: JsonElement, val descriptor: SerialDescriptor?, val correspondingFileAddress: FileAddress? = null)

fun ConfigZipper.asString(): String? = (value as? JsonPrimitive)?.takeIf { it.isString }?.content

fun JsonElement.toConfigZipper(descriptor: SerialDescriptor, fileAddress: FileAddress?) = ConfigZipper(this, descriptor, fileAddress)
fun <T> T.toConfigZipper(serializer: KSerializer<T>) = ConfigZipper(Json.encodeToJsonElement(serializer, this), serializer.descriptor)

/** What a value in a schema means beyond its shape. */
sealed class ConfigSchemaAnnotation {
  /** An executable: a path to an executable file or a name found on the host's PATH. */
  object ExecutablePath : ConfigSchemaAnnotation()
}

/** A schema key marks fields; completion providers are registered for keys. */
open class SchemaKey(val id: String) {
  @SerialInfo @Target(AnnotationTarget.PROPERTY) annotation class Ref(val id: String)
}

class Violation(val message: String)
