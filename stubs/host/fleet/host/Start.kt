// The start: plays the host editor's part for a user. Creates the stand-in host, loads the plugin
// through `load`, then takes one command a line on standard input and prints the screen after each.
package fleet.host

import fleet.docker.frontend.DockerPlugin
import java.nio.file.Path
import java.nio.file.Paths

fun main(args: Array<String>) {
  val root = Paths.get(args.getOrElse(0) { "." })
  val settings = args.getOrNull(1)?.let { Path.of(it) }
  HostApp.boot(DockerPlugin(), root, settings)
  val screen = Screen()
  println("Host stand-in started; workspace ${HostApp.workspaceRoot}; settings ${HostApp.settingsDir}. Type 'help'.")
  HostApp.awaitIdle()
  while (true) {
    print("> "); System.out.flush()
    val line = readLine() ?: break
    if (line.trim() == "quit") break
    if (line.isBlank()) continue
    println(screen.command(line))
  }
  kotlin.system.exitProcess(0)
}
