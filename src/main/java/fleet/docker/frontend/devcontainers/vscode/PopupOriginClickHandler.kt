/*
 * Builds a pointer handler that stores the release position, converted from pixels to dp with the
 * given density, as the popup origin.
 */
package fleet.docker.frontend.devcontainers.vscode

import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import noria.StateCell
import noria.ui.events.HandlerScope

fun PopupOriginClickHandler(popupOriginState: StateCell<DpOffset>, density: Density): HandlerScope.(PointerInputChange) -> Unit {
  return { release: PointerInputChange ->
    popupOriginState.update { density.toDpOffset(release.position) }
  }
}
