/*
 * Reports whether a popup origin is set, checking only for null.
 */
package fleet.docker.frontend.devcontainers.vscode

import androidx.compose.ui.unit.DpOffset
import noria.ClosureContext

fun PopupOriginHasValue(lens: ClosureContext, origin: DpOffset?): Boolean {
  return origin != null
}
