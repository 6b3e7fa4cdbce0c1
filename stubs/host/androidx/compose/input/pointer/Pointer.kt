// Stand-in for the host editor's API (compose pointer input).
package androidx.compose.ui.input.pointer

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Offset

class PointerIcon private constructor() { companion object { val Default = PointerIcon() } }
fun Modifier.pointerHoverIcon(icon: PointerIcon): Modifier = this
class PointerInputChange(val position: Offset)
