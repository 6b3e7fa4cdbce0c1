// Stand-in for the host editor's API (theme keys).
package fleet.compose.theme.keys

enum class TextStyleKeys { header2, defaultSemiBold, defaultMultiline }
enum class ThemeKeys { islandBackground }
