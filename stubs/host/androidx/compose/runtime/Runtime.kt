// Stand-in for the host editor's API (compose runtime markers).
package androidx.compose.runtime

annotation class Composable

/**
 * Runs calculation on every call, where Compose's remember keeps the first result across
 * recompositions.
 */
inline fun <T> remember(calculation: () -> T): T = calculation()
