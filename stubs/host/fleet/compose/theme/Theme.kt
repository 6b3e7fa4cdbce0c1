// Stand-in for the host editor's API (theme): colours and sizes are plain values.
package fleet.compose.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.keys.ThemeKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import noria.NoriaContext
import noria.impl.ui
import fleet.host.HostApp

class Theme { operator fun get(key: ThemeKeys): Color = Color.Gray }
fun getTheme() = Theme()
val NoriaContext.theme: Theme get() = Theme()
fun getDefaultPopupModifier(): Modifier = Modifier

/** Starts [block] once for this place of the render, in the plugin scope. */
fun NoriaContext.LaunchedBackgroundEffect(block: suspend CoroutineScope.() -> Unit) {
  ui().slot { HostApp.pluginScope.launch { block() } }
}

class Colors {
  val weak = Color.Gray
  val base = Base()
  class Base { val Border = Borders() }
  class Borders { operator fun get(key: BorderKey): Color = Color.Gray }
}
enum class BorderKey { Default }
object LocalColors { val current = Colors() }
object Alpha { const val Light = 0.5f }
object Space { val Kilo: Dp = 4.dp; val Mega: Dp = 8.dp }
object UiDimensions { object Width { val Thin: Dp = 1.dp } }
