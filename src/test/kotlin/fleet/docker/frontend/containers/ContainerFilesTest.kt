/*
 * Tests the container file browser end to end. A helper builds an image from a generated context
 * and runs it against this instance's engine, then opens Show Files from the container's row menu.
 * The tests click into directories, or remove the container underneath the open view. JUnit
 * creates a new instance for each test, so each test gets its own engine, and that engine is
 * stopped after the test.
 */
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
    // Runs the docker CLI as a child process with DOCKER_HOST set only in its environment. A
    // non-zero exit fails the check.
    val p = ProcessBuilder(listOf("docker") + args).inheritIO().apply { environment()["DOCKER_HOST"] = dockerHost }.start()
    check(p.waitFor() == 0)
  }

  /** Show Files in the row menu of a container of an image built with COPY of a file and of a directory. */
  private fun showFiles(): Screen {
    val dir = Files.createTempDirectory("context")
    Files.writeString(Files.createDirectories(dir.resolve("data")).resolve("a.txt"), "")
    Files.writeString(dir.resolve("data/b.txt"), "")
    Files.writeString(dir.resolve("hello.txt"), "")
    Files.writeString(dir.resolve("Dockerfile"), "FROM scratch\nCOPY hello.txt /srv/hello.txt\nCOPY data /srv/data\n")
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
    val root = screen.await { "(srv/)" in it }
    // Only COPY destinations may show at the root. The build context's own Dockerfile and
    // hello.txt must not.
    assertTrue("Dockerfile" !in root && "hello.txt" !in root, root)
    val srv = screen.await("click srv/") { "hello.txt" in it }
    // Expects the parent link first, then the data/ directory with its element number, then the
    // file hello.txt.
    assertTrue(Regex("""\(\.\.\)\s+\[\d+] \(data/\)\s+hello\.txt""").containsMatchIn(srv), srv)
  }

  @Test
  fun `a container removed meanwhile shows why as the placeholder`() {
    val screen = showFiles()
    screen.await { "(srv/)" in it }
    docker("rm", "-f", engine.containers.single().id)
    screen.await("click srv/") { "errorOutline" in it && "No such container" in it }
  }
}
