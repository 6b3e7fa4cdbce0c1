// Stand-in for the host editor's API (compose pointer input).
package androidx.compose.ui.input.pointer

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Offset

class PointerIcon private constructor() { companion object { val Default = PointerIcon() } }
fun Modifier.pointerHoverIcon(icon: PointerIcon): Modifier = this
class PointerInputChange(val position: Offset)

/** Runs [handler] when a click is released; the headless click is at the element's origin. */
fun Modifier.onPointerRelease(handler: noria.ui.events.HandlerScope.(PointerInputChange) -> Unit): Modifier =
  then(noria.impl.ClickElement { handler(PointerInputChange(Offset(0f, 0f))) })
