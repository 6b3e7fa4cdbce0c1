/*
 * Registers the Docker frontend features when the plugin loads. Everything happens inside the
 * single load call, which wires build progress, the connector, devcontainer support, three
 * dialogs, views, settings, actions, schema completion, run task types, a ship command handler, an
 * event log group and a background worker into the contribution scope. The pluginScope is passed
 * only to the connector, the port-forward command handler and the worker starter.
 */
package fleet.docker.frontend

import fleet.common.fus.eventLogGroup
import fleet.common.ship.shipCommandHandler
import fleet.dock.connectors.fus.FusApiKind
import fleet.docker.common.DockerEntityWithName
import fleet.docker.common.DockerImage
import fleet.docker.frontend.connector.DockerSupervisorReports
import fleet.docker.frontend.connector.registerConnector
import fleet.docker.frontend.containers.fsview.registerContainerFSView
import fleet.docker.frontend.devcontainers.vscode.registerVSCodeDevcontainersSupport
import fleet.docker.frontend.images.DockerPullImageFactory
import fleet.docker.frontend.images.DockerPushImageDialogEntity
import fleet.docker.frontend.images.dockerPullImageFactoryID
import fleet.docker.frontend.images.DockerPushImageDialogKey
import fleet.docker.frontend.images.DockerRunWithCustomOptionsDialogKey
import fleet.docker.frontend.progress.dockerBuildProgress
import fleet.docker.frontend.schema.DockerImageCompletionProvider
import fleet.docker.frontend.schema.DockerRunOptionsCompletionProvider
import fleet.docker.frontend.ssh.DockerSSHConnectionDialogKey
import fleet.docker.frontend.utils.DockerActionIds
import fleet.docker.protocol.DockerBuildRunTask
import fleet.docker.protocol.DockerComposeUpTask
import fleet.docker.protocol.DockerImageName
import fleet.docker.protocol.DockerRunOptions
import fleet.docker.protocol.DockerRunRunTask
import fleet.frontend.actions.actions
import fleet.frontend.actions.registerKeyBoundableAction
import fleet.frontend.actions.reportedActions
import fleet.frontend.dialogRenderer
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.defineSchemaByClass
import fleet.frontend.run.api.runTasks
import fleet.frontend.settings.settings
import fleet.frontend.ui.gotoPanel.gotoProviderFactory
import fleet.kernel.cascadeDelete
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.schema.frontend.api.schemaCompletion
import fleet.util.UID

import noria.ui.components.createTextInputData

class DockerPlugin : Plugin<Unit> {
    companion object : Plugin.Key<Unit>

    /**
     * The companion object doubles as the key, so other code can name this plugin as DockerPlugin
     * without holding an instance.
     */
    override val key: Plugin.Key<Unit> = DockerPlugin

    override fun ContributionScope.load(pluginScope: PluginScope) {
      dockerBuildProgress()

      registerConnector(pluginScope)
      registerVSCodeDevcontainersSupport()
      // The push dialog builds its entity inline: a new placeholder DockerImage is created first,
      // then the dialog entity refers to it.
      dialogRenderer(
        dialogKey = DockerPushImageDialogKey,
        makeDialogEntity = {
          val image = new(DockerImage) {
            // A random UID gives each opened push dialog its own placeholder image instead of
            // sharing one.
            this[DockerEntityWithName.idAttr] = UID.random().id
            this[DockerEntityWithName.nameAttr] = "Test Image"
          }
          // the placeholder image is removed together with the dialog
          new(DockerPushImageDialogEntity) {
            this[DockerPushImageDialogEntity.imageAttr] = image
            // The name input starts out holding the placeholder image's name.
            this[DockerPushImageDialogEntity.nameTextInputAttr] = createTextInputData(image.name)
          }.also { dialog -> dialog cascadeDelete image }
        },
        render = { PushImageDialogRenderer },
      )
      // Unlike the push dialog, this dialog and the SSH dialog take prebuilt entity factories
      // instead of an inline lambda.
      dialogRenderer(
        dialogKey = DockerRunWithCustomOptionsDialogKey,
        makeDialogEntity = RunWithCustomOptionsEntityFactory,
        render = { RunWithCustomOptionsDialogRenderer },
      )
      dialogRenderer(
        dialogKey = DockerSSHConnectionDialogKey,
        makeDialogEntity = SSHConnectionEntityFactory,
        render = { SSHConnectionDialogRenderer }
      )

      dockerView()

      registerContainerFSView()

      settings(dockerSettingsSection)
      gotoProviderFactory(dockerPullImageFactoryID, DockerPullImageFactory())

      actions(dockerActions())
      // Delete is registered on its own, by id, as a key-boundable action, in addition to the
      // action list above.
      registerKeyBoundableAction(DockerActionIds.Delete.id)

      reportedActions(dockerReportedActions)

      // Each schema type gets its own completion provider, supplied through a lambda.
      schemaCompletion(DockerImageName) { DockerImageCompletionProvider }
      schemaCompletion(DockerRunOptions) { DockerRunOptionsCompletionProvider }

      // The three run task types all use the Docker icon, and each one's configuration schema is
      // built from that task class's serializer.
      runTasks {
        task(DockerRunRunTask.TYPE) {
          icon = IconKeys.docker
          schemaBuilder { defineSchemaByClass(DockerRunRunTask.serializer()) }
        }
        task(DockerBuildRunTask.TYPE) {
          icon = IconKeys.docker
          schemaBuilder { defineSchemaByClass(DockerBuildRunTask.serializer()) }
        }
        task(DockerComposeUpTask.TYPE) {
          icon = IconKeys.docker
          schemaBuilder { defineSchemaByClass(DockerComposeUpTask.serializer()) }
        }
      }

      // Commands named forwardPorts are routed to a handler constructed with the plugin scope.
      shipCommandHandler("forwardPorts", PortForwardCommandHandler(pluginScope))

      // The getter is built with the supervisor reports and then invoked, and its result is
      // registered as an event log group under the main API kind.
      eventLogGroup(DockerSupervisorEventGroupGetter(DockerSupervisorReports)(), FusApiKind.Main)

      // The starter is built with the plugin scope and invoked inside the worker block.
      worker { DockerWorkerControllerStarter(pluginScope)() }

      dockerRunCurrentFile()
    }
  }
