// Stand-in for the host editor's API (completion icons).
package fleet.api.codeinsight

enum class StandardProtocolIcons { Type, Keyword, File }
