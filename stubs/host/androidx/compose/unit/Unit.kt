// Stand-in for the host editor's API (compose units).
package androidx.compose.ui.unit

data class Dp(val value: Float)
val Int.dp: Dp get() = Dp(toFloat())
data class DpOffset(val x: Dp, val y: Dp)
data class Offset(val x: Float, val y: Float)

class Density(val density: Float = 1f) {
  fun toDpOffset(offset: Offset) = DpOffset(Dp(offset.x / density), Dp(offset.y / density))
}
