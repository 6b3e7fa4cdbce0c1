/*
 * Renders the settings row for the Docker executable path: a label, a text input with an error
 * popup, a hint with the detected path, and a file chooser button. Typed text lives in a state
 * cell and is checked right away against the setting's schema annotation. A saga then analyzes it
 * and writes it to the given SettingsFileLocation only when no error highlight comes back. A
 * separate saga resolves the setting's default value on a host from findRandomHostForDockerOrThrow
 * to fill the detection hint.
 */
package fleet.docker.frontend.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.changeInLocation
import fleet.common.settings.querySettingsInLocation
import fleet.compose.theme.components.SmallGhostButton
import fleet.compose.theme.components.withTooltip
import fleet.compose.theme.text.TextMatching
import fleet.docker.common.DockerSettingsKeys
import fleet.docker.frontend.findRandomHostForDockerOrThrow
import fleet.frontend.LocalPluginScope
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.schema.RunExecFilePathDaemonProvider
import fleet.frontend.settings.fileAddress
import fleet.frontend.settings.presentableName
import fleet.frontend.ui.components.validationErrorPopup
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.frontend.util.ValidationError
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.plugins.misc.frontend.settings.renderName
import fleet.schema.common.api.internal.validate
import fleet.schema.common.api.toConfigZipper
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.internal.analyze

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.serialization.json.JsonPrimitive

import noria.NoriaContext
import noria.StateCell
import noria.readNonReactive
import noria.set
import noria.state
import noria.ui.components.TextInput
import noria.ui.components.TextInputModel
import noria.ui.components.createTextInputData
import noria.ui.components.defaultTextInputStyle
import noria.ui.components.errorTextInputStyle
import noria.ui.components.simplePlaceholderBuilder
import noria.ui.components.textInputModel
import noria.ui.core.boundary
import noria.ui.events.HandlerScope
import noria.ui.withModifier

/**
 * The input model and the detection hint keep separate state cells, so a slow detection never
 * blocks typing or validation.
 */
@Composable
fun NoriaContext.dockerExecutablePathSettingView(location: SettingsFileLocation, matcher: TextMatching.Matcher) {
  val (dockerPathInputTextModel, errorState) = dockerPathInputModel(location)

  // Null means detection has not finished yet; the supporting text then stays empty instead of
  // claiming Docker is missing.
  val placeholderText = state<DetectionResult?> { null }
  LocalPluginScope.current.initPlaceholder(placeholderText, location)

  Row(verticalAlignment = Alignment.CenterVertically) {
    withModifier(Modifier.widthIn(min = 100.dp)) {
      // The not-null assertion throws if the key has no presentable name.
      renderName(DockerSettingsKeys.dockerExecutable.presentableName!!, matcher)
    }
    Spacer(Modifier.width(8.dp))
    withModifier(Modifier.weight(1f)) {
      // The error is read inside this boundary, so the popup and the choice between the default
      // and error input styles both follow errorState.
      boundary {
        val error = read(errorState)
        TextInput(model = dockerPathInputTextModel,
                  modifier = Modifier
                    .validationErrorPopup(error?.let { ValidationError(it) },
                                          Modifier
                                            .padding(top = 2.dp)
                                            .widthIn(max = 200.dp)),
                  supportingText = {
                    when (val placeholder = read(placeholderText)) {
                      is DetectionResult.None -> {
                        simplePlaceholderBuilder("Cannot detect Docker")
                      }
                      is DetectionResult.Detected -> {
                        simplePlaceholderBuilder("Detected: ${placeholder.path}")
                      }
                      null -> Unit
                    }
                  },
                  suffixContent = fileChooserSuffixBuilder(dockerPathInputTextModel),
                  style = if (error == null) defaultTextInputStyle() else errorTextInputStyle()
        )
      }
    }
  }
}

/**
 * findRandomHostForDockerOrThrow runs before the saga starts, so a missing host throws here rather
 * than inside the saga. A null path from resolvePath becomes DetectionResult.None, and any other
 * path becomes Detected.
 */
private fun PluginScope.initPlaceholder(placeholderText: StateCell<DetectionResult?>, location: SettingsFileLocation) {
  val host = findRandomHostForDockerOrThrow()
  saga {
    val path = RunExecFilePathDaemonProvider(true)
      .resolvePath(host.fs,
                   getDockerPathDefaultValue(),
                   null,
                   location.fileAddress(),
                   true)

    placeholderText.set(if (path != null) {
      DetectionResult.Detected(path)
    }
    else {
      DetectionResult.None
    })
  }
}

private fun getDockerPathDefaultValue(): String = DockerSettingsKeys.dockerExecutable.defaultValue

/**
 * @return [TextInputModel] and state of validation errors cell
 */
@Composable
private fun NoriaContext.dockerPathInputModel(location: SettingsFileLocation): Pair<TextInputModel, StateCell<String?>> {
  // A stored null or blank path starts the input empty rather than showing whitespace.
  val pathInputState = state {
    createTextInputData(readPathFromSettings(location).takeIf { !it.isNullOrBlank() } ?: "")
  }
  val errorState = state<String?> { null }
  // The saga saving the last input; the next saving input cancels it, so an older path never lands last.
  val saving = state<Job?> { null }

  val kSerializer = DockerSettingsKeys.dockerExecutable.kSerializer
  val configSchemaAnnotation = DockerSettingsKeys.dockerExecutable.configSchemaAnnotation
  val pluginScope = LocalPluginScope.current
  // Empty input stores the default value and clears the error. Text that fails schema validation
  // shows the first violation's message and is not saved. Text that passes starts a saga that
  // analyzes it and saves it only if no Error highlight is found.
  val onInput: HandlerScope.(String) -> Unit = { newPath ->
    if (newPath.isEmpty()) {
      // Cancelling the previous saving saga keeps an older save from finishing after this one.
      saving.readNonReactive()?.cancel()
      saving.set(pluginScope.saga {
        savePathInSettings(location, getDockerPathDefaultValue())
        errorState.set(null)
      })
    }
    else {
      val zipper = JsonPrimitive(newPath).toConfigZipper(kSerializer.descriptor, location.fileAddress())
      val violations = zipper.validate(configSchemaAnnotation)
      if (violations.isNotEmpty()) {
        val errorText = violations.first().message
        errorState.set(errorText)
      }
      else {
        errorState.set(null)

        saving.readNonReactive()?.cancel()
        saving.set(pluginScope.saga(title = "Verifying docker path") {
          var foundError: String? = null
          // Only the first emission of the analysis flow is inspected. If several Error highlights
          // appear, each overwrites errorState, so the last one is shown.
          zipper.analyze(configSchemaAnnotation).firstOrNull()?.forEach { daemon ->
            if (daemon is ConfigSchemaDaemon.Highlight && daemon.severity == ConfigSchemaDaemon.Highlight.Severity.Error) {
              foundError = daemon.message
              errorState.set(daemon.message)
            }
          }

          // When an error was found, the stored setting keeps its earlier value and only the input
          // shows the new text.
          if (foundError == null) {
            savePathInSettings(location, newPath)
          }
        })
      }
    }
  }
  // Discards the typed text and reloads the stored path. For example, after an empty input saved
  // the default, the stored default is shown. A stored blank or null path gives an empty field.
  val reset: HandlerScope.(String) -> Unit = {
    val lastPath = readPathFromSettings(location)
    pathInputState.set(createTextInputData((lastPath.takeIf { !it.isNullOrBlank() }) ?: ""))
    errorState.set(null)
  }
  // re-reads the saved path only when the current input is valid
  val reformat: HandlerScope.(String) -> Unit = { newPath ->
    if (errorState.readNonReactive() == null) {
      reset(newPath)
    }
  }
  // Submitting always reloads from settings, while reformat does so only when there is no error,
  // so invalid text stays visible for correction.
  val textInputModel = textInputModel(state = pathInputState, onInput = onInput, onSubmit = reset, reformat = reformat)

  return textInputModel to errorState
}

/**
 * The window is read during composition, outside the click handler. The saga launched on click can
 * then pass it to selectDockerExecutable, which receives the same text model.
 */
fun fileChooserSuffixBuilder(textInputModel: TextInputModel): NoriaContext.() -> Unit {
  return {
    val window = LocalWindowEntity.current
    withTooltip("Select File") {
      val pluginScope = LocalPluginScope.current
      SmallGhostButton(icon = IconKeys.Folder, onClick = {
        pluginScope.saga {
          selectDockerExecutable(window, textInputModel)
        }
      })
    }
  }
}

/**
 * Returns null when the location has no value for the key. Callers treat null and blank the same
 * way.
 */
private fun readPathFromSettings(location: SettingsFileLocation): String? {
  return location.querySettingsInLocation(DockerSettingsKeys.dockerExecutable)
}

/**
 * Suspends while the setting is changed at the location, which is why callers run it inside a
 * saga.
 */
internal suspend fun savePathInSettings(location: SettingsFileLocation, path: String) {
  DockerSettingsKeys.dockerExecutable.changeInLocation(location, path)
}
