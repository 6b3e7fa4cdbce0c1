// Stand-in for the host editor's API (split view).
package noria.ui.components.split

import noria.NoriaContext
import noria.impl.ui

enum class SplitDirection { VERTICAL, HORIZONTAL }
sealed class StretchPolicy { data class Ratio(val ratio: Float) : StretchPolicy() }
data class SplitState(val ratio: Float) {
  companion object { fun fromPolicy(policy: StretchPolicy) = SplitState((policy as StretchPolicy.Ratio).ratio) }
}

interface SplitScope : NoriaContext {
  fun first(body: NoriaContext.() -> Unit)
  fun second(body: NoriaContext.() -> Unit)
}

/**
 * Direction, stretch policy and split state are ignored. Both panes are simply nested under one
 * node.
 */
fun NoriaContext.splitView(direction: SplitDirection, stretchPolicy: StretchPolicy, splitState: noria.StateCell<SplitState>, body: SplitScope.() -> Unit) {
  ui().child("split", "", body)
}
