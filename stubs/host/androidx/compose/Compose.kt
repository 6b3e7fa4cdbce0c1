// Stand-in for the host editor's API (the compose-style UI values: modifiers, units, colours, layouts).
// Modifiers, colours and dp are plain values with no effect on the headless screen.
package androidx.compose.ui

interface Modifier {
  val elements: List<Any> get() = emptyList()
  /**
   * Appends any value to a flat list; Compose's then takes a Modifier and chains it.
   */
  fun then(element: Any): Modifier = ModifierList(elements + element)
  companion object : Modifier
}

class ModifierList(override val elements: List<Any>) : Modifier

object Alignment {
  val CenterVertically = "centerVertically"
  val Center = "center"
}
