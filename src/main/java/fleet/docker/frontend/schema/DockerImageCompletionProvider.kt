package fleet.docker.frontend.schema

import fleet.api.FileAddress
import fleet.api.RpcResult
import fleet.api.codeinsight.StandardProtocolIcons
import fleet.common.topology.Host
import fleet.docker.common.RawImage
import fleet.docker.common.dockerExecutor
import fleet.docker.common.dockerRawImagesList
import fleet.docker.frontend.images.search.DockerSearchService
import fleet.docker.protocol.DockerError
import fleet.schema.common.api.asString
import fleet.schema.common.api.toConfigZipper
import fleet.schema.frontend.api.ConfigSchemaCompletionItem
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import fleet.util.logging.KLoggers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.builtins.serializer

/**
 * Offers Docker image names while a config value is edited: first the images on the file's host,
 * then search results for the typed text, minus names already offered.
 */
object DockerImageCompletionProvider : ConfigSchemaCompletionProvider {
  private val logger = KLoggers.logger(DockerImageCompletionProvider::class)

  private suspend fun getLocalImageNames(fileAddress: FileAddress?): List<String> {
    // A missing file address or unknown host id leaves host null, so only a warning is logged and
    // no local images are offered.
    val host = fileAddress?.hostId?.let { Host.lookup(it) }
    if (host == null) {
      logger.warn { "Can't find host for $fileAddress" }
    }
    val executor = host?.dockerExecutor ?: return emptyList()
    // A Docker error is logged, and the early return gives an empty list, so search results can
    // still follow.
    return executor.dockerRawImagesList()
      .map { images -> images.map(RawImage::name) }
      .onFailure { error: DockerError ->
        logger.warn(RuntimeException(error.message), "Can't load local images for completion")
        return emptyList()
      }
  }

  override fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem> {
    val zip = location.zipper
    return flow {
      val localImages = getLocalImageNames(zip.correspondingFileAddress)
      localImages.forEach { image ->
        emit(image.toCompletionItem(true))
      }
      // With no string value at the cursor, only local images are offered.
      val prefix = zip.asString() ?: return@flow
      // Names are compared exactly, so a local "nginx" hides a search hit "nginx" but not
      // "nginx:latest".
      DockerSearchService().searchForCompletions(prefix).forEach { searchResult ->
        if (!localImages.contains(searchResult.image)) {
          emit(searchResult.image.toCompletionItem(false))
        }
      }
    }
  }

  private fun String.toCompletionItem(isLocal: Boolean) = ConfigSchemaCompletionItem.build {
    typeText = "image"
    icon = StandardProtocolIcons.Type
    // Local images get priority 30 and search results 0.
    priority = if (isLocal) 30 else 0
    toConfigZipper(String.serializer())
  }
}
