// Stand-in for the host editor's API (compose focus).
package androidx.compose.ui.focus

import androidx.compose.ui.Modifier

class FocusRequester
fun Modifier.focusRequester(requester: FocusRequester): Modifier = this
