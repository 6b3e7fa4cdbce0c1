/*
 * Supplies tooltip content that renders the single label "Username" in the given Noria context.
 */
package fleet.docker.frontend.ssh

import fleet.compose.theme.components.UiText

import noria.NoriaContext

object UsernameTooltipContent : (NoriaContext) -> Unit {
  override fun invoke(tooltip: NoriaContext) {
    tooltip.run {
      UiText("Username")
    }
  }
}
