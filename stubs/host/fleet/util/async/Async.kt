// Stand-in for the host editor's API (catching failures as results).
package fleet.util.async

inline fun <T> catching(f: () -> T): Result<T> = runCatching(f)
