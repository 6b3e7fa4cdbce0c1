// Stand-in for the host editor's API (text styles and search matching).
package fleet.compose.theme.text

enum class NoriaParagraphStyle { multiline;  companion object { val multiline = NoriaParagraphStyle.multiline } }

object TextMatching {
  class Matcher(val query: String = "") { fun matches(text: String) = text.contains(query, ignoreCase = true) }
}
