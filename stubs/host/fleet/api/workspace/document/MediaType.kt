// Stand-in for the host editor's API (document media types).
package fleet.api.workspace.document

data class MediaType(val name: String) {
  companion object {
    val JSON = MediaType("application/json")
    val TEXT = MediaType("text/plain")
    fun forFileName(name: String) = if (name.endsWith(".json")) JSON else TEXT
  }
}
