/*
 * Exercises the SSH connection dialog against a real sshd on a free local port, and the connection
 * history it keeps. Dialogs open either through the generic dialog command, or through
 * openSettings, which launches showDialog on the host loop and exposes the dialog's result as a
 * deferred. Inputs are found by their labels in the text rendering and then filled. Key files and
 * the sshd configuration live in a temporary directory made per test instance.
 */
package fleet.docker.frontend.ssh

import fleet.compose.foundation.layout.DialogFocusPolicy
import fleet.docker.frontend.HostFixture
import fleet.docker.frontend.HostFixture.await
import fleet.docker.frontend.SSHConnectionEntityFactory
import fleet.frontend.layout.CloseOn
import fleet.frontend.layout.lastFocusedWindowLayout
import fleet.frontend.layout.showDialog
import fleet.host.HostApp
import fleet.host.Screen
import fleet.kernel.change
import fleet.util.enumSetOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

class SshDialogTest {
  private val dir = Files.createTempDirectory("ssh").toFile()
  /**
   * Binds port 0 and returns the port the system chose, closing the socket before returning.
   */
  private fun freePort() = ServerSocket(0).use { it.localPort }
  private fun keygen(name: String) = File(dir, name).also {
    // Uses an empty passphrase. ssh-keygen writes the private key at the path and the public key
    // beside it with .pub appended, which the test reads as key.pub.
    assertEquals(0, ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", it.path).start().waitFor())
  }

  /** The dialog as the devcontainer flow shows it: settingsContent, then settingsOnResult. */
  private fun Screen.openSettings(): CompletableDeferred<SshConnectionSettings?> {
    val result = CompletableDeferred<SshConnectionSettings?>()
    // Launching in the plugin scope lets openSettings return while the dialog waits. The deferred
    // completes with whatever settingsOnResult gives when the dialog closes.
    HostApp.onLoop {
      HostApp.pluginScope.launch {
        val d = change { SSHConnectionEntityFactory(this) }
        result.complete(lastFocusedWindowLayout().showDialog(DockerSSHConnectionDialogKey, d, enumSetOf(CloseOn.CANCEL), DialogFocusPolicy.MODAL,
          content = { settingsContent(d, HostApp.pluginScope, HostApp.window) }) { settingsOnResult(d) })
      }
    }
    HostApp.awaitIdle(); command("screen") // numbers the new dialog's elements
    return result
  }

  /** Types into the inputs under the labels Host, Port and Private key file. */
  private fun Screen.fill(host: String, port: String, key: String) = listOf("Host" to host, "Port" to port, "Private key file" to key).forEach { (label, t) ->
    val lines = command("screen").lines()
    // Skips to the label's line, then takes the first element number followed by " <" at or below
    // it. That number is the input the label heads.
    command("type " + lines.drop(lines.indexOfFirst { it.trim() == label }).firstNotNullOf { Regex("""\[(\d+)] <""").find(it) }.groupValues[1] + " $t")
  }

  @Test
  fun `check, fix, test against sshd and connect`() {
    val screen = HostFixture.boot()
    val missing = File(dir, "missing").path
    screen.command("dialog docker-ssh-connection-dialog")
    screen.command("type 2 $missing"); screen.command("type 3 127.0.0.1")
    assertTrue("{error: Cannot read the identity file $missing}" in screen.command("click Check"))
    screen.command("cancel")

    val hostKey = keygen("host"); val key = keygen("key")
    File(dir, "authorized_keys").writeText(File(dir, "key.pub").readText())
    val port = freePort()
    // StrictModes no lets sshd accept an authorized_keys file inside the temporary directory. The
    // PID file is written there as well.
    File(dir, "config").writeText("HostKey $hostKey\nAuthorizedKeysFile ${dir}/authorized_keys\nListenAddress 127.0.0.1\n" +
      "StrictModes no\nUsePAM no\nPermitRootLogin yes\nPidFile $dir/sshd.pid\n")
    File("/run/sshd").mkdirs() // sshd's privilege separation dir, which only its service makes
    val sshd = ProcessBuilder("/usr/sbin/sshd", "-D", "-f", "$dir/config", "-p", "$port").inheritIO().start()
    try {
      val result = screen.openSettings()
      screen.fill("127.0.0.1", "", missing)
      assertTrue("!! Cannot read the identity file" in screen.await("click Test Connection") { "(Test Connection) (disabled)" !in it })
      // A group- and world-readable key is expected to give an error with a Fix button. Fix must
      // then narrow the mode to rw-------.
      Files.setPosixFilePermissions(key.toPath(), PosixFilePermissions.fromString("rw-r--r--"))
      // The port comes from a fresh freePort call, where no sshd listens. After the fix, the test
      // therefore expects Connection refused.
      screen.fill("127.0.0.1", "${freePort()}", key.path)
      var s = screen.await("click Test Connection") { "(Fix)" in it }
      assertTrue("{error}" in s && "(Connect) (disabled)" in s, s)
      screen.await("click Fix") { "{error}" !in it }
      assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(key.toPath())))
      assertTrue("Connection refused" in screen.await("click Test Connection") { "Connection Error" in it })
      screen.fill("127.0.0.1", "$port", key.path)
      screen.await("click Test Connection") { "{success}" in it }
      screen.command("confirm")
      // No port was typed in the last fill, so this field is filled from the sshd port, while the
      // second field is null.
      val settings = SshConnectionSettings("127.0.0.1", null, key.path, port)
      assertEquals(settings, HostApp.onLoop { result.await() })
      assertEquals(listOf(settings), HostApp.onLoop { getSshConnectionHistory() }.connections)
    } finally {
      sshd.destroy(); sshd.waitFor()
    }
  }

  @Test
  fun `history keeps no duplicates, newest last, prefills and removes`() {
    val screen = HostFixture.boot()
    for (host in listOf("a", "b", "a", "c")) {
      screen.openSettings(); screen.fill(host, if (host == "b") "2222" else "", ""); screen.command("confirm")
    }
    // Confirming a, b, a, c keeps one entry per host. The repeated a moves after b, so the stored
    // order is b, a, c.
    assertEquals(listOf("b", "a", "c"), HostApp.onLoop { getSshConnectionHistory() }.connections.map { it.host })
    val u = System.getProperty("user.name")
    var s = screen.openSettings().let { screen.command("screen") }
    // The newest entry prefills the form, and the dropdown lists entries newest first, with a port
    // shown only where one was given.
    assertTrue("[$u@c v] 0=$u@c, 1=$u@a, 2=$u@b:2222" in s && "<c> placeholder: Mandatory" in s, s)
    s = screen.command("choose 2 2") // the dropdown; then the chips c, a, b are 4, 5, 6
    assertTrue("<b> placeholder" in s && "<2222> placeholder" in s, s)
    s = screen.command("click 5")
    // Entry a was saved without a port, so choosing it must leave the port input empty.
    assertTrue("<a> placeholder" in s && "<> placeholder: Mandatory\n" in s.substringAfter("Port"), s)
    // Element 3 is clicked with b selected in the dropdown. The following rendering and the stored
    // history no longer hold b.
    screen.command("choose 2 2"); s = screen.command("click 3")
    assertTrue("[$u@a v] 0=$u@c, 1=$u@a" in s && "<a> placeholder" in s, s)
    assertEquals(listOf("a", "c"), HostApp.onLoop { getSshConnectionHistory() }.connections.map { it.host })
  }
}
