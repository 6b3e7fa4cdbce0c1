// Stand-in for the host editor's API (progress spinner).
package fleet.compose.theme.components.progressIndicators

import noria.NoriaContext
import noria.impl.ui

fun NoriaContext.ProgressSpinner() { ui().add("spinner") }
