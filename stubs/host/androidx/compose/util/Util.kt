// Stand-in for the host editor's API (compose list helpers).
package androidx.compose.ui.util

inline fun <T> List<T>.fastForEach(action: (T) -> Unit) { for (item in this) action(item) }
