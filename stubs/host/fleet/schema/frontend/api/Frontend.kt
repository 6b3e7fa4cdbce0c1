// Stand-in for the host editor's API (schema completion and analysis daemons).
package fleet.schema.frontend.api

import fleet.api.codeinsight.StandardProtocolIcons
import fleet.kernel.plugins.ContributionScope
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.SchemaKey
import kotlinx.coroutines.flow.Flow

class ConfigSchemaLocation(val zipper: ConfigZipper)

class ConfigSchemaCompletionItem(
  val value: ConfigZipper, val typeText: String?, val icon: StandardProtocolIcons?, val priority: Int,
  val isUnfinished: Boolean, val presentableText: String?,
) {
  class Builder {
    var typeText: String? = null
    var icon: StandardProtocolIcons? = null
    var priority = 0
    var isUnfinished = false
    var presentableText: String? = null
  }
  companion object {
    fun build(body: Builder.() -> ConfigZipper): ConfigSchemaCompletionItem {
      val b = Builder(); val v = b.body()
      return ConfigSchemaCompletionItem(v, b.typeText, b.icon, b.priority, b.isUnfinished, b.presentableText)
    }
  }
}

interface ConfigSchemaCompletionProvider {
  fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem>
}

sealed class ConfigSchemaDaemon {
  class Highlight(val severity: Severity, val message: String) : ConfigSchemaDaemon() {
    enum class Severity { Error, Warning }
  }
}

fun ContributionScope.schemaCompletion(key: SchemaKey, provider: () -> ConfigSchemaCompletionProvider) =
  register("schemaCompletion", key to provider)
