package fleet.docker.frontend

import fleet.host.HostApp
import fleet.host.Screen
import java.nio.file.Files

/** Boots the stand-in host with the plugin loaded, as the start does, in a fresh workspace. */
object HostFixture {
  fun boot(): Screen {
    val root = Files.createTempDirectory("workspace")
    HostApp.boot(DockerPlugin(), root, Files.createTempDirectory("settings"))
    HostApp.awaitIdle()
    return Screen()
  }

  /** Runs commands until the screen satisfies [ok], or fails with the last screen. */
  fun Screen.await(command: String = "screen", timeoutMs: Long = 20000, ok: (String) -> Boolean): String {
    val end = System.currentTimeMillis() + timeoutMs
    var out = command(command)
    while (!ok(out)) {
      check(System.currentTimeMillis() < end) { "timed out; last screen:\n$out" }
      Thread.sleep(200); out = command("screen")
    }
    return out
  }
}
