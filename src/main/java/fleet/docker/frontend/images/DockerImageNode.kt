/*
 * Shows a Docker engine's images as a tree group and gives each image a Run control and a
 * right-click menu. renderDockerImagesGroup passes renderDockerNodesGroup the engine's image list,
 * a node builder, an optional Pull button and the image name as the key. dockerImageNode finds the
 * engine that owns an image and connects both the Run control and the menu to it. Both run paths
 * go through runImageAndShowContainerLogs, which starts a container, selects it in the shared tree
 * state and opens its logs. The custom-run and push dialogs each create a new dialog entity before
 * they are shown.
 */
package fleet.docker.frontend.images

import androidx.compose.runtime.Composable

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists

import fleet.api.RpcResult
import fleet.api.andThen
import fleet.api.map
import fleet.common.withProgress
import fleet.compose.foundation.layout.DialogFocusPolicy
import fleet.compose.theme.components.Button
import fleet.docker.common.DockerEngine
import fleet.docker.common.DockerImage
import fleet.docker.common.dockerExecutor
import fleet.docker.common.runningOnHost
import fleet.docker.common.runImage
import fleet.docker.common.inspectImage
import fleet.docker.common.deleteImage
import fleet.docker.frontend.DockerViewEntity
import fleet.docker.frontend.dockerEngineDataKey
import fleet.docker.frontend.containers.DOCKER_CONTAINERS_ROOT_KEY
import fleet.docker.frontend.containers.showLogs
import fleet.docker.frontend.utils.DockerActionIds
import fleet.docker.frontend.utils.DockerMenuItem
import fleet.docker.frontend.utils.DockerNodeControlAction
import fleet.docker.frontend.utils.InspectAction
import fleet.docker.frontend.utils.asDockerNode
import fleet.docker.frontend.utils.imageDeleteAction
import fleet.docker.frontend.utils.renderDockerNodesGroup
import fleet.docker.protocol.DockerError
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.CloseOn
import fleet.frontend.layout.lastFocusedWindowLayout
import fleet.frontend.layout.showDialog
import fleet.frontend.ui.gotoPanel.performGotoPanelAction
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import fleet.kernel.plugins.PluginScope
import fleet.util.enumSetOf

import noria.NoriaContext
import noria.StateCell
import noria.model.components.TreePath
import noria.model.components.TreeState
import noria.model.components.select
import noria.ui.components.createTextInputData
import noria.ui.components.tree.TreeItem

const val DOCKER_IMAGES_ROOT_KEY = "docker.images.root"

@Composable
fun NoriaContext.renderDockerImagesGroup(
  pluginScope: PluginScope,
  view: DockerViewEntity,
  engine: DockerEngine,
) {
  renderDockerNodesGroup(
    DOCKER_IMAGES_ROOT_KEY,
    view,
    "Images",
    engine::images,
    { image, treeState -> dockerImageNode(image, treeState) },
    {
      // The Pull button appears only when exactly one DockerEngine exists, because singleOrNull
      // gives null for zero or several engines. The action context gets that single engine, not
      // the engine parameter, which this lambda variable hides.
      DockerEngine.all().singleOrNull()?.let { engine ->
        Button(text = "Pull") {
          performGotoPanelAction(listOf(dockerPullImageFactoryID), pluginScope, actionContext.put(dockerEngineDataKey, engine))
        }
      }
    },
    { image -> image.name },
  )
}

private fun dockerImageNode(
  image: DockerImage,
  treeState: StateCell<TreeState>,
): TreeItem<DockerImage> {
  // Finds the engine whose imagesAttr refers to this image. first() throws if no engine does.
  val engine = entities(DockerEngine.imagesAttr, image).first()

  return image.asDockerNode(
    treeState,
    {
      rightClickActions(treeState, image, engine)
    },
    {
      listOf(DockerNodeControlAction(IconKeys.run, "Run") {
        engine.runImageAndShowContainerLogs(treeState, image.id)
      })
    },
  )
}

/**
 * On success, the result is mapped to Unit, so callers only see success or a DockerError.
 */
private suspend fun DockerEngine.runImageAndShowContainerLogs(treeState: StateCell<TreeState>, id: String, vararg args: String): RpcResult<Unit, DockerError> {
  return runningOnHost.dockerExecutor
    .runImage(id, args.toList())
    .andThen { containerId ->
      // The container shows up in the model only after the run command has returned
      val container = waitForNotNull {
        containers.firstOrNull { it.id == containerId }
      }
      // Builds the path from the new container up to the containers root, so the selection moves
      // from the image to the container it started.
      treeState.update { state ->
        state.select(TreePath(container, TreePath(DOCKER_CONTAINERS_ROOT_KEY, null)))
      }

      container.showLogs(runningOnHost)
    }
    .map { }
}

@Composable
private fun NoriaContext.rightClickActions(
    treeState: StateCell<TreeState>,
    image: DockerImage,
    engine: DockerEngine,
): List<DockerMenuItem> {
  val executor = engine.dockerExecutor
  return listOf(
    DockerMenuItem.Action(DockerActionIds.RunWithCustomOptions.id, "Run With Custom Options", IconKeys.run) {
      // The entity is created inside change with the input already set to "-d", so the dialog
      // opens with that value.
      val dialogData = change {
        DockerRunWithCustomOptionsDialogEntity.new {
          it[DockerRunWithCustomOptionsDialogEntity.customOptionsInputAttr] = createTextInputData("-d")
        }
      }

      val args = lastFocusedWindowLayout().showDialog(
        DockerRunWithCustomOptionsDialogKey,
        dialogData,
        enumSetOf(CloseOn.CLICK_OUTSIDE, CloseOn.CANCEL),
        DialogFocusPolicy.MODAL,
      ) {
        // When the callback's flag is false and the entity still exists, the typed text is
        // returned. Otherwise null ends the action with success and starts nothing.
        if (!it && dialogData.exists()) {
          dialogData.customOptionsTextInput.content
        }
        else {
          null
        }
      } ?: return@Action RpcResult.success(Unit)

      engine.runImageAndShowContainerLogs(
        treeState,
        image.id,
        *args.split(" ").filter { it.isNotBlank() }.map { it.trim() }.toTypedArray(),
      )
    },
    DockerMenuItem.Separator,
    DockerMenuItem.Action(DockerActionIds.Push.id, "Push") {
      val dialogData = change {
        DockerPushImageDialogEntity.new {
          it[DockerPushImageDialogEntity.imageAttr] = image
          it[DockerPushImageDialogEntity.nameTextInputAttr] = createTextInputData(image.name)
        }
      }

      // Uses the same close handling as the run dialog. The returned text is the push target and
      // starts as the image's current name.
      val name = lastFocusedWindowLayout().showDialog(
        DockerPushImageDialogKey,
        dialogData,
        enumSetOf(CloseOn.CLICK_OUTSIDE, CloseOn.CANCEL),
        DialogFocusPolicy.MODAL,
      ) {
        if (!it && dialogData.exists()) {
          dialogData.nameTextInput.content
        }
        else {
          null
        }
      } ?: return@Action RpcResult.success(Unit)

      // The progress title shows the name being pushed, which may differ from image.name.
      withProgress("Pushing $name…") {
        executor.pushImageWithProgress(image, name)
      }
    },
    InspectAction(image.name) {
      executor.inspectImage(image.id)
    },
    DockerMenuItem.Separator,
    imageDeleteAction(image.name) {
      // Deletes by image name, while inspect and run use image.id.
      executor.deleteImage(image.name)
    },
  )
}
