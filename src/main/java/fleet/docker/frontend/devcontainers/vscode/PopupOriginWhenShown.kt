/*
 * Keeps the origin while the popup is shown and clears it otherwise.
 */
package fleet.docker.frontend.devcontainers.vscode

import androidx.compose.ui.unit.DpOffset

fun PopupOriginWhenShown(origin: DpOffset?, newShown: Boolean): DpOffset? {
  return if (newShown) origin else null
}
