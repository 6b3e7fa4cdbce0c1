/*
 * Predicate that accepts a document only when its media type equals the one given at construction.
 */
package fleet.docker.frontend.devcontainers.vscode

import fleet.api.workspace.document.MediaType
import fleet.common.document.DocumentEntity
import fleet.common.document.mediaType

internal class DocumentMediaTypeMatcher(
  private val mediaType: MediaType
) : (DocumentEntity) -> Boolean {
  override fun invoke(document: DocumentEntity): Boolean {
    return document.mediaType == mediaType
  }
}
