// Stand-in for the host editor's API (compose colours).
package androidx.compose.ui.graphics

data class Color(val red: Float, val green: Float, val blue: Float, val alpha: Float = 1f) {
  fun copy(alpha: Float): Color = Color(red, green, blue, alpha)
  companion object {
    val Red = Color(1f, 0f, 0f)
    val Black = Color(0f, 0f, 0f)
    val Gray = Color(0.5f, 0.5f, 0.5f)
    val White = Color(1f, 1f, 1f)
  }
}

/**
 * Gives the background for any alpha below 1, where Compose blends the two colours.
 */
fun Color.compositeOver(background: Color): Color = if (alpha >= 1f) this else background
