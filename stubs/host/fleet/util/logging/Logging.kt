// Stand-in for the host editor's API (logging into the host's log).
package fleet.util.logging

import fleet.host.HostApp
import kotlin.reflect.KClass

class KLogger(val name: String) {
  fun warn(f: () -> String) = HostApp.log("WARN $name: ${f()}")
  fun warn(e: Throwable, message: String) = HostApp.log("WARN $name: $message: ${e.message}")
  fun info(f: () -> String) = HostApp.log("INFO $name: ${f()}")
}

object KLoggers { fun logger(c: KClass<*>) = KLogger(c.simpleName ?: "logger") }
