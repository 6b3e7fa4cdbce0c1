/*
 * Adds a view that browses one container's directories. The view argument names the host, the
 * container and the path, and each listing comes from `docker cp CONTAINER:PATH -`. That tar
 * output is read header by header to find the entries directly under the path. Clicking a
 * directory or .. computes a new path and lists it again in a saga, replacing the state cell's
 * location-and-listing pair.
 */
package fleet.docker.frontend.containers.fsview

import fleet.api.RpcResult
import fleet.api.map
import fleet.common.topology.Host
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.UiText
import fleet.docker.common.DockerContainer
import fleet.docker.common.dockerExecutor
import fleet.docker.protocol.DockerError
import fleet.frontend.icons.IconKeys
import fleet.frontend.navigation.findViewType
import fleet.frontend.navigation.viewType
import fleet.frontend.ui.layout.defaultTabPlaceholder
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.saga
import fleet.navigation.common.api.ViewTypeId
import kotlinx.serialization.Serializable
import noria.StateCell

/** What a files view shows: a directory [path] of a container on a host. */
@Serializable
data class ContainerFiles(val hostId: String, val containerId: String, val path: String = "/")

private val ContainerFilesViewType = ViewTypeId<ContainerFiles>("docker-container-files")

/** Registers the view of a container's files. */
fun ContributionScope.registerContainerFSView() {
  viewType(ContainerFilesViewType, ContainerFiles.serializer()) {
    displayName = "Container files"
    Open { context ->
      val shown = StateCell(context.argument to listFiles(context.argument))
      View(context.argument) {
        Renderer {
          val (at, listing) = shown.value
          // The new listing is fetched in a saga; the old pair stays shown until the new one is
          // stored.
          fun go(path: String) { saga { val next = at.copy(path = path); shown.value = next to listFiles(next) } }
          when (listing) {
            is RpcResult.Failure -> defaultTabPlaceholder(IconKeys.errorOutline, "Container files", listing.error.message)
            is RpcResult.Success -> {
              UiText("${at.containerId.take(12)}:${at.path}")
              // Goes to the parent path: for example, /usr/lib/ gives /usr, and /usr gives /
              // through ifEmpty.
              if (at.path != "/") Button("..") { go(at.path.trimEnd('/').substringBeforeLast('/').ifEmpty { "/" }) }
              listing.value.forEach { name ->
                if (name.endsWith("/")) Button(name) { go(at.path.trimEnd('/') + "/" + name.trimEnd('/')) } else UiText(name)
              }
            }
          }
        }
      }
    }
  }
}

/** Opens the files view of [container]. */
suspend fun showContainerFiles(host: Host, container: DockerContainer): RpcResult<Unit, DockerError> =
  RpcResult.success(findViewType(ContainerFilesViewType).openView(ContainerFiles(host.hostId, container.id)))

/** The entries directly under the path, from the tar of `docker cp`: directories (with `/`) first. */
private suspend fun listFiles(at: ContainerFiles): RpcResult<List<String>, DockerError> =
  requireNotNull(Host.lookup(at.hostId)).dockerExecutor.runBytes(listOf("cp", "${at.containerId}:${at.path}", "-")).map { tar ->
    val base = at.path.trim('/').substringAfterLast('/')
    // A sorted map, so names come out in order. The value is true when the name is a directory.
    val entries = sortedMapOf<String, Boolean>()
    var off = 0
    // Stops at the end of the bytes or at a header block starting with zero, as in the
    // end-of-archive blocks.
    while (off + 512 <= tar.size && tar[off] != 0.toByte()) {
      fun field(from: Int, len: Int) = String(tar, off + from, len).substringBefore('\u0000')
      // The size field is octal; for example, '00000001750' is 1000 bytes.
      val size = field(124, 12).trim().toInt(8)
      val type = tar[off + 156].toInt().toChar()
      // A non-empty ustar prefix field is joined before the name with a slash, and a leading ./ or
      // / is removed.
      val name = (field(345, 155).let { if (it.isEmpty()) it else "$it/" } + field(0, 100)).removePrefix("./").trimStart('/')
      // Entries are named after the path's last component, so that component is stripped. For
      // /etc/ssh, the entry ssh/sshd_config gives sshd_config. For /, the base is empty and names
      // are used as they are. Entries not under the base give null.
      val rest = if (base.isEmpty()) name else name.removePrefix(base).takeIf { it.startsWith("/") }?.drop(1)
      // Types x and g are pax extended headers, not files. The base entry itself leaves an empty
      // rest and is skipped.
      if (type != 'x' && type != 'g' && !rest.isNullOrEmpty() && rest != "/") {
        val first = rest.substringBefore('/')
        // A name is a directory when any entry marks it type 5 or lies below it; for example,
        // lib/x/y makes lib a directory.
        entries[first] = (entries[first] ?: false) || type == '5' || rest.trimEnd('/').contains('/')
      }
      // Skips the header and the data rounded up to 512 bytes; for example, size 1000 advances by
      // 1536.
      off += 512 + (size + 511) / 512 * 512
    }
    entries.filterValues { it }.keys.map { "$it/" } + entries.filterValues { !it }.keys
  }
