package fleet.docker.frontend.containers

import dockerstub.DockerEngineStub
import fleet.docker.frontend.HostFixture
import fleet.docker.frontend.HostFixture.await
import fleet.docker.frontend.HostFixture.num
import fleet.host.HostApp
import fleet.host.Screen
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class ContainerFilesTest {
  private val engine = DockerEngineStub(0).start()
  private val dockerHost = "tcp://127.0.0.1:${engine.port}"

  @AfterEach
  fun stop() = engine.stop()

  private fun docker(vararg args: String) {
    val p = ProcessBuilder(listOf("docker") + args).inheritIO().apply { environment()["DOCKER_HOST"] = dockerHost }.start()
    check(p.waitFor() == 0)
  }

  /** Show Files in the row menu of a container of a built image. */
  private fun showFiles(): Screen {
    val dir = Files.createTempDirectory("context")
    Files.writeString(Files.createDirectories(dir.resolve("app")).resolve("main.py"), "")
    Files.writeString(dir.resolve("README.md"), "")
    Files.writeString(dir.resolve("Dockerfile"), "FROM alpine:3\n")
    docker("build", "-t", "built:1", dir.toString())
    docker("run", "-d", "built:1")
    val name = engine.containers.single().name
    val screen = HostFixture.boot()
    HostApp.environment["DOCKER_HOST"] = dockerHost
    val view = screen.await("open docker") { name in it }
    screen.command("menu ${view.num(name)}")
    screen.command("click Show Files")
    return screen
  }

  @Test
  fun `Show Files lists directories then files, and a directory opens`() {
    val screen = showFiles()
    val root = screen.await { "(app/)" in it }
    assertTrue(Regex("""\(app/\)\s+Dockerfile\s+README\.md""").containsMatchIn(root), root)
    val app = screen.await("click app/") { "main.py" in it }
    assertTrue("(..)" in app && "README.md" !in app, app)
  }

  @Test
  fun `a container removed meanwhile shows why as the placeholder`() {
    val screen = showFiles()
    screen.await { "(app/)" in it }
    docker("rm", "-f", engine.containers.single().id)
    screen.await("click app/") { "errorOutline" in it && "No such container" in it }
  }
}
