/*
 * Completes docker run options inside a config string value. The token being typed is cut from the
 * value, and a CliCompletionHelper built from the docker run option model proposes variants. Each
 * variant is sent through a channel flow as an item whose value is the untouched prefix plus the
 * variant.
 */
package fleet.docker.frontend.schema

import com.intellij.docker.agent.cli.model.CliCompletionHelper
import com.intellij.docker.agent.cli.model.DockerCliOptionsModelProvider
import com.intellij.docker.agent.cli.model.DockerRunCliValidator
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.asString
import fleet.schema.common.api.toConfigZipper
import fleet.schema.frontend.api.ConfigSchemaCompletionItem
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.builtins.serializer

object DockerRunOptionsCompletionProvider : ConfigSchemaCompletionProvider {
  override fun provideCompletion(location: ConfigSchemaLocation): Flow<ConfigSchemaCompletionItem> {
    val zip: ConfigZipper = location.zipper
    return channelFlow {
      // A value that isn't a string ends the flow with no items.
      val fullValue = zip.asString() ?: return@channelFlow

      // Complete after a trailing space, otherwise from the last "--" option (or the start)
      val toCompleteStart = if (fullValue.endsWith(' ')) {
        fullValue.length
      } else {
        // With no "--", lastIndexOf gives -1 and maxOf clamps it to 0. For "-it --na" the start is
        // 4, so "--na" is completed after the prefix "-it ".
        maxOf(fullValue.lastIndexOf("--"), 0)
      }
      val toComplete = fullValue.substring(toCompleteStart)

      val completionHelper = CliCompletionHelper(
        docker = DockerRunCliValidator(),
        provider = DockerCliOptionsModelProvider.getDockerRunOptions()
      )

      completionHelper.addCompletionVariants(fullValue, fullValue.length, toComplete) { _, text ->
        send(ConfigSchemaCompletionItem.build {
          isUnfinished = true
          presentableText = text
          (fullValue.substring(0, toCompleteStart) + text).toConfigZipper(String.serializer())
        })
      }
    }
  }
}
