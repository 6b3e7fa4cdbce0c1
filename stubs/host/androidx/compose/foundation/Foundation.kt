// Stand-in for the host editor's API (compose foundation modifiers).
package androidx.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

class BorderStroke(val width: Dp, val color: Color)
class ScrollState
/**
 * Gives a new state on every call, where Compose's rememberScrollState keeps one state across
 * recompositions.
 */
fun rememberScrollState() = ScrollState()
fun Modifier.background(color: Color): Modifier = this
fun Modifier.focusGroup(): Modifier = this
fun Modifier.horizontalScroll(state: ScrollState): Modifier = this
