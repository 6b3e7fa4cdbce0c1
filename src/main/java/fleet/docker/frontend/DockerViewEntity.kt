/*
 * Registers the Docker tool view and renders its content from a DockerViewEntity. Opening the view
 * creates a new entity in a change transaction, bound to the first non-local host and starting in
 * CheckState.Checking. Rendering branches on the entity's error: a missing executable offers a
 * file picker that writes the executable setting, and a socket connection error runs a daemon
 * check. Each check result is written back to the entity's checkStateAttr through updateState,
 * which re-renders the matching placeholder. With no error and a running engine, the view shows
 * the containers and images groups in a vertical split.
 */
package fleet.docker.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import com.jetbrains.rhizomedb.exists
import fleet.common.currentWorkspaceOrDie
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.changeInLocation
import fleet.common.topology.Host
import fleet.common.topology.all
import fleet.compose.theme.LaunchedBackgroundEffect
import fleet.compose.theme.components.Button
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.ThemeKeys
import fleet.docker.common.DockerEngine
import fleet.docker.common.DockerSettingsKeys
import fleet.docker.common.getSocketFile
import fleet.docker.frontend.containers.renderDockerContainersGroup
import fleet.docker.frontend.images.renderDockerImagesGroup
import fleet.docker.frontend.utils.DockerActionIds
import fleet.docker.protocol.DockerError
import fleet.frontend.LocalPluginScope
import fleet.frontend.fsd.isLocalHost
import fleet.frontend.fsd.showOpenDialog
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.ConfirmDialogCommand
import fleet.frontend.layout.SharedLayoutId
import fleet.frontend.layout.ToolPosition
import fleet.frontend.navigation.contextDirectory
import fleet.frontend.navigation.setupToolClosingPolicy
import fleet.frontend.navigation.viewType
import fleet.frontend.ui.db.durableState
import fleet.frontend.ui.db.stateWithDurableInit
import fleet.frontend.ui.layout.defaultTabPlaceholder
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.saga
import fleet.navigation.common.api.ViewTypeId
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import noria.NoriaContext
import noria.state
import noria.ui.components.FadeOptions
import noria.ui.components.scroll
import noria.ui.components.split.SplitDirection
import noria.ui.components.split.SplitState
import noria.ui.components.split.StretchPolicy
import noria.ui.components.split.splitView
import noria.ui.core.ScrollState
import noria.ui.withModifier

/**
 * Identifies the Docker tool. Its Unit type parameter means the view carries no payload, matching
 * the Unit serializer passed at registration.
 */
internal val DockerViewType = ViewTypeId<Unit>("docker")

fun ContributionScope.dockerView() {
    viewType(DockerViewType, Unit.serializer()) {
        displayName = "Docker"
        icon = IconKeys.docker
        defaultPosition = ToolPosition.RightPanel

        defaultLocation {
            defineJumpAction {
                trigger(DockerActionIds.JumpToDockerTool.id)
            }
            defineNewAction {
                trigger(DockerActionIds.NewDockerTool.id)
            }
            DefaultLocation {
            }
        }

        // Every open creates a fresh entity. The host comes from findRandomHostForDockerOrThrow,
        // so opening fails when every host is local. The entity starts in Checking so that the
        // first render of a socket connection error launches the daemon check.
        Open { context ->
            val entity = change {
                new(DockerViewEntity) {
                    it.set(DockerViewEntity.hostIdAttr, findRandomHostForDockerOrThrow().hostId)
                    it.set(DockerViewEntity.checkStateAttr, CheckState.Checking)
                }
            }

            View(entity) {
                // The id is built from the entity class name, so every Docker view gets the same
                // shared layout id.
                sharedLayoutId = SharedLayoutId(DockerViewEntity::class.toString())
                setupToolClosingPolicy()
                Renderer {
                    renderDockerViewEntity(entity)
                }
            }
        }
    }
}

@Composable
private fun NoriaContext.renderDockerViewEntity(dockerViewEntity: DockerViewEntity) {

    // Throws when the stored host id no longer resolves to a host, so the entity must never
    // outlive its host while it is rendered.
    val host = requireNotNull(Host.lookup(dockerViewEntity.hostId))
    // This is null until an engine entity for this host exists. With no error set, a null engine
    // shows the "Connecting" placeholder instead of the split.
    val engine = entityOnNonUniqueAttribute(DockerEngine.runningOnHostIdAttr, dockerViewEntity.hostId)

    val pluginScope = LocalPluginScope.current
    val window = LocalWindowEntity.current
    withModifier(
        Modifier.background(getTheme()[ThemeKeys.islandBackground]).focusGroup()
    ) {
        // DockerNotFound must stay before the general DockerError branch, because `when` takes the
        // first matching case and DockerNotFound would otherwise fall into the generic handling.
        when (val error = dockerViewEntity.error) {
            is DockerError.DockerNotFound -> {

                defaultTabPlaceholder(
                    IconKeys.errorOutline,
                    title = "Docker",
                    description = "No Docker executable found.\nLocate or install Docker to run Docker containers",
                ) {
                    Button(text = "Locate Docker...") {
                        // The dialog starts in the action's context directory, falling back to the
                        // first shared workspace root. It may be null when neither exists.
                        val workDir = actionContext.contextDirectory()?.fileAddress
                            ?: SharedWorkspaceRootEntity.all().firstOrNull()?.dirAddress
                        pluginScope.saga {
                            showOpenDialog(
                                window = window,
                                dir = workDir
                            ) { file ->
                                val dockerExecutablePath = file.path.joinToString()
                                val workspace = currentWorkspaceOrDie()
                                // The setting is written to the workspace host's settings file,
                                // which is not necessarily the host this view is bound to.
                                val location = SettingsFileLocation.Host(workspace.workspaceHostId)
                                changeInLocation(
                                    key = DockerSettingsKeys.dockerExecutable,
                                    location = location,
                                    value = dockerExecutablePath
                                )
                                // Returning CLOSE closes the dialog after the setting is saved.
                                ConfirmDialogCommand.CLOSE
                            }
                        }
                    }
                }
            }

            is DockerError -> {
                val message = "Can’t Connect to Docker Daemon"
                // Only connection errors that carry a socket get the diagnostic flow. Other
                // errors, including connection errors without a socket, fall to the else branch
                // and show their message.
                if (error is DockerError.ConnectionToDaemonError && error.socket != null) {
                    val socketFile = getSocketFile(error)
                    // This stays false until a fix attempt ends with the daemon still not running.
                    // It then changes the problem description and the button text, and it lives
                    // only in this composition's state.
                    val triedToLaunch = state { false }
                    when (val checkState = dockerViewEntity.checkState) {
                        CheckState.Checking -> {
                            defaultTabPlaceholder(
                                IconKeys.errorOutline,
                                title = message,
                                description = "Checking the daemon status at ${error.socket}..."
                            )

                            // Runs the check off the UI thread and stores the result in the
                            // entity. The state change moves rendering out of Checking, so the
                            // effect does not repeat for the same state.
                            LaunchedBackgroundEffect {
                                updateState(dockerViewEntity, checkDockerState(host = host, socketFile = socketFile, window = window))
                            }
                        }

                        is CheckState.AllInPlace -> {

                            defaultTabPlaceholder(
                                iconKey = IconKeys.errorOutline,
                                title = message,
                                description = "Docker daemon seems to be running and socket ${error.socket} exists, but there is still a connection issue"
                            )
                        }

                        is CheckState.DaemonExecutableNotFound -> {
                            defaultTabPlaceholder(
                                iconKey = IconKeys.errorOutline,
                                title = message,
                                description = checkState.error
                            )
                        }

                        is CheckState.DaemonNotRunning -> {
                            defaultTabPlaceholder(
                                iconKey = IconKeys.errorOutline,
                                title = message,
                                description = checkState.problemDescription(read(triedToLaunch))
                            ) {
                                // Holds per-composition state that disables the button while a fix
                                // is running, which keeps clicks from starting overlapping
                                // fix-and-poll coroutines.
                                val executionInProgress = state { false }
                                val execInProgressValue = read(executionInProgress)
                                Button(
                                    text = checkState.buttonText(executionInProgress = execInProgressValue, triedToLaunch = read(triedToLaunch)),
                                    enabled = !execInProgressValue
                                ) {

                                    // Disables the button while the fix and the checks run; it is
                                    // enabled again once they end.
                                    executionInProgress.update { true }
                                    // The coroutine belongs to the plugin scope rather than this
                                    // composition, so it can keep running after the view
                                    // re-renders or closes. updateState guards against a deleted
                                    // entity for that reason.
                                    pluginScope.launch {
                                      try {
                                        checkState.fix()
                                        // After the fix, the daemon is polled up to five times
                                        // with a 4000 ms pause after each miss. That means at most
                                        // 20 s of waiting, plus check time, before the final
                                        // check.
                                        for (i in 0 until 5) {
                                            when (checkDockerState(host = host, socketFile = socketFile, window = window)) {
                                                is CheckState.AllInPlace -> {
                                                    // A successful check ends the coroutine at once, and
                                                    // the finally block still re-enables the button.
                                                    return@launch
                                                }

                                                else -> {}
                                            }
                                            delay(4000)
                                        }
                                        // The sixth check, made after the loop, decides what gets
                                        // stored. For example, a result of NoSocket switches the
                                        // placeholder to the socket message.
                                        val state = checkDockerState(host = host, socketFile = socketFile, window = window)

                                        // Only a repeated DaemonNotRunning marks the launch as
                                        // tried. Any other result leaves the flag as it was.
                                        if (state is CheckState.DaemonNotRunning) {
                                            triedToLaunch.update { true }
                                        }

                                        updateState(dockerViewEntity, state)
                                      } finally {
                                        // Runs on success, early return, failure or cancellation,
                                        // so the button is never left disabled.
                                        executionInProgress.update { false }
                                      }
                                    }
                                }
                            }
                        }

                        is CheckState.NoSocket -> {
                            defaultTabPlaceholder(
                                iconKey = IconKeys.errorOutline,
                                title = message,
                                description = "Docker daemon seems to be running, but socket file ${error.socket} does not exist or can't be accessed"
                            )
                        }
                    }
                }
                else {
                    defaultTabPlaceholder(
                        iconKey = IconKeys.errorOutline,
                        title = message,
                        description = error.message
                    )
                }
            }

            null -> {
                if (engine != null) {
                    // Gives the containers and images panes a 0.2 ratio at the divider. The same
                    // policy seeds the split state and is passed to splitView.
                    val dividerProps = StretchPolicy.Ratio(0.2f)

                    // The initial split comes from DockerKeys.ContainerToImageSplitKey, falling
                    // back to a state built from the ratio policy. It is then kept in durable
                    // state tied to this entity under "docker-split", so the divider position is
                    // stored per view.
                    val splitState = stateWithDurableInit(DockerKeys.ContainerToImageSplitKey, { SplitState.fromPolicy(dividerProps) }) { v ->
                        durableState(dockerViewEntity, "docker-split") { v }
                    }

                    splitView(
                        direction = SplitDirection.VERTICAL,
                        stretchPolicy = dividerProps,
                        splitState = splitState
                    ) {
                        // Created inside the split builder and used only by the containers pane.
                        // The images group receives the plugin scope instead and handles its own
                        // layout.
                        val scrollState = state { ScrollState.empty() }
                        first {
                            scroll(
                                state = scrollState,
                                fadeOptions = FadeOptions(
                                    color = getTheme()[ThemeKeys.islandBackground],
                                    padding = PaddingValues(bottom = 16.dp)
                                )
                            ) {
                                renderDockerContainersGroup(dockerViewEntity, engine)
                            }
                        }

                        second {
                            renderDockerImagesGroup(pluginScope, dockerViewEntity, engine)
                        }
                    }
                } else {
                    defaultTabPlaceholder(IconKeys.docker, "Docker", "Connecting to Docker daemon…")
                }
            }
        }
    }
}

/**
 * The entity can be retracted while a check or fix is still running, for example when the view is
 * closed. The existence check inside the same transaction skips the write in that case.
 */
private suspend fun updateState(dockerViewEntity: DockerViewEntity, newState: CheckState) {
    change {
        if (!dockerViewEntity.exists()) return@change
        dockerViewEntity[DockerViewEntity.checkStateAttr] = newState
    }
}

/**
 * Returns the first host that is not local, not a random one. Throws NoSuchElementException when
 * every host is local, so opening the Docker view fails in that setup.
 */
fun findRandomHostForDockerOrThrow(): Host {
    return Host.all()
        .first { !it.isLocalHost() }
}
