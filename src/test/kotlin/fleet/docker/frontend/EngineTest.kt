/*
 * End-to-end tests of the Docker view and executor against a DockerEngineStub, driven through the
 * screen's text commands. The docker helper runs the real docker CLI on the workspace host, so
 * images pulled that way land in the stub the view lists. The tests point DOCKER_HOST at the stub,
 * then at unreachable sockets, fake dockerd scripts or missing executables. They check the screen,
 * the saved settings, usage events and which DockerError kind the executor returns.
 */
package fleet.docker.frontend

import dockerstub.DockerEngineStub
import fleet.api.RpcResult
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.changeInLocation
import fleet.common.topology.Host
import fleet.docker.common.DockerSettingsKeys
import fleet.docker.common.dockerExecutor
import fleet.docker.common.inspectImage
import fleet.docker.frontend.HostFixture.await
import fleet.docker.protocol.DockerError
import fleet.host.HostApp
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

class EngineTest {
  private val engine = DockerEngineStub().start()
  @AfterEach fun stop() = engine.stop()

  /**
   * Fails on a non-zero exit, with stderr as the message; gives trimmed stdout.
   */
  private fun docker(vararg args: String): String = runBlocking {
    Host.workspace.exec(listOf("docker") + args).also { check(it.exitCode == 0) { it.stderr } }.stdout.trim()
  }

  @Test
  fun `the view shows the engine's images and containers and a container's log`() {
    val screen = HostFixture.boot()
    HostApp.environment["DOCKER_HOST"] = "tcp://127.0.0.1:${engine.port}"
    docker("pull", "busybox:1"); docker("pull", "alpine:3")
    var out = screen.await("open docker") { "busybox:1" in it }
    // alpine:3 must be listed before busybox:1 even though busybox was pulled first.
    assertTrue(out.indexOf("alpine:3") < out.indexOf("busybox:1") && "Containers" in out, out)
    docker("run", "-d", "--name", "web", "alpine:3")
    out = screen.await { "web" in it }
    // Takes the number printed as [n] before a row whose first line is web.
    val row = Regex("\\[(\\d+)] row\\n  web").find(out)!!.groupValues[1]
    out = screen.command("click $row")
    screen.command("click {logs}")
    out = screen.await { "tab: Logs: web" in it }
    assertTrue("Started container web from image alpine:3" in out, out)
    // Connecting to the engine must have logged a docker.supervisor.connected usage event.
    assertTrue(HostApp.fusEvents.any { it.startsWith("docker.supervisor.connected") })
  }

  @Test
  fun `a missing executable is located and saved, a daemon that is not running is launched, again after a failed launch`() {
    HostApp.environment["DOCKER_HOST"] = "tcp://127.0.0.1:${engine.port}"
    val screen = HostFixture.boot()
    docker("pull", "busybox:1")
    // The host settings file is overwritten to name a missing executable, so the view offers
    // Locate Docker.
    val settings = SettingsFileLocation.Host(Host.workspace.hostId).file.apply { writeText("""{"docker.executable":"/no/such/docker"}""") }
    screen.await("open docker") { "No Docker executable found." in it && "(Locate Docker...)" in it }
    screen.command("click Locate Docker...")
    // The first executable docker on the test's PATH is the answer; the settings file must then
    // hold it quoted.
    val docker = System.getenv("PATH").split(':').map { File(it, "docker") }.first { it.canExecute() }.path
    screen.await("answer $docker") { "busybox:1" in it }
    assertTrue("\"$docker\"" in settings.readText(), settings.readText())

    // A dockerd of the test's own: first one that exits at once, then a shell that serves the socket to the engine stand-in.
    val dir = Files.createTempDirectory("daemon").toFile()
    val socket = File(dir, "docker.sock")
    // At first the fake daemon exits 1, so the first launch fails.
    val dockerd = File(dir, "dockerd").apply { writeText("#!/bin/sh\nexit 1\n"); setExecutable(true) }
    HostApp.environment["PATH"] = "$dir:${System.getenv("PATH")}"
    // The socket path has no listener yet, so the view reports the daemon as not running.
    HostApp.environment["DOCKER_HOST"] = "unix://$socket"
    try {
      screen.await { "Docker daemon is not running" in it && "(Launch Docker Daemon)" in it }
      // A launch that fails leaves the button enabled for another try.
      screen.await("click Launch Docker Daemon", 40000) { out -> out.lines().any { it.endsWith("(Try to Launch Again)") } }
      // Rewritten between tries: the second launch runs socat, forwarding the socket to the stub's
      // TCP port.
      dockerd.writeText("#!/bin/sh\nsocat UNIX-LISTEN:$socket,fork TCP:127.0.0.1:${engine.port}\n")
      screen.await("click Try to Launch Again") { "busybox:1" in it }
    } finally {
      // Restores PATH and kills the socat still serving the socket, even when an await fails.
      HostApp.environment["PATH"] = System.getenv("PATH")
      ProcessBuilder("pkill", "-f", "UNIX-LISTEN:$socket").start().waitFor()
    }
  }

  @Test
  fun `the executor tells a missing executable, a failed command and an unreachable daemon apart`() = runBlocking<Unit> {
    HostFixture.boot()
    val executor = Host.workspace.dockerExecutor
    HostApp.environment["DOCKER_HOST"] = "tcp://127.0.0.1:${engine.port}"
    // A missing image comes back as CommandFailed whose message names the image.
    val failed = executor.inspectImage("nosuch:1") as RpcResult.Failure
    assertTrue(failed.error is DockerError.CommandFailed && "nosuch" in failed.error.message, failed.toString())
    HostApp.environment["DOCKER_HOST"] = "unix:///tmp/no-docker.sock"
    val socket = executor.run(listOf("ps")) as RpcResult.Failure
    // With a unix DOCKER_HOST the error carries the socket path; with tcp after the stub stops it
    // carries null.
    assertEquals("/tmp/no-docker.sock", (socket.error as DockerError.ConnectionToDaemonError).socket)
    engine.stop()
    HostApp.environment["DOCKER_HOST"] = "tcp://127.0.0.1:${engine.port}"
    val tcp = executor.run(listOf("ps")) as RpcResult.Failure
    assertEquals(null, (tcp.error as DockerError.ConnectionToDaemonError).socket)
    // With a nonexistent executable saved for the host, the executor reports DockerNotFound
    // instead of running.
    changeInLocation(DockerSettingsKeys.dockerExecutable, SettingsFileLocation.Host(Host.workspace.hostId), "/nonexistent/docker")
    assertTrue((executor.run(listOf("ps")) as RpcResult.Failure).error is DockerError.DockerNotFound)
  }
}
