/*
 * Rebuilds a document's dev-container gutter markup inside one durable change: it deletes every
 * earlier markup of this type, then adds one whose gutter holds the widget.
 */
package fleet.docker.frontend.devcontainers.vscode

import andel.intervals.Intervals
import com.jetbrains.rhizomedb.entities
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.getTimestamp
import fleet.frontend.document.DocumentMarkupEntity
import fleet.kernel.change
import fleet.rpc.client.durable

suspend fun refreshDevContainerGutter(document: DocumentEntity) {
  durable {
    change {
      // drop any gutter markup left from a previous run before adding a fresh one
      entities(DocumentComponentEntity.documentAttr, document)
        .filterIsInstance<DevContainerGutterMarkupEntity>()
        .forEach { delete(it) }

      new(DevContainerGutterMarkupEntity) {
        it[DocumentComponentEntity.documentAttr] = document
        it[DocumentMarkupEntity.debugNameAttr] = "dev containers gutter"
        it[DocumentMarkupEntity.layerAttr] = 75
        // The widget sits on an empty interval at offset 0, stamped with the document's current
        // timestamp so it matches this document state.
        it[DocumentMarkupEntity.gutterWidgetsAttr] =
          Intervals.fromSingle(
            0L,
            0L,
            document.getTimestamp(),
            DockerVSCodeDevcontainerWidget,
            true,
            true,
          )
      }
    }
  }
}
