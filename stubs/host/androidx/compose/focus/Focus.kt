// Stand-in for the host editor's API (compose focus).
package androidx.compose.ui.focus

import androidx.compose.ui.Modifier

/** The element that a requester was last rendered on. */
class FocusRequester { var node: noria.impl.Node? = null }
fun Modifier.focusRequester(requester: FocusRequester): Modifier = then(noria.impl.FocusElement(requester))
