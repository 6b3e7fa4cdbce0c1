/*
 * Turns a prefix into image search results by running `docker search` on a host picked by
 * findRandomHostForDockerOrThrow, with one JSON object per output line. A blank prefix makes no
 * call, and a failed command gives an empty list.
 */
package fleet.docker.frontend.images.search

import fleet.api.RpcResult
import fleet.docker.common.dockerExecutor
import fleet.docker.frontend.findRandomHostForDockerOrThrow
import kotlinx.serialization.json.jsonPrimitive

/** Searches the registry that the Docker host's daemon uses. */
class DockerSearchService {
  class SearchResult(val image: String, val description: String)

  suspend fun searchForCompletions(prefix: String): List<SearchResult> {
    if (prefix.isBlank()) return emptyList()
    val result = findRandomHostForDockerOrThrow().dockerExecutor.jsonLines(listOf("search", "--format", "{{json .}}", prefix))
    return (result as? RpcResult.Success)?.value.orEmpty().map {
      // A missing Name throws; a missing Description becomes an empty string.
      SearchResult(it["Name"]!!.jsonPrimitive.content, it["Description"]?.jsonPrimitive?.content ?: "")
    }
  }
}
