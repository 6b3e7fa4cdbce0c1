/*
 * Registers the Docker executable path setting with the settings UI. It gives the setting a
 * display name and puts it in the Docker group. Its renderer draws the path editor for a settings
 * file location, filtered by the search matcher, and ignores its third argument.
 */
package fleet.docker.frontend

import fleet.common.settings.SettingsFileLocation
import fleet.compose.theme.text.TextMatching
import fleet.docker.frontend.settings.dockerExecutablePathSettingView
import fleet.frontend.settings.SettingBuilder
import fleet.frontend.settings.SettingsGroups

object DockerExecutablePathSetting : (SettingBuilder) -> Unit {
  override fun invoke(setting: SettingBuilder) {
    setting.ui {
      presentableName = "Docker executable"
      group = SettingsGroups.docker
      renderer { location: SettingsFileLocation,
                 settingFilter: TextMatching.Matcher,
                 _ ->
        dockerExecutablePathSettingView(location = location, matcher = settingFilter)
      }
    }
  }
}
