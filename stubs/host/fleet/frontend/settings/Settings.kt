// Stand-in for the host editor's API (settings UI): sections of settings, each with its renderer.
package fleet.frontend.settings

import fleet.api.FileAddress
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SettingsKey
import fleet.common.topology.Host
import fleet.compose.theme.text.TextMatching
import fleet.host.HostApp
import fleet.kernel.plugins.ContributionScope
import noria.NoriaContext

enum class SettingsGroups { docker, general;  companion object { val docker = SettingsGroups.docker } }

class SettingUi {
  var presentableName: String? = null
  var group: SettingsGroups? = null
  var render: (NoriaContext.(SettingsFileLocation, TextMatching.Matcher, Any?) -> Unit)? = null
  fun renderer(body: NoriaContext.(SettingsFileLocation, TextMatching.Matcher, Any?) -> Unit) { render = body }
}

class SettingBuilder(val key: SettingsKey<*>) {
  val ui = SettingUi()
  fun ui(body: SettingUi.() -> Unit) = ui.body()
}

/** A section of settings: each key with what builds its setting. */
class SettingsSection(val name: String, val settings: List<Pair<SettingsKey<*>, (SettingBuilder) -> Unit>>)

fun ContributionScope.settings(section: SettingsSection) =
  section.settings.forEach { (key, build) -> register("setting", SettingBuilder(key).also(build)) }

val SettingsKey<*>.presentableName: String?
  get() = HostApp.contributions.all<SettingBuilder>("setting").firstOrNull { it.key === this }?.ui?.presentableName

/** The settings file of this location, on the host it belongs to. */
fun SettingsFileLocation.fileAddress(): FileAddress = when (this) {
  is SettingsFileLocation.Host -> (Host.lookup(hostId) ?: Host.workspace).address(file.path)
  SettingsFileLocation.User -> Host.frontend.address(file.path)
}
