// Stand-in for the host editor's API (settings): one JSON file per settings location in the
// settings folder.
package fleet.common.settings

import fleet.host.HostApp
import fleet.kernel.change
import fleet.schema.common.api.ConfigSchemaAnnotation
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonElement
import java.io.File

sealed class SettingsFileLocation {
  data class Host(val hostId: String) : SettingsFileLocation()
  object User : SettingsFileLocation()
  val file: File get() = HostApp.settingsDir.resolve(when (this) { is Host -> "host-$hostId.json"; User -> "user.json" }).toFile()
}

class SettingsKey<T>(val key: String, val defaultValue: T, val kSerializer: KSerializer<T>, val configSchemaAnnotation: ConfigSchemaAnnotation? = null)

private fun SettingsFileLocation.values(): Map<String, JsonElement> =
  file.takeIf { it.exists() }?.let { Json.parseToJsonElement(it.readText()) as JsonObject } ?: emptyMap()

/** The value stored in this location, or null when it has none. */
fun <T> SettingsFileLocation.querySettingsInLocation(key: SettingsKey<T>): T? =
  synchronized(HostApp) { values()[key.key]?.let { Json.decodeFromJsonElement(key.kSerializer, it) } }

suspend fun <T> changeInLocation(key: SettingsKey<T>, location: SettingsFileLocation, value: T) = change {
  synchronized(HostApp) {
    val v = location.values() + (key.key to Json.encodeToJsonElement(key.kSerializer, value))
    location.file.writeText(Json.encodeToString(JsonObject.serializer(), JsonObject(v)))
  }
}

@JvmName("changeKeyInLocation") suspend fun <T> SettingsKey<T>.changeInLocation(location: SettingsFileLocation, value: T) = changeInLocation(this, location, value)
