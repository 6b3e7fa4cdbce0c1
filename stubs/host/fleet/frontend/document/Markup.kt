// Stand-in for the host editor's API (document markup with gutter widgets).
package fleet.frontend.document

import andel.intervals.Intervals
import com.jetbrains.rhizomedb.Mixin
import fleet.common.document.DocumentComponentEntity

interface DocumentMarkupEntity : DocumentComponentEntity {
  companion object : Mixin<DocumentMarkupEntity>("DocumentMarkup") {
    val debugNameAttr = required<String>("debugName")
    val layerAttr = required<Int>("layer")
    val gutterWidgetsAttr = required<Intervals<Any>>("gutterWidgets")
  }
}

/** Runs [handler] for each document opened that all [matchers] accept. */
fun fleet.kernel.plugins.ContributionScope.documentHandler(vararg matchers: (fleet.common.document.DocumentEntity) -> Boolean,
                                                           handler: suspend (fleet.common.document.DocumentEntity) -> Unit) =
  register("documentHandler", matchers.toList() to handler)

/** Draws gutter widgets of the class [widget] in the documents' gutters. */
fun <W : Any> fleet.kernel.plugins.ContributionScope.gutterWidgetRenderer(
  widget: kotlin.reflect.KClass<W>,
  render: noria.NoriaContext.(W, Long, fleet.util.openmap.BoundedOpenMap<noria.ui.components.editor.EditorData, Any>) -> Unit,
) = register("gutterWidgetRenderer", widget to render)
