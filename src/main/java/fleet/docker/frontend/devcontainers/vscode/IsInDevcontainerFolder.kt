/*
 * Predicate that is true when any directory above the document's file is named .devcontainer, at
 * any depth. Documents without a file address give false.
 */
package fleet.docker.frontend.devcontainers.vscode

import fleet.common.document.DocumentEntity
import fleet.common.document.locationFileAddress

internal object IsInDevcontainerFolder : (DocumentEntity) -> Boolean {
  override fun invoke(document: DocumentEntity): Boolean {
    return document
             .locationFileAddress
             ?.path
             ?.parent()
             ?.components
             ?.contains(".devcontainer") ?: false
  }
}
