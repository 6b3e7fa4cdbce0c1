// Stand-in for the host editor's API (addresses, paths, results, file system calls).
package fleet.api

import fleet.common.topology.FileSystemApi
import java.nio.file.Path
import java.nio.file.Paths

/** A path on a host, kept as its components. */
data class ProtocolPath(val components: List<String>, val absolute: Boolean = true) {
  constructor(text: String) : this(text.split('/').filter { it.isNotEmpty() }, text.startsWith("/"))
  fun joinToString(): String = (if (absolute) "/" else "") + components.joinToString("/")
  fun toNio(): Path = Paths.get(joinToString())
  fun parent(): ProtocolPath? = if (components.isEmpty()) null else copy(components = components.dropLast(1))
  fun resolveChild(name: String): ProtocolPath = copy(components = components + name.split('/').filter { it.isNotEmpty() })
  val name: String get() = components.lastOrNull() ?: ""
  override fun toString() = joinToString()
}

data class FileAddress(val hostId: String, val path: ProtocolPath)

/** Success with a value, or failure with an error. */
sealed class RpcResult<out T, out E> {
  data class Success<T>(val value: T) : RpcResult<T, Nothing>()
  data class Failure<E>(val error: E) : RpcResult<Nothing, E>()
  inline fun <R> map(f: (T) -> R): RpcResult<R, E> = when (this) {
    is Success -> Success(f(value))
    is Failure -> this
  }
  inline fun onFailure(f: (E) -> Nothing): T = when (this) {
    is Success -> value
    is Failure -> f(error)
  }
  companion object {
    fun <T> success(value: T): RpcResult<T, Nothing> = Success(value)
    fun <E> failure(error: E): RpcResult<Nothing, E> = Failure(error)
  }
}

inline fun <T, E, R> RpcResult<T, E>.map(f: (T) -> R): RpcResult<R, E> = when (this) {
  is RpcResult.Success -> RpcResult.Success(f(value))
  is RpcResult.Failure -> this
}

inline fun <T, E, R> RpcResult<T, E>.andThen(f: (T) -> RpcResult<R, E>): RpcResult<R, E> = when (this) {
  is RpcResult.Success -> f(value)
  is RpcResult.Failure -> this
}

inline fun <T, E> RpcResult<T, E>.onFailure(f: (E) -> Nothing): T = when (this) {
  is RpcResult.Success -> value
  is RpcResult.Failure -> f(error)
}

suspend fun FileSystemApi.readFile(path: ProtocolPath): Result<ByteArray> = runCatching { read(path) }
suspend fun FileSystemApi.createFileThrowing(path: ProtocolPath, content: ByteArray) = write(path, content)
