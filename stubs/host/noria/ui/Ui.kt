// Stand-in for the host editor's API (noria modifiers on contexts).
package noria.ui

import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.impl.ui

fun NoriaContext.withModifier(modifier: Modifier, body: NoriaContext.() -> Unit) { ui().child("box", "", body, modifier) }
