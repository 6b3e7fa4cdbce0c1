/*
 * Starts the Docker worker controller under the plugin scope, from a coroutine.
 */
package fleet.docker.frontend

import fleet.kernel.plugins.PluginScope

class DockerWorkerControllerStarter(private val pluginScope: PluginScope) {

  internal suspend operator fun invoke() {
    dockerWorkerController(pluginScope)
  }
}
