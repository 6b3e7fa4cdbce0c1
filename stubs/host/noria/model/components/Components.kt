// Stand-in for the host editor's API (noria component models: text input data, tree state).
package noria.model.components

data class TextInputData(val content: String) {
  val editor get() = Editor(Document(Text(content.length.toLong())))
  class Editor(val document: Document)
  class Document(val text: Text)
  class Text(val charCount: Long)
}

data class TreePath(val key: Any, val parent: TreePath?)

data class TreeState(
  val expansions: Set<TreePath> = emptySet(),
  val cursor: TreePath? = null,
  val selection: Set<TreePath> = emptySet(),
)

fun TreeState.select(path: TreePath) = copy(cursor = path, selection = setOf(path))
