/*
 * End-to-end tests of image actions in the Docker view, against a DockerEngineStub: Pull, Run and
 * Run With Custom Options, Push, Inspect, Copy and Delete. Before each test the host boots, the
 * view opens and alpine:3 is pulled through the Pull panel, so every test starts with that image.
 * typeInPull and menu find elements by the number num reads off the screen, and they read the
 * current screen before each lookup.
 */
package fleet.docker.frontend

import dockerstub.DockerEngineStub
import fleet.docker.frontend.HostFixture.await
import fleet.docker.frontend.HostFixture.num
import fleet.host.HostApp
import fleet.host.Screen
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ImagesTest {
  private val engine = DockerEngineStub().start()
  private lateinit var screen: Screen

  @BeforeEach fun boot() {
    screen = HostFixture.boot()
    HostApp.environment["DOCKER_HOST"] = "tcp://127.0.0.1:${engine.port}"
    screen.await("open docker") { "(Pull)" in it }
    // Types alpine:3 into the Pull panel and submits its input.
    screen.command("submit ${typeInPull("alpine:3").num("placeholder: Image to pull")}")
    screen.await { "alpine:3" in it }
  }
  @AfterEach fun stop() = engine.stop()

  /** Opens the Pull panel and types [name] into it; gives the screen then. */
  private fun typeInPull(name: String): String {
    screen.command("click ${screen.command("screen").num("(Pull)")}")
    return screen.command("type ${screen.command("screen").num("placeholder: Image to pull")} $name")
  }

  private fun menu(row: String, item: String): String {
    // Opens the row's menu and clicks the item printed as "(item)".
    screen.command("menu ${screen.command("screen").num(row)}").let { screen.command("click ${it.num("($item)")}") }
    return screen.command("screen")
  }

  @Test
  fun `Pull offers the typed name and pulls it into the Images group, a bad name is a notification`() {
    val pulled = screen.command("click ${typeInPull("busybox:1").num("(Pull busybox:1)")}")
    // Choosing the item closes the goto popup.
    assertTrue("popup: Goto" !in pulled, pulled)
    screen.await { Regex("row\\n\\s+busybox:1").containsMatchIn(it) }
    assertTrue(engine.images.any { "busybox:1" in it.tags })
    screen.command("click ${typeInPull("Bad:Name").num("(Pull Bad:Name)")}")
    // The engine rejects an uppercase name; the daemon's message follows "Pull failed", and only
    // alpine and busybox remain.
    screen.await { "Pull failed: invalid reference format: repository name must be lowercase" in HostApp.notifications }
    assertEquals(2, engine.images.size)
  }

  @Test
  fun `Run starts a container and opens its log, custom options split on spaces, a cancelled dialog runs nothing`() {
    val view = screen.command("click ${screen.command("screen").num("alpine:3")}")
    screen.command("click ${view.num("{run}")}")
    screen.await { "tab: Logs: " in it }
    assertEquals(1, engine.containers.size)
    screen.command("tab 0")
    // The custom-options dialog is prefilled with -d; cancelling it starts no container.
    menu("alpine:3", "Run With Custom Options").let { assertTrue("<-d>" in it, it) }
    screen.command("cancel")
    assertEquals(1, engine.containers.size)
    val dialog = menu("alpine:3", "Run With Custom Options")
    // The double space must not yield an empty option, and -p 8080:80 must map the container's
    // 80/tcp to 8080.
    screen.command("type ${dialog.num("<-d>")} -d  -p 8080:80 --name web")
    screen.command("confirm")
    screen.await { "tab: Logs: web" in it }
    assertEquals(mapOf("80/tcp" to 8080), engine.containers.single { it.name == "web" }.ports)
  }

  @Test
  fun `Push tags and pushes, Inspect shows the JSON, Copy copies the name, Delete asks then deletes`() {
    val dialog = menu("alpine:3", "Push")
    // The Push dialog is prefilled with the image's own name.
    assertTrue("Push image" in dialog && "<alpine:3>" in dialog, dialog)
    screen.command("type ${dialog.num("<alpine:3>")} myrepo/alpine:3")
    screen.command("confirm")
    screen.await { "myrepo/alpine:3" in it }
    assertTrue("myrepo/alpine:3" in engine.registry)
    // Push output reaches the host's progress.
    assertTrue(HostApp.progress.any { it.startsWith("Pushing myrepo/alpine:3…") })
    menu("myrepo/alpine:3", "Inspect").let { assertTrue("tab: Inspect myrepo/alpine:3" in it && "\"RepoTags\"" in it, it) }
    screen.command("tab 0")
    screen.command("click ${screen.command("screen").num("myrepo/alpine:3")}")
    // Copy works both by action id and by name, and each adds one clipboard entry.
    screen.command("action docker.copy")
    assertEquals(listOf("myrepo/alpine:3"), HostApp.clipboard)
    screen.command("action Copy")
    assertEquals(listOf("myrepo/alpine:3", "myrepo/alpine:3"), HostApp.clipboard)
    // docker.delete asks first; confirming removes only the pushed tag, leaving one image tagged
    // alpine:3.
    screen.command("action docker.delete").let { screen.command("click ${it.num("(Delete)")}") }
    screen.await { "myrepo/alpine:3" !in it }
    assertEquals(listOf(listOf("alpine:3")), engine.images.map { it.tags })
  }
}
