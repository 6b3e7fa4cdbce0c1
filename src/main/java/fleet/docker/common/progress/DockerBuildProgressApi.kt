package fleet.docker.common.progress

import kotlinx.coroutines.channels.ReceiveChannel

/** Shows the output of an image build as it arrives. */
interface DockerBuildProgressApi {
  /**
   * Each string received is a piece of build output, shown under the title.
   */
  fun createBuildProgressEntity(outputChannel: ReceiveChannel<String>, title: String)

  /** The key under which the implementation is registered. */
  companion object
}
