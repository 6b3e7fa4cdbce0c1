/*
 * Drives settings, image and option completion, run-current-file and port forwarding through a
 * booted host. Each effect is checked where it lands: the host settings file, completion strings,
 * notifications or the forwarded-port list. Two tests point DOCKER_HOST at an in-memory engine
 * started for that test. They stop it in finally, so a failing assertion still shuts its HTTP
 * server down.
 */
package fleet.docker.frontend

import dockerstub.DockerEngineStub
import fleet.common.settings.SettingsFileLocation
import fleet.common.topology.Host
import fleet.docker.frontend.HostFixture.await
import fleet.docker.frontend.HostFixture.num
import fleet.host.HostApp
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SettingsCompletionPortsTest {
  /**
   * Gives null while the host settings file does not exist yet. The first test relies on that null
   * to show a rejected path was never saved.
   */
  private fun stored() = SettingsFileLocation.Host(Host.workspace.hostId).file.takeIf { it.exists() }?.readText()

  @Test
  fun `the executable setting detects docker, keeps a bad path unsaved, saves a good one and the default`() {
    val screen = HostFixture.boot()
    val docker = runBlocking { Host.workspace.exec(listOf("sh", "-c", "command -v docker")) }.stdout.trim()
    val view = screen.await("settings") { "Detected: $docker" in it }
    val input = view.num("<>")
    val bad = screen.command("type $input /nonexistent/docker")
    assertTrue("!!" in bad && stored() == null, bad)
    screen.command("type $input $docker")
    screen.await { stored()?.contains(docker) == true }
    // Clearing the input is expected to store the default "docker", which the next wait looks for
    // with its quotes.
    screen.command("type $input ")
    screen.await { stored()?.contains("\"docker\"") == true }
  }

  @Test
  fun `completion offers local images first, then registry matches, and run options from the token`() {
    val engine = DockerEngineStub().start()
    try {
      HostFixture.boot()
      HostApp.environment["DOCKER_HOST"] = "tcp://127.0.0.1:${engine.port}"
      runBlocking {
        // Afterwards alpine:3 is a local image and myrepo/alpine exists only in the engine's
        // pushed set. That split is what the two expected completions and their priorities 30 and
        // 0 depend on.
        for (c in listOf("pull alpine:3", "tag alpine:3 myrepo/alpine:3", "push myrepo/alpine:3", "rmi myrepo/alpine:3"))
          Host.workspace.exec(listOf("docker") + c.split(" "))
      }
      val images = fleet.host.completion("docker-run", "image", "alp")
      assertEquals(listOf("alpine:3", "myrepo/alpine"), images.map { it.substringBefore(" =") })
      assertTrue(images[0].contains("priority 30") && images[1].contains("priority 0"), images.toString())
      // With DOCKER_HOST pointing at port 1, image completion is expected to give an empty list
      // rather than fail.
      HostApp.environment["DOCKER_HOST"] = "tcp://127.0.0.1:1"
      assertEquals(emptyList<String>(), fleet.host.completion("docker-run", "image", "alp"))
    } finally { engine.stop() }
    // Option completion is checked after the engine stops, so it must not need one. Each item's
    // replacement text lies between "= " and " (".
    assertEquals(listOf("-it --name"), fleet.host.completion("docker-run", "runOptions", "-it --na").map { it.substringAfter("= ").substringBefore(" (") })
    assertTrue(fleet.host.completion("docker-run", "runOptions", "-d ").size > 30)
    assertTrue(fleet.host.completion("docker-run", "runOptions", "-i").any { it.contains("= -i (") })
    assertEquals(emptyList<String>(), fleet.host.completion("docker-run", "runOptions", "json:1"))
  }

  @Test
  fun `run current file hands a build or compose task, forwardPorts forwards and rejects bad params`() {
    val screen = HostFixture.boot()
    for (f in listOf("/w/Dockerfile", "/w/docker-compose.yml", "/w/README.md")) screen.command("runfile $f")
    HostApp.awaitIdle()
    assertEquals(listOf("Run: docker-build", "Run: docker-compose-up", "Run: nothing to run for /w/README.md"),
                 HostApp.notifications.map { it.substringBefore(" {") })
    assertEquals("result: ", screen.command("ship forwardPorts {\"ports\": \"[8080, 9090]\"}"))
    HostApp.awaitIdle()
    assertEquals(listOf("workspace:8080 -> localhost:8080", "workspace:9090 -> localhost:9090"), HostApp.forwardedPorts)
    for (bad in listOf("{\"ports\": \"oops\"}", "{}", "{\"ports\": 5}"))
      // A non-list string, a missing key and a number must all fail with the same
      // IllegalArgumentException message.
      assertTrue(screen.command("ship forwardPorts $bad").startsWith("error: java.lang.IllegalArgumentException: Cannot parse forwarded ports"), bad)
  }

  @Test
  fun `the worker forwards a running container's published port once`() {
    val engine = DockerEngineStub().start()
    try {
      HostFixture.boot()
      HostApp.environment["DOCKER_HOST"] = "tcp://127.0.0.1:${engine.port}"
      runBlocking { Host.workspace.exec(listOf("docker", "run", "-d", "-p", "8081:80", "alpine:3")) }
      val end = System.currentTimeMillis() + 15000
      while (HostApp.forwardedPorts.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(200)
      // Waits past the first forward, so that a second forward of the same port would show up as a
      // duplicate entry.
      Thread.sleep(2500)
      assertEquals(listOf("workspace:8081 -> localhost:8081"), HostApp.forwardedPorts)
    } finally { engine.stop() }
  }
}
