// Stand-in for the host editor's API (compose layouts). Layout scopes are NoriaContexts.
package androidx.compose.foundation.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import noria.NoriaContext
import noria.impl.ui

interface RowScope : NoriaContext {
  fun Modifier.weight(weight: Float): Modifier = this
}
interface ColumnScope : NoriaContext {
  fun Modifier.weight(weight: Float): Modifier = this
}
interface BoxScope : NoriaContext

object Arrangement {
  val End = "end"
  val SpaceBetween = "spaceBetween"
  fun spacedBy(space: Dp) = "spacedBy"
}

class PaddingValues(val start: Dp? = null, val top: Dp? = null, val end: Dp? = null, val bottom: Dp? = null)

fun NoriaContext.Column(
  modifier: Modifier = Modifier,
  fill: Boolean = false,
  jc: Boolean = false,
  actualColumn: Boolean = false,
  propagateMinConstraints: Boolean = false,
  content: ColumnScope.() -> Unit,
) { ui().child("column", "", content, modifier) }

fun NoriaContext.Row(
  modifier: Modifier = Modifier,
  verticalAlignment: Any? = null,
  horizontalArrangement: Any? = null,
  content: RowScope.() -> Unit,
) { ui().child("hrow", "", content, modifier) }

fun NoriaContext.Box(modifier: Modifier = Modifier, contentAlignment: Any? = null, content: BoxScope.() -> Unit) {
  ui().child("box", "", content, modifier)
}

/**
 * Adds nothing to the screen, unlike Compose, where a Spacer takes up the space its modifier
 * sizes.
 */
fun NoriaContext.Spacer(modifier: Modifier) {}

/**
 * These size and padding modifiers ignore their arguments, which Compose applies to layout.
 */
fun Modifier.fillMaxWidth(): Modifier = this
fun Modifier.fillMaxHeight(): Modifier = this
fun Modifier.height(height: Dp): Modifier = this
fun Modifier.width(width: Dp): Modifier = this
fun Modifier.size(width: Dp, height: Dp): Modifier = this
fun Modifier.widthIn(min: Dp? = null, max: Dp? = null): Modifier = this
fun Modifier.padding(all: Dp): Modifier = this
fun Modifier.padding(start: Dp? = null, top: Dp? = null, end: Dp? = null, bottom: Dp? = null): Modifier = this
