/*
 * Registers a build progress API whose entity is a text tab titled with the build title. The tab's
 * content lambda reads a StringBuffer that a saga fills from the output channel, so the tab shows
 * the title followed by whatever output has arrived.
 */
package fleet.docker.frontend.progress

import fleet.common.topology.registerApi
import fleet.docker.common.progress.DockerBuildProgressApi
import fleet.frontend.editor.openTextTab
import fleet.kernel.saga
import fleet.kernel.plugins.ContributionScope
import kotlinx.coroutines.channels.ReceiveChannel


/** Registers the build progress: a tab that shows the build output as it arrives. */
fun ContributionScope.dockerBuildProgress() = registerApi(DockerBuildProgressApi, object : DockerBuildProgressApi {
  override fun createBuildProgressEntity(outputChannel: ReceiveChannel<String>, title: String) {
    val output = StringBuffer()
    openTextTab(title) { "$title\n$output" }
    // ANSI color sequences (ESC, "[", digits or semicolons, "m") are stripped before appending;
    // the loop ends when the channel closes.
    saga { for (text in outputChannel) output.append(text.replace(Regex("\u001b\\[[0-9;]*m"), "")) }
  }
})
