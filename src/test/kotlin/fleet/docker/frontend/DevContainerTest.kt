/*
 * End-to-end checks of running a dev container locally against a stubbed Docker engine. Each test
 * writes devcontainer.json, opens it, clicks its single gutter widget and picks Run locally. It
 * then inspects the stub's images and containers or the host's notifications.
 */
package fleet.docker.frontend

import dockerstub.DockerEngineStub
import fleet.docker.frontend.HostFixture.await
import fleet.host.HostApp
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class DevContainerTest {
  private val engine = DockerEngineStub(0).start()
  /**
   * DOCKER_HOST is pointed at the stub after boot, so the plugin's Docker calls reach it.
   */
  private val screen = HostFixture.boot().also { HostApp.environment["DOCKER_HOST"] = "tcp://127.0.0.1:${engine.port}" }
  private val folder = File(HostApp.workspaceRoot.toFile(), "proj/.devcontainer").apply { mkdirs() }

  @AfterEach
  fun stop() = engine.stop()

  private fun runLocally(json: String) {
    val file = File(folder, "devcontainer.json").apply { writeText(json) }
    // The document is opened twice, and only the second screen is checked for exactly one gutter
    // widget.
    screen.command("doc $file")
    val doc = screen.command("doc $file")
    assertTrue("gutter widgets: 1" in doc, doc)
    assertTrue("Run via SSH" in screen.command("click 1"))
    screen.command("click Run locally")
  }

  @Test
  fun `Run locally builds the image and runs a container`() {
    runLocally("""{"image": "alpine:3"}""")
    screen.await { engine.containers.isNotEmpty() }
    val image = engine.images.single()
    assertEquals(listOf("devcontainer-proj:latest"), image.tags)
    // The generated Dockerfile travels in the build context under the workspace path, with a
    // suffix after "Dockerfile.devcontainer-".
    val dockerfile = image.files.single { it.name.startsWith("workspaces/proj/Dockerfile.devcontainer-") }
    assertEquals("FROM alpine:3\nCOPY . /workspaces/proj", String(dockerfile.bytes))
    assertTrue(engine.containers.single().let { it.imageId == image.id && it.state == "running" })
    // No generated file may be left beside devcontainer.json.
    assertEquals(listOf("devcontainer.json"), folder.list()!!.toList())
  }

  @Test
  fun `neither image nor Dockerfile is a notification`() {
    runLocally("{}")
    // An empty config has neither image nor Dockerfile, so a notification is shown and no image is
    // built.
    screen.await { "Dev container failed: Any build argument not specified" in HostApp.notifications }
    assertTrue(engine.images.isEmpty())
  }
}
