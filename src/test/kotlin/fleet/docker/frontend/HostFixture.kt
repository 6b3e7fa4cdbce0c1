package fleet.docker.frontend

import fleet.host.HostApp
import fleet.host.Screen
import java.nio.file.Files

/** Boots the stand-in host with the plugin loaded, as the start does, in a fresh workspace. */
object HostFixture {
  fun boot(): Screen {
    val root = Files.createTempDirectory("workspace")
    // Each boot gets fresh temporary workspace and settings directories, so tests share no state.
    HostApp.boot(DockerPlugin(), root, Files.createTempDirectory("settings"))
    // Waits for idle so that the first command sees the plugin loaded.
    HostApp.awaitIdle()
    return Screen()
  }

  /** The number of the element showing [label], or of the row holding it. */
  fun String.num(label: String): String =
    (Regex("\\[(\\d+)] row\\n\\s+" + Regex.escape(label) + "(\\n|$)").find(this) ?: Regex("\\[(\\d+)] [^\\n]*" + Regex.escape(label)).find(this)
      ?: error("no $label in\n$this")).groupValues[1]

  /** Runs commands until the screen satisfies [ok], or fails with the last screen. */
  fun Screen.await(command: String = "screen", timeoutMs: Long = 20000, ok: (String) -> Boolean): String {
    val end = System.currentTimeMillis() + timeoutMs
    var out = command(command)
    while (!ok(out)) {
      // Checked only after a failed match, so the first command's output is always tested.
      check(System.currentTimeMillis() < end) { "timed out; last screen:\n$out" }
      // Polls every 200 ms with "screen" rather than repeating [command].
      Thread.sleep(200); out = command("screen")
    }
    return out
  }
}
