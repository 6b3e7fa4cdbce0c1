/*
 * Forwards the widget, offset and editor data unchanged to render, so callers can use this
 * gutter-renderer signature.
 */
package fleet.docker.frontend.devcontainers.vscode

import fleet.util.openmap.BoundedOpenMap
import noria.NoriaContext
import noria.ui.components.editor.EditorData

internal fun NoriaContext.DevContainerGutterWidgetRenderer(
    widget: DockerVSCodeDevcontainerWidget,
    offset: Long,
    editorData: BoundedOpenMap<EditorData, Any>,
) {
  render(widget, offset, editorData)
}
