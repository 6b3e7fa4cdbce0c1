// Stand-in for the host editor's API (setting names in the settings view).
package fleet.plugins.misc.frontend.settings

import fleet.compose.theme.text.TextMatching
import noria.NoriaContext
import noria.impl.ui

fun NoriaContext.renderName(name: String, matcher: TextMatching.Matcher) { ui().add("text", name) }
